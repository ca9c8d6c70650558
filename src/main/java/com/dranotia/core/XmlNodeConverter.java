package com.dranotia.core;

import java.io.UnsupportedEncodingException;

/**
 * a converter using markup text syntax
 */
public class XmlNodeConverter implements MarkupNodeConverter {
    
    public MarkupNode parse(byte[] data) {
	return new MarkupNode(data);
    }

    public byte[] serialize(MarkupNode node) {
	try {
	    // Every Java platform supports UTF-8, so the empty-array fallback is not expected to
	    // occur.
	    return node.toString().getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
                // no UTF-8 support available
	    return new byte[0];
	}
    }
}
