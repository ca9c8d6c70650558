/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: context parameters that
 * cannot be used.
 */
package com.dranotia.lst.context;

public class ParameterException extends Exception
{
    public ParameterException(String message)
    {
        super(message);
    }
}
