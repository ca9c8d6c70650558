package com.dranotia.coreproxy.eesproxy;

import com.dranotia.core.EESConstants;
import com.dranotia.core.EESParser;
import com.dranotia.core.EESVisitor;
import com.dranotia.core.Element;
import com.dranotia.core.ObjectStoreException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * EESServerConnection is a socket connection designed to send and receive
 * EES Elements.
 */
public final class EESServerConnection
{
    /** The session that created this connection. */
    private EESSessionProxy _session;

    /** The socket through which this connection sends Elements. */
    private Socket _socket;

    /** The thread designed to manage reading responses from the connection. */
    private EESReader _reader;

    /** The ID used for the next request sent. */
    private int _nextRequestId;

    /** A mapping of message ID to response messages. */
    private Map _responses;

    /** Mutex for use while waiting for the response message. */
    private Object _responseMutex;

    /** Set once the connection is shut down; no response can come after that. */
    private volatile boolean _closed;

    /** Message header length. */
    private static final int MESSAGE_HEADER_LENGTH = 9;

    /**
     * Creates a new connection.
     * @param hostname the hostname where the EES server resides.
     * @param port the port the EES server is listening on.
     * @param session the session that will be managing events.
     * @throws UnknownHostException if the hostname does not resolve.
     * @throws IOException if the connection cannot be made.
     */
    public EESServerConnection(String hostname, int port,
        EESSessionProxy session)
        throws java.io.IOException
    {
        // Name resolution and connecting may throw IOException. The reader thread is started last,
        // so it sees every field already initialized.
        _session = session;
        InetAddress addr = InetAddress.getByName(hostname);
        _socket = new Socket(addr, port);
        _nextRequestId = 0;
        _responses = Collections.synchronizedMap(new HashMap());
        _responseMutex = new Object();
        _reader = new EESReader();
        new Thread(_reader).start();
    }

