package com.dranotia.coreproxy;

import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.ObjectStoreException;

/**
 * Session-level calls on named remote objects and rules. Every call except releaseSession can fail
 * with ObjectStoreException.
 */
public interface CoreProxy
{
    void releaseSession();
    Element callRule(String _ruleName, ListElem _ruleParams) throws ObjectStoreException;
    Element callMethod(String _objectName, String _methodName, ListElem _params) throws ObjectStoreException;
    Element getAttribute(String _objectName, String _attributeName) throws ObjectStoreException;
    void setAttribute(String _objectName, String _attributeName, Element _attributeValue) throws ObjectStoreException;
    void addObserver(String _objectName, String _eventName, CoreObserver _observer) throws ObjectStoreException;
    void removeObserver(String _objectName, String _eventName, CoreObserver _observer) throws ObjectStoreException;
    void instantiate(String _objectName, String _className, ListElem _params) throws ObjectStoreException;
}
