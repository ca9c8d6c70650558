package com.dranotia.core;

import java.util.List;

/** Encapsulates a boolean value.
 *
 */
public class BooleanElem extends DataElem
{
    static final long serialVersionUID = -179159909578253679L;

    private boolean _value;

    /** Creates a BooleanElem from a boolean native value.
     *
     *  @param value The boolean value.
     */
    public BooleanElem( boolean value )
    {
	_value = value;
    }

    /** Creates a BooleanElem from a boolean object value.
     *
     *  @param value The boolean object value.
     */
    public BooleanElem( Boolean value )
    {
	if( null == value )
	{
	    throw new IllegalArgumentException( "Could not create BooleanElem object with \"null\" parameter." );
	}
	_value = value.booleanValue();
    }

    /** Creates a BooleanElem from a (string) metadata tag.
     *
     *  @param value  The string representation of the boolean value.
     */
    public BooleanElem( String value )
    {
	// The text is parsed by StringElem's booleanValue, so the accepted spellings are whatever that
	// class accepts.
	_value = (new StringElem( value )).booleanValue();
    }

    /** Creates a BooleanElem from a markup serialized representation.
     *
     *  @param node  The markup serialized representation of the BooleanElem
     *               value.
     */
    public BooleanElem( MarkupNode node )
    {
	List children = node.getChildren();
	// The first child holds the boolean text.
	MarkupComponent data = (MarkupComponent)children.get( 0 );
	String strValue = data.getValue();
	_value = (new StringElem( strValue )).booleanValue();
    }


    /** Returns the value, as a number (1 or 0).
     */
    public Number numberValue()
    {
	return new Integer( _value ? 1 : 0 );
    }

    /** Returns the value as character representation.
     *
     */
    public String stringValue()
    {
	return String.valueOf( _value );
    }

    /** Returns the value, as a integer.
     */
    public int intValue()
    {
	return _value ? 1 : 0;
    }

    /** Returns the value as its native Java boolean object value.
     */
    public Object objectValue()
	throws NotSupportedException
    {
	return _value ? Boolean.TRUE : Boolean.FALSE;
    }

    /** Returns the value as a boolean.
     */
    public boolean booleanValue()
	throws NotSupportedException
    {
	return _value;
    }

    public void accept( ElementVisitor visitor )
    {
	visitor.visit( this );
    }

    public boolean equals( Object obj )
    {
	if( obj instanceof BooleanElem )
	{
	    return _value == ((BooleanElem)obj)._value;
	}
	else
	{
	    // A value that is not a BooleanElem is compared through DataElem.equals, by its string
	    // value "true" or "false".
	    return super.equals( obj );
	}
    }

    public int hashCode()
    {
	// Fixed codes per value, consistent with equals on _value.
	return _value ? 10 : 11;
    }

    /** Returns string containing the metadata for this
     *  BooleanElem.
     */
    public String toString()
    {
	return super.toString() + ": " + _value;
    }

    /* Default boolean elements */
    public final static BooleanElem TRUE  = new BooleanElem(true);
    public final static BooleanElem FALSE = new BooleanElem(false);
}
