/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: creates contexts, sending
 * the credentials as the first packet, and forgets them again.
 */
package com.dranotia.lst.context;

import com.dranotia.lst.CommunicationException;
import com.dranotia.lst.LSTService;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

public class LSTContextStore
{
    private static final LSTContextStore _instance = new LSTContextStore();

    private final Vector _contexts = new Vector();

    public static LSTContextStore getInstance()
    {
        return _instance;
    }

    public LSTContext createLSTContext(LSTParameters parameters)
        throws ParameterException, CommunicationException
    {
        try
        {
            LSTContext context = new LSTContext(new Socket(parameters.address, LSTService.PORT), parameters);
            String credentials = parameters.username + "\n" + parameters.password + "\n"
                + parameters.pin + "\n" + parameters.realm;
            LSTService.getInstance().send(credentials.getBytes("UTF-8"), context);
            _contexts.add(context);
            return context;
        }
        catch (IOException e)
        {
            throw new CommunicationException("cannot reach " + parameters.address + ": " + e.getMessage());
        }
    }

    /**
     * Forgets the closed contexts made with these parameters.
     */
    public void deleteLSTContext(LSTParameters parameters) throws CommunicationException
    {
        synchronized (_contexts)
        {
            for (Iterator i = _contexts.iterator(); i.hasNext();)
            {
                LSTContext context = (LSTContext) i.next();
                if (context.getSocket().isClosed() && context._parameters.matches(parameters))
                {
                    i.remove();
                }
            }
        }
    }
}
