/*
 * Holds one node of parsed markup: a value that is a tag name or text, a flat attribute list
 * alternating names and values, and a child list; subclasses differ only in constructors.
 */
package com.dranotia.core;

import java.util.List;
import java.util.Vector;

public abstract class MarkupComponent 
{
	private String _value;
	private List _atts;
	private List _children;

	public List getAtts() {
		return _atts;
	}
	
	public void setAtts ( List atts ) {
		_atts = atts;
	}
	
	public String getValue() {
		return _value;
	}
	
	public void setValue ( String value ) {
		_value = value;
	}
	
	public void appendValue ( String value ) {
		_value = _value + value;
	}
	
	public List getChildren() {
		return _children;
	}
	
	public void setChildren( List children ) {
		_children = new Vector();
		_children.addAll( children );
	}		
	
	/**
	 * Names sit at even positions: for atts [id, 7, type, x], "type" matches at 2 and returns "x";
	 * an absent name or null list gives "".
	 */
	public String getAttValue ( String attName ) {
		try {
			// Attributes are stored as alternating name/value entries
			for ( int i=0; i < getAtts().size(); i++, i++ ) {
				if ( ( (String) getAtts().get ( i ) ).equals ( attName ) ) {
					return (String) getAtts().get( i + 1 );
				}
			}
			return "";
		} catch (Exception ex) {
			return "";
		}
	}

	public MarkupComponent getChild ( int index ) {
		try {
			return (MarkupComponent) getChildren().get( index );
		} catch (Exception ex) {
			return null;
		}
	}
}
