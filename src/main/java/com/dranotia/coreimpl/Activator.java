/*
 * Creates a fresh SAX parser factory on each call, stores it in a static field, and returns that
 * same instance.
 */
package com.dranotia.coreimpl;

import javax.xml.parsers.SAXParserFactory;

public class Activator
{
    private static SAXParserFactory _saxParserFactory;

    public static SAXParserFactory getSAXParserFactory()
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        _saxParserFactory = factory;
        return factory;
    }
}
