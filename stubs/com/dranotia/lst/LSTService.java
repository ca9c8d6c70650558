/*
 * Stand-in for the maker's secure transport (LST), which cannot be had. It carries the wrapped
 * messages over plain TCP to PORT of the device, each framed by a 4-byte big-endian length; there
 * is no cipher and no sign-in. Every context's reader puts what it receives into one queue, which
 * receive() takes from.
 */
package com.dranotia.lst;

import com.dranotia.lst.context.LSTContext;
import com.dranotia.lst.transport.PacketData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class LSTService
{
    /** The device's port for this transport. */
    public static final int PORT = 5001;

    private static final LSTService _instance = new LSTService();

    private final LinkedList _received = new LinkedList();

    public static LSTService getInstance()
    {
        return _instance;
    }

    public void send(byte[] data, LSTContext context) throws CommunicationException
    {
        try
        {
            DataOutputStream out = new DataOutputStream(context.getSocket().getOutputStream());
            synchronized (context)
            {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        }
        catch (IOException e)
        {
            throw new CommunicationException("send failed: " + e.getMessage());
        }
    }

    /**
     * Blocks until a packet comes from any context.
     */
    public PacketData receive() throws InterruptedException
    {
        synchronized (_received)
        {
            while (_received.isEmpty())
            {
                _received.wait();
            }
            return (PacketData) _received.removeFirst();
        }
    }

    /** Called by a context's reader for each packet it reads. */
    public void received(PacketData packet)
    {
        synchronized (_received)
        {
            _received.addLast(packet);
            _received.notifyAll();
        }
    }

    /**
     * Tells the device the context is no longer used, by closing its connection.
     */
    public void sendInvalidContext(LSTContext context) throws CommunicationException
    {
        try
        {
            context.getSocket().close();
        }
        catch (IOException e)
        {
            throw new CommunicationException("close failed: " + e.getMessage());
        }
    }
}
