/*
 * Builds a MarkupComponent tree from SAX callbacks with a stack: start tags push a MarkupTagStart
 * marker, text pushes or extends a MarkupData, and each end tag folds everything above its marker
 * into a MarkupNode. After parsing, getRootNode returns the last closed element, the document
 * root. startDocument must run first to create the stack.
 */
package com.dranotia.core;

import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MarkupComponentHandler extends DefaultHandler {

	private Stack _stack;
	private MarkupComponent _topElement;	
	private boolean _finished;

	public MarkupComponent getRootNode()
	{
		return _topElement;
	}
	
	public void endDocument() throws SAXException
	{
		_finished = true;
	}

	public void startDocument() throws SAXException
	{
		_stack = new Stack();
		_finished = false;
	}

	public void characters(char[] text, int offset, int length) throws SAXException
	{
		String textString = new String( text, offset, length );
		// Text right after other text extends it, whitespace included; whitespace-only text
		// anywhere else is dropped.
		if ( ( _stack.peek() instanceof MarkupData ) )
		{
			MarkupData top = (MarkupData) _stack.peek();
			top.appendValue( textString );
		}
		else if ( textString.trim().length() > 0 )
		{
			_stack.push( new MarkupData( textString ) );
		}
	}

	public void endElement(String uri, String localName, String rawName) throws SAXException
	{
		Vector children = new Vector();
		MarkupComponent newNode;

		// Pop everything pushed since the matching start tag
		while ( !( _stack.peek() instanceof MarkupTagStart ) )
		{
			// Inserting at 0 restores document order: for <a>x<b/>y</a> the pops yield y, b, x and
			// the list becomes [x, b, y].
			children.add(0, _stack.pop() );
		}

		newNode = new MarkupNode( rawName, ( (MarkupComponent) _stack.peek() ).getAtts(), children );
		_stack.pop();
		_stack.push( newNode );
		_topElement = newNode;
	}

	public void startElement(String uri, String localName, String rawName,
	Attributes atts) throws SAXException
	{
		_stack.push( new MarkupTagStart( rawName, buildAttList(atts) ) );
	}

	private List buildAttList ( Attributes atts )
	{
		Vector retVal = new Vector();

		for (int i=0; i < atts.getLength(); i++)
		{
			retVal.add( atts.getQName(i) );
			retVal.add( atts.getValue(i) );
		}
		return retVal;
	}

	/**
	 * @return Returns the _finished.
	 */
	public boolean isFinished() 
	{
		return _finished;
	}
}
