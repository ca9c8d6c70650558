/*
 * Marks an open tag's name and attributes until its end tag closes it.
 */
package com.dranotia.core;

import java.util.List;

public class MarkupTagStart extends MarkupComponent
{
	public MarkupTagStart(String value, List atts)
	{
		setValue( value );
		setAtts( atts );
	}
}
