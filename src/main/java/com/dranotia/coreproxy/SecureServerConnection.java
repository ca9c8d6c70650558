package com.dranotia.coreproxy;

import com.dranotia.core.ObjectStoreException;
import com.dranotia.lst.CommunicationException;
import com.dranotia.lst.LSTConstant;
import com.dranotia.lst.LSTService;
import com.dranotia.lst.context.LSTContext;
import com.dranotia.lst.context.LSTContextStore;
import com.dranotia.lst.context.LSTParameters;
import com.dranotia.lst.context.ParameterException;
import com.dranotia.lst.transport.PacketData;
import com.dranotia.lst.util.DeficientProtocolWrappedMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SecureServerConnection uses the Dranotia Secure Transport protocol
 * for communication between a CoreSessionProxy and a core ObjectStore.
 */
public final class SecureServerConnection extends CoreServerConnection
{
  /**
   * The constructor for SecureServerConnection.
   * @param csp The CoreSessionProxy that will be using this
   * SecureServerConnection to communicate.
   */
  public SecureServerConnection(CoreSessionProxy csp)
  {
    // A null proxy or a proxy without ipStr is rejected with IllegalArgumentException. Any failure
    // to create the LST context becomes a RuntimeException.
    if (csp != null)
    {
      if (csp.ipStr != null)
      {
        try
        {
          // The context is created before the session is registered. If creation throws, the
          // session never joins _sessionList and never receives broadcast events.
          _lstContext = getLSTContext(csp.ipStr);
          _sessionList.add(csp);
          _currentSession = csp;
        }
        catch(Exception e)
        {
          e.printStackTrace();
          throw new RuntimeException(
            "Unable to instantiate secure connection for address: "
            + csp.ipStr);
        }
      }
      else
      {
        throw new IllegalArgumentException(
          "target IP address not defined");
      }
    }
    else
    {
      throw new IllegalArgumentException(
        "Argument may not be null!");
    }
  }

  /**
   * Removes this session and deletes its LST context.
   */
  public void shutdown()
  {
    try
    {
      // The session is removed first, so the reader thread stops passing "method" events to it
      // before its context goes away.
      _sessionList.remove(_currentSession);
      LSTService.getInstance().sendInvalidContext(_lstContext);

      //
      // Determine parameters for contexts
      //
      int appID = LSTConstant.OBJECTSTORE_APP_ID;
      // These IDs and the credentials below must match the ones in getLSTContext. The store looks
      // the context up by these parameters.
      int cipherID = 2;
      int transporterID = 2;
      LSTParameters lstParameters = new LSTParameters
        (appID, cipherID, transporterID, _ipAddress);

      //
      // Determine access control parameters.
      //
      String username = System.getProperty("username",
        LSTConstant.ADMIN_NAME);
      // The properties are read again here. If they change after the context was created, deletion
      // uses different parameters.
      String password = System.getProperty("password", "");
      String realm  = System.getProperty("realm", "");
      String pin    = System.getProperty("pin", "");
      lstParameters.setAccessControlParameters(username, password,
        pin, realm);

      //
      // Delete context from context store
      //
      LSTContextStore.getInstance().deleteLSTContext(lstParameters);
     }
     catch (CommunicationException e)
     {
       e.printStackTrace();
     }

  }

  /**
   * Writes the given virtual XML document to the core and returns the
   * virtual XML document response from the core.
   * @param doc A virtual XML document that will be sent across the
   * SecureServerConnection.
   * @return the virtual XML document response from the core.
   * @throws ObjectStoreException if the core answers with an exception
   * or with nothing.
   */
  public Document write(Document doc) throws ObjectStoreException
  {
    CoreRequest request = new CoreRequest(doc);

    // The notify is issued while holding the queue's monitor. This wakes the writer thread waiting
    // in blockOnQueue.
    synchronized(_requestQueue)
    {
      _requestQueue.add(new DecoratedRequest(request, _lstContext));
      _requestQueue.notify();
    }

    // The reader thread completes the request through setResponse or setException, matched by the
    // request ID the writer assigns.
    request.waitForResponse();
    Document response = request.getResponse();
    // A response takes precedence over an exception. If neither is set, "Didn't receive ANYTHING"
    // is thrown.
    if (response != null)
    {
      return response;
    }
    else if (request.getException() != null)
    {
      Document exDoc = request.getException();
      Element messageEl = exDoc.getDocumentElement();
      // The message text is taken by position: the first child of the root's second child node. A
      // document with any other layout fails here with NullPointerException instead of
      // ObjectStoreException.
      Node message =
        messageEl.getFirstChild().getNextSibling().getFirstChild();
      String messageStr = message.getNodeValue();
      throw new ObjectStoreException(messageStr);
    }
    else
    {
      throw new ObjectStoreException(
        "Didn't receive ANYTHING from the device");
    }
  }

