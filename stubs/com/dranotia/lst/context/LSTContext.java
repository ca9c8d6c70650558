/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: one open connection to the
 * device, whose reader hands every packet to LSTService.
 */
package com.dranotia.lst.context;

import com.dranotia.lst.LSTService;
import com.dranotia.lst.transport.PacketData;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class LSTContext
{
    private final Socket _socket;
    final LSTParameters _parameters;

    LSTContext(Socket socket, LSTParameters parameters)
    {
        _socket = socket;
        _parameters = parameters;
        Thread reader = new Thread("LSTContextReader")
        {
            public void run()
            {
                try
                {
                    DataInputStream in = new DataInputStream(_socket.getInputStream());
                    while (true)
                    {
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        LSTService.getInstance().received(new PacketData(data));
                    }
                }
                catch (IOException e)
                {
                    // the context was closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public Socket getSocket()
    {
        return _socket;
    }
}
