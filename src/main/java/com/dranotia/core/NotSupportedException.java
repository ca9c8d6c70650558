/*
 * Signals an operation an element type does not support, with or without a message.
 */
package com.dranotia.core;

public class NotSupportedException
extends ObjectStoreException
{

	static final long serialVersionUID = -2122474825557848099L;

	public NotSupportedException(String s)
	{
		super(s);
	}

	public NotSupportedException()
	{
		super();
	}
}