  private String _ipAddress;

  /**
   * This also records the address in _ipAddress so that shutdown can rebuild the same parameters.
   */
  private LSTContext getLSTContext(String ipAddress)
    throws ParameterException, CommunicationException
  {
    int appID = LSTConstant.OBJECTSTORE_APP_ID;
    int cipherID = 2;
    int transporterID = 2;
    LSTParameters lstParameters = new LSTParameters
      (appID, cipherID, transporterID, ipAddress);
    _ipAddress = ipAddress;

    String username = System.getProperty("username",
      LSTConstant.ADMIN_NAME);
    String password = System.getProperty("password", "");
    String realm  = System.getProperty("realm", "");
    String pin    = System.getProperty("pin", "");
    lstParameters.setAccessControlParameters(username, password,
      pin, realm);

    return LSTContextStore.getInstance().createLSTContext(lstParameters);
  }

  private final CoreSessionProxy                _currentSession;
  private final LSTContext                      _lstContext;
  /**
   * These static members are shared by every instance. One reader thread and one writer thread
   * serve all connections.
   */
  private final static CoreServerConnectionReader _reader;
  private final static CoreServerConnectionWriter _writer;
  private final static Map                      _pendingRequests = new Hashtable();
  /**
   * Request IDs are shorts, so they wrap from 32767 to -32768 and repeat after 65536 requests. The
   * request map is keyed by this value. Only the writer thread increments it.
   */
  private static volatile short                 _requestID = (short)0;
  private final static List                     _requestQueue = Collections.synchronizedList(
                                                  new LinkedList());
  private final static List                     _sessionList = Collections.synchronizedList(
                                                  new LinkedList());
  private static boolean                        _shutdown = false;
  /**
   * The wait limit is in milliseconds. While the queue is idle, the writer re-checks _shutdown at
   * least every 30 seconds.
   */
  private final static int                      _timeout = 30000;

  /**
   * Receives messages from the LST service and dispatches them to
   * pending requests or to the registered sessions.
   */
  private final static class CoreServerConnectionReader extends Thread
  {
    private final DocumentBuilder _docBuilder;

    public CoreServerConnectionReader()
    {
      super();
      DocumentBuilder docBuilder = null;
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any document containing a DOCTYPE declaration fails to parse. If setting the feature or
        // creating the builder throws, the error is only printed and _docBuilder stays null.
        factory.setFeature(
          "http://apache.org/xml/features/disallow-doctype-decl", true);
        docBuilder = factory.newDocumentBuilder();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      _docBuilder = docBuilder;
    }

