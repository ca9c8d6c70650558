/*
 * Callback for events raised by a named remote object, each carrying an element payload.
 */
package com.dranotia.coreproxy;

import com.dranotia.core.Element;

public interface CoreObserver
{
    void event(String objectName, String eventName, Element param);
    Object getSource();
}
