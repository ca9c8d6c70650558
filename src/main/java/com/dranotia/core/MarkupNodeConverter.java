package com.dranotia.core;

/**
 * Interface used to obtain MarkupNode representations of data
 *
 */
public interface MarkupNodeConverter
{
	/**
	 * Serialize a MarkupNode into native XML.
	 * @param markupNode
	 * @return XML representation of the MarkupNode.
	 */
	public abstract byte[] serialize( MarkupNode markupNode );

	/**
	 * 
	 * @param xmlData
	 * @return MarkupNode containing parsed xml.
	 */
	public abstract MarkupNode parse( byte[] xmlData );
    	
}
