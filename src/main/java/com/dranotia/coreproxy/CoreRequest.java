/*
 * Pairs one outgoing request document with the response or exception document that answers it, so
 * a caller thread can block until another thread delivers the answer. The caller calls
 * waitForResponse and then checks getResponse and getException. The delivering thread calls
 * setResponse or setException, and each sets a received flag and wakes waiters under the shared
 * signal lock.
 */
package com.dranotia.coreproxy;

import org.w3c.dom.Document;

public class CoreRequest
{
    public CoreRequest(Document document)
    {
        _requestDoc = document;
    }

    public Document getRequest()
    {
        return _requestDoc;
    }

    public void waitForResponse()
    {
        synchronized(_responseSignal)
        {
            boolean interrupted = false;
            // The loop repeats only after an interrupt, so an interrupt restarts the wait with a
            // full timeout instead of ending it.
            do
            {
                interrupted = false;
                // The flag covers an answer that arrives before this thread reaches wait. Without
                // the flag, the notify would be missed and the caller would wait out the whole
                // timeout.
                if (!_responseAlreadyReceived)
                {
                    try
                    {
                        // Waits at most 180000 ms, which is three minutes.
                        _responseSignal.wait(180000);
                    }
                    catch (InterruptedException e)
                    {
                        interrupted = true;
                    }
                }
            }
            while (interrupted);

            // After a timeout, both getResponse and getException still return null.
            if (!_responseAlreadyReceived)
                System.err.println("Objstore: waitForResponse: Timeout");
        }
    }

    public Document getResponse()
    {
        return _responseDoc;
    }

    public void setResponse(Document document)
    {
        synchronized(_responseSignal)
        {
            _responseAlreadyReceived = true;
            _responseDoc = document;
            _responseSignal.notifyAll();
        }
    }

    public Document getException()
    {
        return _exceptionDoc;
    }

    public void setException(Document document)
    {
        synchronized(_responseSignal)
        {
            _responseAlreadyReceived = true;
            _exceptionDoc = document;
            _responseSignal.notifyAll();
        }
    }

    Document    _responseDoc = null;
    Document    _exceptionDoc = null;
    Object      _responseSignal = new Object();
    boolean     _responseAlreadyReceived = false;
    Document    _requestDoc;
}