    public void run()
    {
      // A malformed packet or a failing event handler is printed and reading goes on; only an
      // interrupt ends this loop.
      while (!_shutdown)
      {
        Document response = null;

        try
        {
          PacketData pd = LSTService.getInstance().receive();

          if (pd != null)
          {
            DeficientProtocolWrappedMessage msg =
              new DeficientProtocolWrappedMessage();

            // The request ID comes from the wrapper header, not from the XML requestID attribute.
            msg.setReceiveData(pd.getData());
            response =
              _docBuilder.parse(new ByteArrayInputStream(msg.getData()));
            handleResponse(response, msg.getRequestId());
          }
        }
        catch(InterruptedException e)
        {
          break;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    private CoreRequest getPendingRequest(short requestID)
    {
      // The entry is removed, so each ID completes at most one request. A second reply with the
      // same ID only logs "No pending request".
      return (CoreRequest)
        _pendingRequests.remove(new Short(requestID));
    }

    private void handleResponse(Document doc, short requestID)
    {
      CoreRequest request = null;

      //
      // Determine what type of response this is and dispatch accordingly.
      //
      if (!_shutdown
        && doc.getDocumentElement().getTagName().equals("response"))
      {
        synchronized(_pendingRequestsMutex)
        {
          request = getPendingRequest(requestID);
          if (request != null)
          {
            request.setResponse(doc);
          }
          else
          {
            System.out.println("Response: No pending request for id: "
              + requestID);
          }
        }
      }
      else if (!_shutdown
        && doc.getDocumentElement().getTagName().equals("exception"))
      {
        request = getPendingRequest(requestID);
        if (request != null)
        {
          request.setException(doc);
        }
        else
        {
          System.out.println("Exception: No pending request for id: "
            + requestID);
        }
      }
      else if (!_shutdown
        && doc.getDocumentElement().getTagName().equals("method"))
      {
        // The list is copied to an array so delivery does not hold the list's lock. Sessions added
        // or removed during delivery do not affect this round.
        CoreSessionProxy[] sessions = (CoreSessionProxy[])
          _sessionList.toArray(new CoreSessionProxy[0]);
        for(int i = 0; i < sessions.length; i++)
          sessions[i].event(doc);
      }
    }
  }

  /**
   * Takes queued requests, registers them as pending and sends them
   * through the LST service.
   */
  private final static class CoreServerConnectionWriter
    extends Thread
  {
    public CoreServerConnectionWriter()
    {
      super();
    }

    public void run()
    {
      while(true)
      {
        DecoratedRequest request = blockOnQueue();

        if (request != null)
        {
          // The request is registered as pending before it is sent. This way a fast reply always
          // finds its request in the map.
          short requestID = setRequestId(request.getRequest());

          synchronized(_pendingRequestsMutex)
          {
            _pendingRequests.put(new Short(requestID), request.getRequest());
          }
          sendRequest(request, requestID);
        }
        else
          break;
      }
    }

    private DecoratedRequest blockOnQueue()
    {
      DecoratedRequest request = null;
      synchronized(_requestQueue)
      {
        while(!_shutdown && _requestQueue.isEmpty())
          try
          {
            // The wait is timed so that _shutdown is noticed without a notify. Interrupts are
            // ignored.
            _requestQueue.wait(_timeout);
          }
          catch(InterruptedException e)
          {
          }
        if (_shutdown)
          return null;
        // Requests are sent in the order they were queued.
        request = (DecoratedRequest)_requestQueue.remove(0);
      }
      return request;
    }

    private void sendRequest(DecoratedRequest request, short requestID)
    {
      try
      {
        DeficientProtocolWrappedMessage msg =
          new DeficientProtocolWrappedMessage();

        msg.setData(domToUtf8Bytes(request.getRequest().getRequest()));
        msg.setRequestId(requestID);
        LSTService.getInstance().send(msg.getSendData(), request.getContext());
      }
      catch(Exception exc)
      {
        System.out.println(exc);
      }
    }

    private short setRequestId(CoreRequest request)
    {
      short requestID = _requestID++;
      Element method = request.getRequest().getDocumentElement();
      // The ID is written into the document's root element as well as into the wrapper header.
      method.setAttribute("requestID", String.valueOf(requestID));
      return requestID;
    }
  }

  private static final class DecoratedRequest
  {
    /** The LST context the request is sent with. */
    public final LSTContext _context;

    /** The original core request. */
    public final CoreRequest _request;

    /**
     * @param request the core request to send.
     * @param context a context.
     */
    public DecoratedRequest(CoreRequest request, LSTContext context)
    {
      _request = request;
      _context = context;
    }

    /**
     * @return the context.
     */
    public final LSTContext getContext()
    {
      return _context;
    }

    /**
     * @return the original core request.
     */
    public final CoreRequest getRequest()
    {
      return _request;
    }
  }
  
  private static Object _pendingRequestsMutex;
  static
  {
    // -----------------------------------------------------------------------
    // Named threads show up in thread lists with some name other than
    // "Thread-1".
    // -----------------------------------------------------------------------
    _reader = new CoreServerConnectionReader();
    _reader.setName("CoreServerConnectionReader");
    // Both threads are daemons, so they do not keep the JVM alive. They start when the class
    // loads, before any instance exists.
    _reader.setDaemon(true);
    _reader.start();
    _writer = new CoreServerConnectionWriter();
    _writer.setName("CoreServerConnectionWriter");
    _writer.setDaemon(true);
    _writer.start();
    _pendingRequestsMutex = new Object();
  }

  /**
   * Encodes the given document as UTF-8.
   * @param doc The document to be encoded.
   * @return Byte array containing the UTF-8 encoded document.
   */
  private static byte[] domToUtf8Bytes(Document doc)
  {
    byte rtnBytes[] = null;

    try
    {
      // prepare DOM transform
      TransformerFactory transformerfactory = TransformerFactory.newInstance();
      Transformer serializer = transformerfactory.newTransformer();

      // transform DOM tree into serialized XML in utf-8
      ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
      serializer.transform(
          new DOMSource(doc),
          new StreamResult(tempOut));
      rtnBytes = tempOut.toString("UTF-8").getBytes("UTF-8");
    }
    catch(Exception exc)
    {
      exc.printStackTrace();
      // On any failure this returns null instead of throwing.
      rtnBytes = null;
    }
    return rtnBytes;
  }

}
