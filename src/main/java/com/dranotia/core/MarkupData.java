/*
 * Text content node whose value is the character data.
 */
package com.dranotia.core;

public class MarkupData extends MarkupComponent
{
	public MarkupData ( String value ) 
	{
		setValue( value );
	}
}
