package com.dranotia.coreproxy.eesproxy;

import com.dranotia.core.EESConstants;
import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.ObjectStoreException;
import com.dranotia.core.StringElem;
import com.dranotia.coreproxy.CoreObserver;
import com.dranotia.coreproxy.CoreProxy;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * EESSessionProxy is the client proxy for ObjectStore
 * sessions.
 */
public final class EESSessionProxy implements CoreProxy
{
    /**
     * The ObjectStore connection.
     */
    private EESServerConnection _connection;

    /**
     * The registered CoreObservers.
     */
    private Map _observers;

    /**
     * The event dispatcher 
     */
    private EventDispatcher _eventDispatcher;

    /**
     * Creates a new session with the EESManager at the default port number.
     * @param hostname the hostname the EES server is listening on.
     * @throw ObjectStoreException cannot make connection.
     */
    public EESSessionProxy(String hostname)
    {
        // The default port is 5000.
        this(hostname, 5000);
    }

    /**
     * Creates a new session with the EESManager at the given port and host.
     * @param hostname the hostname the EES server is listening on.
     * @param port the port the EES server is listening on.
     * @throw ObjectStoreException cannot make connection.
     */
    public EESSessionProxy(String hostname, int port)
    {
        // Connecting is tried three times, with a one-second sleep after each failure. The third
        // failure throws ObjectStoreException wrapping the last IOException, after about three
        // seconds.
        int tries = 0;
        int maxTries = 2;

        while (_connection == null)
        {
            try
            {
                _connection = new EESServerConnection(
                        hostname, port, this);
            }
            catch (IOException e)
            {
                tries++;
                System.out.println("EESServerConnection threw an exception..sleeping for 1 sec");
                try
                {
                    // wait a second before trying again
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {
                }

                if (tries > maxTries)
                    throw new ObjectStoreException("Connection Failure", e); 
            }
        }
        _observers = Collections.synchronizedMap(new HashMap());
        _eventDispatcher = new EventDispatcher();
        new Thread (_eventDispatcher, "EESEventDispatcher").start();
    }

    /**
     * Releases an EESSessionProxy and its EESServerConnection.
     */
    public void releaseSession()
    {
        _connection.shutdown();
        _eventDispatcher.shutdown();
        // After release, every call on this session fails because _connection is null.
        _connection = null;
        _eventDispatcher = null;
    }

    public Element callRule(String ruleName, ListElem params)
        throws ObjectStoreException
    {
        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("callRule"));
        sendData.addChild("ruleName", new StringElem(ruleName));
        sendData.addChild("params", params);

        try
        {
            // The type bytes are 7 for callRule, 4 for callMethod, 6 for getAttribute, 8 for
            // setAttribute, 9 for addObserver, 10 for removeObserver and 11 for instantiate. The
            // reader treats type 3 as an event. An IOException becomes an ObjectStoreException.
            return _connection.send(EESConstants.EES_DOCTYPE_CALLRULE_REQUEST, sendData).
                    getChild("result");
        }
        catch (IOException e)
        {
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public Element callMethod(String objName, String methodName, ListElem params)
        throws ObjectStoreException
    {
        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("callMethod"));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("method", new StringElem(methodName));
        sendData.addChild("params", params);

        try
        {
            return _connection.send(EESConstants.EES_DOCTYPE_CALLMETHOD_REQUEST, sendData).
                getChild("result");
        }
        catch (IOException e)
        {
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public Element getAttribute(String objName, String attribName)
        throws ObjectStoreException
    {
        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("getAttribute"));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("attribName", new StringElem(attribName));
        
        try
        {
            return _connection.send(EESConstants.EES_DOCTYPE_GETATTRIBUTE_REQUEST, sendData).
                getChild("result");
        }
        catch (IOException e)
        {
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public void setAttribute(String objName, String attribName, Element value)
        throws ObjectStoreException
    {
        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("setAttribute"));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("attribName", new StringElem(attribName));
        sendData.addChild("value", value);
        
        try
        {
            _connection.send(EESConstants.EES_DOCTYPE_SETATTRIBUTE_REQUEST, sendData);
        }
        catch (IOException e)
        {
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public void addObserver(String objName, String event, CoreObserver observer)
        throws ObjectStoreException
    {
        // The local key is built from the observer's identity hash code, the object and the event.
        // For example, 42 with "printer" and "jam" gives "Observer_42_printer_jam", so observers
        // whose hashCode methods agree keep names of their own. The key is registered before the
        // server is asked, so an early event can still be matched.
        String observerName = "Observer_" + System.identityHashCode(observer);
        _observers.put(observerName + "_" + objName + "_" + event, observer);

        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("addObserver"));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("event", new StringElem(event));
        sendData.addChild("observer", new StringElem(observerName));

        try
        {
            _connection.send(EESConstants.EES_DOCTYPE_ADDOBSERVER_REQUEST, sendData);
        }
        catch (IOException e)
        {
            // the server never heard of the observer, so it is not kept here either
            _observers.remove(observerName + "_" + objName + "_" + event);
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public void removeObserver(String objName, String event, CoreObserver observer)
        throws ObjectStoreException
    {
        String observerName = "Observer_" + System.identityHashCode(observer);
        // The local entry is dropped before the server is told. Events still in flight for this
        // observer are ignored.
        _observers.remove(observerName + "_" + objName + "_" + event);

        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("removeObserver"));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("event", new StringElem(event));
        sendData.addChild("observer", new StringElem(observerName));

        try
        {
            _connection.send(EESConstants.EES_DOCTYPE_REMOVEOBSERVER_REQUEST, sendData);
        }
        catch (IOException e)
        {
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public void instantiate(String className, String objName, ListElem params)
        throws ObjectStoreException
    {
        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem("instantiate"));
        sendData.addChild("className", new StringElem(className));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("params", params);

        try
        {
            _connection.send(EESConstants.EES_DOCTYPE_INSTANTIATE_REQUEST, sendData);
        }
        catch (IOException e)
        {
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    /**
     * This runs on the connection's reader thread. Events with no matching observer are dropped,
     * and matched ones are handed to the dispatcher so observer code cannot stall reading.
     */
    void dispatchEvent(Element eventMessage)
    {
        String observerId = eventMessage.getChild("observer").stringValue();
        String objectName = eventMessage.getChild("objName").stringValue();
        String eventName = eventMessage.getChild("event").stringValue();
        Element data = eventMessage.getChild("data");
        CoreObserver observer =
            (CoreObserver)_observers.get(observerId + "_" + objectName + "_" + eventName);
        if (observer != null)
        {
            _eventDispatcher.dispatchEvent(observer, objectName, eventName, data);
        }
    }
}