    /**
     * Shuts down the connection.
     */
    void shutdown()
    {
        try
        {
            // Closing the socket makes the reader's blocked read throw, which ends that thread.
            // The thread then calls shutdown again, and closing an already closed Socket has no
            // effect.
            _socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // senders still waiting for a response are woken, to fail
        _closed = true;
        synchronized (_responseMutex)
        {
            _responseMutex.notifyAll();
        }
    }

    /**
     * Sends an Element to the EES using the specified document type.
     * @param docType the type of document to send.
     * @param body the Element to send.
     * @exception IOException if the send fails.
     */
    public Element send(byte docType, Element body) throws java.io.IOException
    {
        EESVisitor visitor = new EESVisitor();
        body.accept(visitor);
        byte[] dataToSend = visitor.getResult();

        // Frame layout: a 4-byte big-endian length that covers the 9 header bytes plus the body
        // but not itself; then '#', '$', 0x01, 0x01; a 4-byte big-endian request ID; and the type
        // byte. For example, a 100-byte body gives length 109, sent as 00 00 00 6D.
        int buffSize = dataToSend.length + MESSAGE_HEADER_LENGTH;

        OutputStream output = _socket.getOutputStream();
        int messageRequestId;
        // One sender writes its whole frame at a time, so frames of concurrent senders do not mix.
        synchronized (output)
        {
            output.write((byte)((buffSize & 0xff000000) >> 24));
            output.write((byte)((buffSize & 0x00ff0000) >> 16));
            output.write((byte)((buffSize & 0x0000ff00) >>  8));
            output.write((byte)( buffSize & 0x000000ff));
            output.write(EESConstants.MAGIC_NUMBER1);
            output.write(EESConstants.MAGIC_NUMBER2);
            output.write(EESConstants.ENCODING_TYPE);
            output.write(EESConstants.ENCODING_VERSION);
            messageRequestId = getRequestId();
            output.write((byte)((messageRequestId & 0xff000000) >> 24));
            output.write((byte)((messageRequestId & 0x00ff0000) >> 16));
            output.write((byte)((messageRequestId & 0x0000ff00) >>  8));
            output.write((byte)( messageRequestId & 0x000000ff));
            output.write(docType);
            output.write(dataToSend);
        }

        Element response = null;
        Integer waitId = new Integer(messageRequestId);
        while (response == null)
        {
            // wait for the notify
            waitOnResponse(waitId);

            // check to see if another thread stole our response
            response = (Element)_responses.remove(waitId);
        }

        // An "exception" reply is removed from the map and then thrown as ObjectStoreException.
        checkForException(response);

        return response;
    }

    /**
     * Waits until the given response appears before returning.
     * @exception IOException if the connection is shut down or the wait interrupted first.
     */
    private void waitOnResponse(Integer waitId) throws IOException
    {
        synchronized (_responseMutex)
        {
            // There is no timeout here. The caller waits until a reply carrying its ID arrives,
            // or the connection is shut down.
            while (!_responses.containsKey(waitId))
            {
                if (_closed)
                    throw new IOException("Connection closed");
                try
                {
                    _responseMutex.wait();
                }
                catch (InterruptedException e)
                {
                    // keep the interrupt for the caller, and stop waiting
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for a response");
                }
            }
        }
    }

    /**
     * Checks an Element for any exceptions.
     */
    private void checkForException(Element message)
    {
        if (message.getChild("messageType").stringValue().equals("exception"))
        {
            System.out.println(message.print("message"));
            throw new ObjectStoreException(
                    message.getChild("message").stringValue());
        }
    }

    /**
     * Gets a new request Id from the internal number.
     * @return the new request ID.
     */
    private synchronized int getRequestId()
    {
        // Calls are synchronized so concurrent senders get distinct IDs. The int value wraps to
        // negative after 2147483647.
        return _nextRequestId++;
    }

    /**
     * Internal class used for managing responses on a connection.
     */
    private class EESReader implements Runnable
    {
        public void run()
        {
            try
            {
                InputStream input = _socket.getInputStream();
                while (m_keepRunning)
                {
                    byte [] buffer = new byte[4];
                    readAll(input, buffer, buffer.length);
                    int dataSize = ((buffer[0] & 0xff) << 24) |
                        ((buffer[1] & 0xff) << 16) |
                        ((buffer[2] & 0xff) << 8)  |
                        ((buffer[3] & 0xff));
                    // A frame whose length is 9 or less consumes only these four length bytes.
                    if (dataSize > MESSAGE_HEADER_LENGTH)
                    {
                        buffer = new byte[MESSAGE_HEADER_LENGTH];
                        readAll(input, buffer, buffer.length);
                        // The fourth header byte, written as 0x01 by send, selects the parser's
                        // encoding version.
                        int encodingVersion = buffer[3];
                        int requestId = ((buffer[4] & 0xff) << 24) |
                            ((buffer[5] & 0xff) << 16) |
                            ((buffer[6] & 0xff) << 8)  |
                            ((buffer[7] & 0xff));
                        byte docType = buffer[8];
                        
                        // The body length excludes the header; for example, 109 gives 100 body
                        // bytes. readBody grows its buffer as data arrives rather than allocating
                        // the declared size up front.
                        buffer = readBody(input, dataSize - MESSAGE_HEADER_LENGTH);

                        Element receivedElement = EESParser.newParser(encodingVersion).parse(buffer);

                        // document type 3 is an event
                        if (docType == EESConstants.EES_DOCTYPE_EVENT_DOC)
                        {
                            _session.dispatchEvent(receivedElement);
                        }
                        else
                        {
                            // The response is stored before notifyAll, so each woken sender finds
                            // its own key. All waiters are woken, and each one re-checks its key.
                            _responses.put(new Integer(requestId), receivedElement);
                            
                            // notify all waiting threads to check for their pending response
                            synchronized(_responseMutex)
                            {
                                _responseMutex.notifyAll();
                            }
                        }
                    }
                }
            }
            catch (RuntimeException re)
            {
                re.printStackTrace();
                EESServerConnection.this.shutdown();
            }
            catch (Exception e)
            {
                EESServerConnection.this.shutdown();
            }
        }
        
        /**
         * Reads all data from the given input stream into the given buffer.
         * If there was an error the exception is thrown.
         */
        private void readAll(InputStream input, byte[] buffer, int length) throws IOException
        {
            int bytesToRead = buffer.length;
            int offset = 0;
            
            while (bytesToRead > 0)
            {
                int bytesRead = input.read(buffer, offset, bytesToRead);
                // End of stream before the buffer is full is reported as IOException.
                if(bytesRead == -1)
                    throw new IOException("Error reading from input");
                offset += bytesRead;
                bytesToRead -= bytesRead;
            }
        }

        /**
         * Reads the given number of bytes from the input stream, growing the
         * result only as data actually arrives.
         * If there was an error the exception is thrown.
         */
        private byte[] readBody(InputStream input, int length) throws IOException
        {
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream out =
                new ByteArrayOutputStream(Math.min(length, chunk.length));
            int remaining = length;

            while (remaining > 0)
            {
                int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
                if(bytesRead == -1)
                    throw new IOException("Error reading from input");
                out.write(chunk, 0, bytesRead);
                remaining -= bytesRead;
            }
            return out.toByteArray();
        }
        
        public void stop()
        {
            m_keepRunning = false;
        }
        
        private volatile boolean m_keepRunning = true;
    }
}
