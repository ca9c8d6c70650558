/*
 * Extends the markup SAX handler so that, once the document ends, the collected root node is
 * converted into an Element.
 */
package com.dranotia.core;

import org.xml.sax.SAXException;

/**
 * SAX handler that builds an Element from the parsed markup.
 */
public class ElementHandler extends MarkupComponentHandler
{
  private Element _createdElement;
        
  public Element getParsedElement()
  {
    return _createdElement;
  }
  
  public void endDocument() throws SAXException
  {
    super.endDocument();

    // Runs only after the superclass has finished; getParsedElement returns null until then.
    _createdElement = Element.deSerialize(getRootNode());
  }
}
