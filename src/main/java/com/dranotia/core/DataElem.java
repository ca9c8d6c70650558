package com.dranotia.core;

/**
 * Base for plain values. They evaluate to themselves and are shared instead of copied.
 */
public abstract class DataElem extends TerminalElem
{
    static final long serialVersionUID = -2529828492432128329L;

    /** Evaluates this element. Data elements are not considered
     *  to be evaluatable, so the element itself is returned.
     *
     *  @param context Elements evaluated on this context.
     *  @param params Not used.
     *  @return Returns this element.
     */
    public final Element eval( Element context, ListElem params )
    {
	return this;
    }

    /** Cloning is not necessary.
     *
     */
    public Object clone()
    {
	// Returns the same instance, so a clone shares its state with the original.
	return this;
    }

    /** This method returns this.
     *
     *  @param	context		Not used.
     */
    public Element externalize( Element context )
    {
	return this;
    }

    /** Returns TRUE if this object is a DataElem that has
     *  the same string value as this.
     */
    public boolean equals( Object obj )
    {
	if( !(obj instanceof DataElem) )
	{
	    return false;
	}

	// Any two data elements with the same string value are equal, even across subclasses. A
	// subclass whose stringValue throws must override this.
	return stringValue().equals( ((DataElem)obj).stringValue() );
    }

    /** Returns a hash code value for the element, based on its
     *  string value.
     */
    public int hashCode()
    {
	return stringValue().hashCode();
    }

    /** Returns the value as an byte array.
     */
    public byte[] binaryValue()
    {
	throw new NotSupportedException( "binaryValue() not supported on " + getFullName() );
    }
}
