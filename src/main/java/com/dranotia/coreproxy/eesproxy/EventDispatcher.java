package com.dranotia.coreproxy.eesproxy;

import com.dranotia.core.Element;
import com.dranotia.coreproxy.CoreObserver;

import java.util.Vector;

/**
 * This class is a runnable class that dispatches events to listeners
 * using one separate thread. To use this, simply add this runnable
 * class to a thread and start that thread, then use dispatchEvent(
 * ) to have the events dispatched through the thread (in a FIFO manner).
 */
public class EventDispatcher implements Runnable
{
    private Vector _dispatchQueue;
    private Object _eventAvailableMutex;
    private volatile boolean _isRunning;

    public EventDispatcher()
    {
        // Running from the start, so a shutdown before the thread runs is not undone by run.
        _isRunning = true;
        _dispatchQueue = new Vector();
        _eventAvailableMutex = new Object();
    }

    public void run()
    {
        while (_isRunning)
        {
            synchronized (_eventAvailableMutex)
            {
                // Waiting ends when an event is queued or shutdown is requested.
                while (_dispatchQueue.isEmpty() && _isRunning)
                {
                    try
                    {
                        _eventAvailableMutex.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        // don't do anything
                    }
                }
            }

            // The observer is invoked outside the mutex, so dispatchEvent does not block while an
            // observer runs. An exception from an observer is printed and the next event goes on;
            // events still queued at shutdown are discarded.
            if (_dispatchQueue.size() > 0)
            {
                EventClosure closure = (EventClosure)_dispatchQueue.remove(0);
                try
                {
                    closure.invoke();
                }
                catch (RuntimeException re)
                {
                    re.printStackTrace();
                }
            }
        }

        // release references once stopped
        _dispatchQueue = null;
        _eventAvailableMutex = null;
    }
    
    public void dispatchEvent(CoreObserver observer, String objectName,
            String eventName, Element data)
    {
        // The event is added before notifyAll takes the mutex. A waiter that found the queue empty
        // is therefore always woken for this event.
        _dispatchQueue.add(new EventClosure(observer, objectName, eventName, data));
        synchronized(_eventAvailableMutex)
        {
            _eventAvailableMutex.notifyAll();
        }
    }

    public void shutdown()
    {
        _isRunning = false;
        synchronized(_eventAvailableMutex)
        {
            _eventAvailableMutex.notifyAll();
        }
    }

    private static class EventClosure
    {
        private CoreObserver _observer;
        private String _objectName;
        private String _eventName;
        private Element _data;
        
        public EventClosure(CoreObserver observer, String objectName,
                String eventName, Element data)
        {
            _observer = observer;
            _objectName = objectName;
            _eventName = eventName;
            _data = data;
        }

        public void invoke()
        {
            _observer.event(_objectName, _eventName, _data);
        }
    }
}
