/*
 * Turns a tree of elements into XML-like markup: an element's accept() calls the matching visit
 * overload, which writes that element's tag into _data, and getResult() then returns it. List and
 * map elements embed each child's serialize() output in order, so nested trees build up
 * recursively. Text from strings, numbers, doubles and map names passes through escapeXMLString,
 * while integer, boolean and Base64 content is written as is.
 */
package com.dranotia.core;

import java.io.IOException;

import org.knopflerfish.util.Base64;

public class SerializationVisitor implements ElementVisitor {
    /**
     * Holds only the markup of the most recent visit and is null until the first visit.
     */
    private String _data;

    /**
     * A plain Element serializes to the empty string.
     */
    public void visit(Element element) {
	_data = "";
    }

    public void visit(IntegerElem element) {
	_data = "<IntegerElem>" + 
	    element.stringValue() +
	    "</IntegerElem>";
    }

    public void visit(ListElem element) {
	String markup = "<ListElem>";
	for (ElementIterator i = element.iterator(); i.hasNext();) {
	    Element currentChild = i.next();
	    markup += currentChild.serialize();
	}
	markup += "</ListElem>";
	_data = markup;
    }

    public void visit(BinaryElem element) {
	_data = "<BinaryElem>" + 
	    element.base64Value() +
	    "</BinaryElem>";
    }

    public void visit(BooleanElem element) {
	_data = "<BooleanElem>" + 
	    (element.booleanValue() ? "true" : "false") +
	    "</BooleanElem>";
    }

    public void visit(CompressedBinaryElem element) {
	try {
	    String markup = 
		"<CompressedBinaryElem uncompressedSize=\"";
	    // The uncompressed length goes into an attribute beside the Base64 of the compressed
	    // bytes; an IOException is printed and rethrown as an ObjectStoreException naming the
	    // element.
	    markup += Integer.toString(element.binaryLength());
	    markup += "\">";
	    markup += Base64.encode(element.compressedBinaryValue());
	    markup += "</CompressedBinaryElem>";
	    _data = markup;
	} catch (IOException e) {
	    e.printStackTrace();
	    throw new ObjectStoreException(
               "SerializationVisitor: couldn't serialize element: " +
               element.toString());
	}
    }

    public void visit(DoubleElem element) {
	_data = "<DoubleElem>" + 
	    escapeXMLString(element.stringValue()) +
	    "</DoubleElem>";
    }

    public void visit(MapElem element) {
	String markup = "<MapElem>";
	for (ElementIterator i = element.iterator(); i.hasNext();) {
	    String name = i.nextName();
	    Element elem = i.next();
	    // Each child is wrapped in a child tag whose escaped name attribute keys it, so the name
	    // a&b becomes name="a&amp;b".
	    markup += "<child name=\"" + escapeXMLString(name) + "\">";
	    markup += elem.serialize();
	    markup += "</child>";
	}
	markup += "</MapElem>";
	_data = markup;
    }

    public void visit(NullElem element) {
	_data = "<NullElem/>";
    }

    public void visit(NumberElem element) {
	_data = "<NumberElem>" + 
	    escapeXMLString(element.stringValue()) +
	    "</NumberElem>";
    }

    public void visit(StringElem element) {
	_data = "<StringElem>" + 
	    escapeXMLString(element.stringValue()) +
	    "</StringElem>";
    }

    // substitute characters too liberal to appear in an XML document
    static String escapeXMLString(String input) {
	// Replaces only the five predefined XML entities; all other characters pass through unchanged.
	// For example, a<"b" becomes a&lt;&quot;b&quot;.
	StringBuffer buffer = new StringBuffer();
	// A null input throws NullPointerException here.
	char[] charData = input.toCharArray();

	for (int i=0; i<charData.length; i++) {
	    switch (charData[i]) {
	    case '>':
		buffer.append("&gt;");
		break;
	    case '<':
		buffer.append("&lt;");
		break;
	    case '&':
		buffer.append("&amp;");
		break;
	    case '"':
		buffer.append("&quot;");
		break;
	    case '\'':
		buffer.append("&apos;");
		break;
	    default:
		buffer.append(charData[i]);
	    }
	}
	return buffer.toString();
    }

    public String getResult() {
	return _data;
    }

}
