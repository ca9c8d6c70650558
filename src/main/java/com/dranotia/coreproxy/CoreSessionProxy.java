/*
 * Client side of an ObjectStore session. Each public call builds a MapElem naming a system rule
 * and its arguments, and send wraps it in a method element, parses that into a DOM document, hands
 * it to the connection and converts the reply back into an Element. Observers are kept in a
 * synchronized map under a key built from an identity-based observer name, the object name and the
 * event. The connection delivers server events to event(), which rebuilds that key to find the
 * observer. The connection is opened in the constructor and shut down by releaseSession.
 */
package com.dranotia.coreproxy;

import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.MarkupNode;
import com.dranotia.core.ObjectStoreException;
import com.dranotia.core.StringElem;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * CoreSessionProxy is the client proxy for ObjectStore sessions over the XML
 * protocol. Each call sends the same MapElem that EESSessionProxy sends,
 * serialized inside a "method" document, and reads the result back from the
 * "response" document.
 */
public class CoreSessionProxy implements CoreProxy
{
    /**
     * The address of the device; the connections read it.
     */
    public String ipStr;

    /**
     * The ObjectStore connection, plain or secure.
     */
    private CoreServerConnection _connection;

    /**
     * The registered CoreObservers, keyed like EESSessionProxy's.
     */
    private Map _observers = Collections.synchronizedMap(new HashMap());

    /**
     * Opens a session with the device at the given address.
     * @throw ObjectStoreException cannot make connection.
     */
    public CoreSessionProxy(String address)
    {
        // ipStr must be set before the connection is created, because the connection reads it from
        // this proxy.
        ipStr = address;
        try
        {
            _connection = CoreServerConnection.newInstance(this);
        }
        catch (IOException e)
        {
            // The IOException is wrapped as unchecked, so callers of the constructor handle no
            // checked exception.
            throw new ObjectStoreException("Connection Failure", e);
        }
    }

    public void releaseSession()
    {
        _connection.shutdown();
    }

    public Element callRule(String ruleName, ListElem params)
        throws ObjectStoreException
    {
        // Every request starts with messageType "method" and the rule name; the children added
        // after that are the rule's arguments.
        MapElem sendData = request("callRule");
        sendData.addChild("ruleName", new StringElem(ruleName));
        sendData.addChild("params", params);
        return send(sendData);
    }

    public Element callMethod(String objName, String methodName, ListElem params)
        throws ObjectStoreException
    {
        MapElem sendData = request("callMethod");
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("method", new StringElem(methodName));
        sendData.addChild("params", params);
        return send(sendData);
    }

    public Element getAttribute(String objName, String attribName)
        throws ObjectStoreException
    {
        MapElem sendData = request("getAttribute");
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("attribName", new StringElem(attribName));
        return send(sendData);
    }

    public void setAttribute(String objName, String attribName, Element value)
        throws ObjectStoreException
    {
        MapElem sendData = request("setAttribute");
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("attribName", new StringElem(attribName));
        sendData.addChild("value", value);
        send(sendData);
    }

    public void addObserver(String objName, String event, CoreObserver observer)
        throws ObjectStoreException
    {
        // identityHashCode names the observer object, so registering the same observer again for
        // one object and event gives the same key, and removeObserver can find it.
        String observerName = "Observer_" + System.identityHashCode(observer);
        // The key joins observer name, object and event with underscores; for example, object
        // "scanner" and event "status" give Observer_<hash>_scanner_status, which event() rebuilds
        // from the message.
        _observers.put(observerName + "_" + objName + "_" + event, observer);
        send(observerRequest("addObserver", objName, event, observerName));
    }

    public void removeObserver(String objName, String event, CoreObserver observer)
        throws ObjectStoreException
    {
        String observerName = "Observer_" + System.identityHashCode(observer);
        // The local entry is removed before the server is told, so an event that arrives during
        // the call is already dropped.
        _observers.remove(observerName + "_" + objName + "_" + event);
        send(observerRequest("removeObserver", objName, event, observerName));
    }

    public void instantiate(String className, String objName, ListElem params)
        throws ObjectStoreException
    {
        MapElem sendData = request("instantiate");
        sendData.addChild("className", new StringElem(className));
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("params", params);
        send(sendData);
    }

    /**
     * Called by the connection's reader with each "method" document the server
     * sends. Events for observers this session did not register are dropped.
     */
    public void event(Document document)
    {
        Element eventMessage = toElement(document);
        // The message must carry objName, event and observer children; a missing one makes
        // getChild throw.
        String objectName = eventMessage.getChild("objName").stringValue();
        String eventName = eventMessage.getChild("event").stringValue();
        CoreObserver observer = (CoreObserver)_observers.get(
            eventMessage.getChild("observer").stringValue() + "_" + objectName + "_" + eventName);
        if (observer != null)
        {
            // The observer receives only the event's data child, not the whole message.
            observer.event(objectName, eventName, eventMessage.getChild("data"));
        }
    }

    private MapElem request(String systemRule)
    {
        MapElem sendData = new MapElem();
        sendData.addChild("messageType", new StringElem("method"));
        sendData.addChild("systemRule", new StringElem(systemRule));
        return sendData;
    }

    private MapElem observerRequest(String systemRule, String objName, String event, String observerName)
    {
        MapElem sendData = request(systemRule);
        sendData.addChild("objName", new StringElem(objName));
        sendData.addChild("event", new StringElem(event));
        sendData.addChild("observer", new StringElem(observerName));
        return sendData;
    }

    /**
     * Sends the request and returns the element the response holds, null when
     * it holds none. An exception document is thrown as ObjectStoreException.
     */
    private Element send(MapElem sendData) throws ObjectStoreException
    {
        try
        {
            // The serialized MapElem becomes the only child of a method element and is parsed into
            // DOM, because the connection takes a Document; write returns the reply document,
            // which toElement converts.
            String markup = "<method>" + sendData.serialize() + "</method>";
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(markup)));
            return toElement(_connection.write(request));
        }
        catch (ObjectStoreException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ObjectStoreException("Couldn't send request", e);
        }
    }

    /**
     * The element held by the document's root, read with the project's markup.
     */
    private static Element toElement(Document document)
    {
        try
        {
            StringWriter text = new StringWriter();
            // A default Transformer writes the DOM back out as text unchanged, and MarkupNode
            // reparses it; child 0 of the root node is the element the document holds.
            TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(document), new StreamResult(text));
            return Element.deSerialize(new MarkupNode(text.toString()).getChild(0));
        }
        catch (Exception e)
        {
            // Any transform or parse failure becomes the same unchecked exception.
            throw new ObjectStoreException("Couldn't read response", e);
        }
    }
}
