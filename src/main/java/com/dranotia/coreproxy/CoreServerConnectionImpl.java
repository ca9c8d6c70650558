/*
 * Carries request documents to the server over one TCP socket using length-prefixed XML frames,
 * with a writer thread and a reader thread that are both started in the constructor. write queues
 * a CoreRequest and blocks. The writer thread dequeues it, stamps a numeric requestID on its root
 * element, records it in the pending table and sends it. The reader thread parses each incoming
 * frame and routes response and exception documents to the pending request with the matching
 * requestID; it routes method documents to the session as events. shutdown sets a shared flag that
 * both loops poll, and then closes the socket.
 */
package com.dranotia.coreproxy;

import com.dranotia.core.ObjectStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public class CoreServerConnectionImpl extends CoreServerConnection
{

    public CoreServerConnectionImpl(CoreSessionProxy session) throws UnknownHostException, IOException
    {
        _session = session;
        // Resolves the session's ipStr host and connects on port 5000. The threads start only
        // after the socket and its output stream exist, because both threads use these fields.
        InetAddress address = InetAddress.getByName(session.ipStr);
        _socket = new Socket(address, 5000);
        _out = _socket.getOutputStream();
        _reader = new CoreServerConnectionReader();
        _reader.start();
        _writer = new CoreServerConnectionWriter();
        _writer.start();
    }

    public void shutdown()
    {
        // The flag is set before the writer is woken, so its wait loop sees the flag and returns.
        _shutdown = true;
        synchronized(_requestQueueMutex)
        {
            _requestQueueMutex.notifyAll();
        }
        // Gives the writer up to 30000 ms to finish before the socket closes. Closing the socket
        // then makes the reader's blocked read throw, and the reader exits its loop on the flag.
        try { _writer.join(_timeout); } catch (InterruptedException ignore) {}
        try { _socket.close(); } catch (IOException ignore) {}
        try { _reader.join(_timeout); } catch (InterruptedException ignore) {}
    }

    class CoreServerConnectionWriter extends Thread
    {

        public CoreServerConnectionWriter()
        {
        }

        public void run()
        {
            do
            {
                CoreRequest request;
                synchronized(_requestQueueMutex)
                {
                    // Waits in 30000 ms slices so shutdown is noticed even without a notify. Once
                    // shutdown is set, the writer returns and any requests still queued are never
                    // sent.
                    while (!_shutdown && _requestQueue.isEmpty())
                        try
                        {
                            _requestQueueMutex.wait(_timeout);
                        }
                        catch (InterruptedException ignore) { }
                    if (_shutdown)
                        return;
                    // Takes the newest queued request. write is synchronized and blocks until its
                    // request is answered or times out, so callers going through write add
                    // requests one at a time.
                    request = (CoreRequest)_requestQueue.lastElement();
                    _requestQueue.removeElement(request);
                }
                // Only this thread changes _requestID, so the increment needs no lock; IDs start
                // at 0 and rise by one per request.
                int requestID = _requestID++;
                Element method = request.getRequest().getDocumentElement();
                method.setAttribute("requestID", String.valueOf(requestID));
                // The request is registered as pending before any byte is sent, so it is already
                // in the table when the reply carrying this ID arrives.
                synchronized(_pendingRequestsMutex)
                {
                    _pendingRequests.put(new Integer(requestID), request);
                }
                try
                {
                    TransformerFactory  transformerFactory = TransformerFactory.newInstance();
                    Transformer         serializer = transformerFactory.newTransformer();

                    ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
                    serializer.transform(new DOMSource(request.getRequest()), new StreamResult(tempOut));
                    byte[] buff = tempOut.toString("UTF-8").getBytes("UTF-8");
                    
                    // 4-byte big-endian length prefix, then the message
                    int size = buff.length;
                    // Example: a 300-byte message is sent as the bytes 0, 0, 1, 44 followed by the
                    // 300 message bytes. OutputStream.write keeps only the low 8 bits of each
                    // value.
                    _out.write((byte) (size >> 24));
                    _out.write((byte) (size >> 16 & 255));
                    _out.write((byte) (size >> 8 & 255));
                    _out.write((byte) (size & 255));
                    _out.write(buff);
                }
                catch (Exception ex)
                {
                    // A failed send is only printed. The request stays in the pending table, and
                    // its caller waits until its own timeout.
                    System.out.println(ex);
                }
            } while (true);
        }
    }

    class CoreServerConnectionReader extends Thread
    {
        public CoreServerConnectionReader()
        {

        }

        public void run()
        {
            byte xmlMsgLengthBuffer[] = new byte[4];
            try
            {
                InputStream in = _socket.getInputStream();
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // setFeature throws ParserConfigurationException for a feature the parser does not
                // support. The catch then skips any settings after that one, and parsing still
                // goes ahead.
                try
                {
                    // no external entities or DTDs from server data
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch (ParserConfigurationException ignore) { }
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                do
                {
                    if (_shutdown)
                    {
                        break;
                    }
                    try
                    {
                        int off = 0;
                        int len = xmlMsgLengthBuffer.length;
                        // Loops because read may return fewer bytes than requested, so the four
                        // length bytes can arrive across several reads.
                        while (!_shutdown && len > 0) 
                        {
                        	 int count = in.read(xmlMsgLengthBuffer, off, len);
                        	 if (count < 0)
                        	 {
                        		 throw new EOFException("Connection closed");
                        	 }
                        	 len -= count;
                             off += count;
                        }
                       
                        int xmlMsgLength = 0;
                        // Big-endian decode: the bytes 0, 0, 1, 44 give ((0*256+0)*256+1)*256+44 =
                        // 300. The & 255 maps each signed byte to the range 0..255.
                        for (int i = 0; i < xmlMsgLengthBuffer.length; i++)
                        {
                            xmlMsgLength *= 256;
                            xmlMsgLength += xmlMsgLengthBuffer[i] & 255;
                        }

                        // A first byte of 128 or more wraps the int negative. The generic catch
                        // below prints the resulting IOException, and the loop goes on to the next
                        // read.
                        if (xmlMsgLength < 0)
                        {
                            throw new IOException("Invalid message length: " + xmlMsgLength);
                        }

                        // grow the buffer as data arrives rather than trusting the announced length up front
                        byte chunk[] = new byte[8192];
                        // Example: an announced length of 300 starts with a 300-byte buffer, while
                        // an announced length of 100000 starts at 8192 bytes and grows.
                        ByteArrayOutputStream msgOut = new ByteArrayOutputStream(Math.min(xmlMsgLength, chunk.length));
                        len = xmlMsgLength;
                        // Each read asks for no more than what remains of this frame, so bytes of
                        // the next frame stay in the stream.
                        while (!_shutdown && len > 0)
                        {
                        	int count = in.read(chunk, 0, Math.min(len, chunk.length));
                        	if (count < 0)
                        	{
                        		throw new EOFException("Connection closed while reading message");
                        	}
                        	msgOut.write(chunk, 0, count);
                        	len -= count;
                        }
                        byte buffer[] = msgOut.toByteArray();
                        // Keeps the latest raw frame for getReadBuffer.
                        _buffer = buffer;

                        // A frame read while shutting down may be incomplete, because the read
                        // loops stop early on the flag, so such a frame is not parsed.
                        if (!_shutdown)
                        {
                            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
                            Document doc;
                            try
                            {
                                doc = docBuilder.parse(byteStream);
                            }
                            catch (SAXParseException e)
                            {
                                System.out.println("Caught SAXParserException: " + e.getMessage());
                                System.out.println("Error at line " + e.getLineNumber()
                                        + ", column " + e.getColumnNumber());
                                System.out.println("Buffer: '" + new String(buffer) + "'");
                                // Rethrown after logging. The generic catch below prints the
                                // exception, and the loop continues with the next frame.
                                throw e;
                            }
                            // Dispatches on the root tag. A response or exception completes the
                            // pending request with that requestID and removes it from the table. A
                            // method document is an event pushed by the server, and any other tag
                            // is ignored.
                            if (!_shutdown && doc.getDocumentElement().getTagName().equals("response"))
                            {
                                Integer requestID = Integer.valueOf(doc.getDocumentElement().getAttributeNode("requestID").getValue());
                                synchronized(_pendingRequestsMutex)
                                {
                                	// setResponse runs while this lock is held, so this path takes
                                	// the request's signal lock inside the pending-table lock.
                                	CoreRequest request = (CoreRequest)_pendingRequests.get(requestID);
                                    _pendingRequests.remove(requestID);
                                    request.setResponse(doc);
                                }
                            } else
                            if (!_shutdown && doc.getDocumentElement().getTagName().equals("exception"))
                            {
                                Integer requestID = Integer.valueOf(doc.getDocumentElement().getAttributeNode("requestID").getValue());
                                synchronized(_pendingRequestsMutex)
                                {
                                	CoreRequest request = (CoreRequest)_pendingRequests.get(requestID);
                                    _pendingRequests.remove(requestID);
                                    request.setException(doc);
                                }
                            } else
                            if (!_shutdown && doc.getDocumentElement().getTagName().equals("method"))
                                _session.event(doc);
                        }
                    }
                    catch(EOFException e)
                    {
                    	// The server closed the connection, so no further frame can come.
                    	break;
                    }
                    catch(SocketException e) 
                    {
                    	// Closing the socket in shutdown makes the blocked read throw here. Errors
                    	// on a closed socket are expected and not printed, and the next pass sees
                    	// the flag and breaks.
                    	if (!_socket.isClosed()) 
                    	{
                    		e.printStackTrace();
                    	}
                    }
                    catch (Exception e)
                    {
                    	System.out.println("Exception in Core Reader Thread");
                        e.printStackTrace();
                    }
                }
                while (true);
            }
            catch (Exception e)
            {
                // Catches failures during setup before the loop, such as getInputStream or
                // newDocumentBuilder; the inner catches handle exceptions inside the loop. A
                // SocketTimeoutException also shuts the connection down.
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) 
                {
                	shutdown();
                }
                return;
            }
        }
    }

    /**
     * Blocks the caller until the reader delivers an answer or CoreRequest's three-minute wait
     * expires. A response document is returned as it is. Otherwise, the text of the first message
     * element under the exception root becomes an ObjectStoreException.
     */
    public synchronized Document write(Document document) throws ObjectStoreException
    {
    	CoreRequest request = new CoreRequest(document);

        synchronized(_requestQueueMutex)
        {
            _requestQueue.addElement(request);
            // Wakes the writer thread waiting on the queue mutex.
            _requestQueueMutex.notifyAll();
        }
        request.waitForResponse();
        Document response = request.getResponse();
        if (response != null)
            return response;
        Document exception = request.getException();
        // The fallback text is kept when the exception document is null after a timeout or lacks a
        // message element, and that failure's own message is appended to it.
        String message = "Couldn't parse exception";
        try
        {
            message = exception.getDocumentElement().getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
        }
        catch (Exception e)
        {
            message = message + ": " + e.getMessage();
        }
       
        throw new ObjectStoreException(message);
    }
    
    /**
     * Returns the last frame the reader received, or null before any frame has arrived.
     */
    public byte[] getReadBuffer() {
    	return _buffer;
    }
    
    private byte[] _buffer = null;
    private CoreSessionProxy _session;
    private Socket _socket;
    private OutputStream _out;
    private Object _requestQueueMutex;
    private Vector _requestQueue;
    private Object _pendingRequestsMutex;
    private Hashtable _pendingRequests;
    private int _requestID;
    private boolean _shutdown;
    private int _timeout;
    CoreServerConnectionReader _reader;
    CoreServerConnectionWriter _writer;

{
        // The instance initializer runs before the constructor body, so the queue, the pending
        // table, their mutexes and the 30000 ms timeout exist before either thread starts.
        _requestQueueMutex = new Object();
        _requestQueue = new Vector();
        _pendingRequestsMutex = new Object();
        _pendingRequests = new Hashtable();
        _requestID = 0;
        _shutdown = false;
        _timeout = 30000;
    }
}
