/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: a failure to reach the
 * device or to send to it.
 */
package com.dranotia.lst;

public class CommunicationException extends Exception
{
    public CommunicationException(String message)
    {
        super(message);
    }
}
