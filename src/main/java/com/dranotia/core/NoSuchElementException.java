/*
 * Reports a child missing under a given name or index, with that key in the message, or with no
 * message.
 */
package com.dranotia.core;

public class NoSuchElementException
extends ObjectStoreException
{

	static final long serialVersionUID = 5841005975082310523L;

	public NoSuchElementException(String name)
	{
		super( "Element not found: " + name );
	}

	public NoSuchElementException()
	{
		super();
	}
	
	public NoSuchElementException(int index)
	{
		super( "Element not found: " + index);
	}
}
