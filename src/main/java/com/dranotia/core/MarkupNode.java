/*
 * Parses an XML string or byte array with a SAX parser from Activator into a
 * MarkupComponentHandler tree, then copies the root's name, attributes and children into this
 * node; the first constructor takes those parts directly. toString writes the tree back out as
 * markup.
 */
package com.dranotia.core;

import com.dranotia.coreimpl.Activator;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;

public class MarkupNode extends MarkupComponent
{
	public MarkupNode( String value, List atts, List children )
	{
		setValue(value);
		setAtts(atts);
		setChildren(children);
	}

	public MarkupNode( String xmlDoc )
	{
		InputSource source = new InputSource( new StringReader( xmlDoc ) );
		build( source );
	}

	public MarkupNode( byte[] xmlDoc )
	{
		InputSource source = new InputSource( new ByteArrayInputStream(xmlDoc) );
		build( source );
	}

	private void build( InputSource source )
	{
		MarkupComponentHandler handler = new MarkupComponentHandler();
		MarkupComponent parsed;
		try
		{
			SAXParser parser = Activator.getSAXParserFactory().newSAXParser();
			parser.parse( source, handler );

			parsed = handler.getRootNode();
			setAtts( parsed.getAtts() );
			setChildren( parsed.getChildren() );
			setValue( parsed.getValue() );
		}
		catch (Exception e)
		{
			// Any parse failure leaves an empty node with value "" instead of throwing.
			setAtts( new Vector() );
			setChildren( new Vector() );
			setValue( "" );
		}
	}

	public String toString()
	{
		String retVal = "<" + getValue();

		// Attributes are read in name/value pairs: value a, atts [id, 1] and one text child x give
		// <a id="1">x</a>.
		for ( Iterator i = getAtts().iterator(); i.hasNext(); )
		{
			String attName = (String)i.next();
			String attValue = (String)i.next();

			retVal += (' ' + attName + "=\"" + attValue + '\"');
		}

		retVal += '>';

		for ( Iterator i = getChildren().iterator(); i.hasNext(); )
		{

			MarkupComponent currChild = (MarkupComponent)i.next();

			if ( currChild instanceof MarkupData )
			{
				retVal += currChild.getValue();
			}
			else
			{
				retVal += ( (MarkupNode)currChild ).toString();
			}
		}

		retVal += "</" + getValue() + ">";

		return retVal;
	}
}
