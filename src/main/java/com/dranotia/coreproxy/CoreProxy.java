/*
 * Session-level operations against the remote object store: calling rules and object methods,
 * reading and writing attributes, creating objects, and attaching or detaching observers for
 * events. Every operation except releaseSession can fail with ObjectStoreException, and ObjStore's
 * command line drives an implementation chosen by system properties.
 */
package com.dranotia.coreproxy;

import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.ObjectStoreException;

public interface CoreProxy
{
    void releaseSession();
    Element callRule(String ruleName, ListElem ruleParams) throws ObjectStoreException;
    Element callMethod(String objectName, String methodName, ListElem params) throws ObjectStoreException;
    Element getAttribute(String objectName, String attributeName) throws ObjectStoreException;
    void setAttribute(String objectName, String attributeName, Element attributeValue) throws ObjectStoreException;
    void addObserver(String objectName, String eventName, CoreObserver observer) throws ObjectStoreException;
    void removeObserver(String objectName, String eventName, CoreObserver observer) throws ObjectStoreException;
    void instantiate(String objectName, String className, ListElem params) throws ObjectStoreException;
}
