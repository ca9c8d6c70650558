package com.dranotia.coreproxy;

import com.dranotia.core.Element;

/**
 * ObjStore's observer returns itself from getSource.
 */
public interface CoreObserver
{
    void event(String _objectName, String _eventName, Element _param);
    Object getSource();
}
