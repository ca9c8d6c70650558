package com.dranotia.core;

import java.util.Enumeration;

/**
 * Stands in for another element. Reads, writes and evaluation are all forwarded to the aliased
 * element, so changes made through the alias change the target.
 */
public class AliasElem extends Element
{
    static final long serialVersionUID = 5058191984788128924L;

    protected Element _aliasOf;

    public Element eval( Element context, ListElem params )
	throws ObjectStoreException
    {
	// Evaluation is delegated, so an alias evaluates exactly as its target does.
	return _aliasOf.eval( context, params );
    }

    public AliasElem( Element aliasOf )
    {
	_aliasOf = aliasOf;
    }

    public AliasElem( String aliasOfName )
	throws ObjectStoreException
    {
	// The name is not looked up; _aliasOf stays unset.
    }

    // client methods, forwarded to _aliasOf
    Element getChildRaw( String name )
	throws NoSuchElementException, NotSupportedException
    {
	return _aliasOf.getChildRaw( name );
    }

    Element getChildRaw( int index )
	throws NoSuchElementException, NotSupportedException
    {
	return _aliasOf.getChildRaw( index );
    }

    public boolean hasChild( String name ){ return _aliasOf.hasChild( name ); }
    public boolean hasChild( int index ){ return _aliasOf.hasChild( index ); }

    public Enumeration getChildren()
	throws NotSupportedException { return _aliasOf.getChildren(); }

    public Enumeration getChildNames()
	throws NotSupportedException
    {
	return _aliasOf.getChildNames();
    }

    public ElementIterator iterator( boolean allChildren )
	throws NotSupportedException
    {
	return _aliasOf.iterator( allChildren );
    }

    public Element addChild( String name, Element e )
	throws NotSupportedException
    {
	return _aliasOf.addChild( e, name );
    }

    public Element addChild( int index, Element e )
	throws NotSupportedException
    {
	return _aliasOf.addChild( e, index );
    }

    public void addChildren( NonterminalElem e )
	throws NotSupportedException
    {
	_aliasOf.addChildren( e );
    }

    void addChildrenTo( NonterminalElem e )
	throws NotSupportedException
    {
	_aliasOf.addChildrenTo( e );
    }

    public Element setChild( String name, Element e )
	throws NotSupportedException, NoSuchElementException
    {
	return _aliasOf.setChild( e, name );
    }

    public Element setChild( int index, Element e )
	throws NotSupportedException, NoSuchElementException
    {
	return _aliasOf.setChild( e, index );
    }

    public Element removeChild( String name )
	throws NotSupportedException, NoSuchElementException
    {
	return _aliasOf.removeChild( name );
    }

    public Element removeChild( int index )
	throws NotSupportedException, NoSuchElementException
    {
	return _aliasOf.removeChild( index );
    }

    public void removeChildren() throws NotSupportedException
    {
	_aliasOf.removeChildren();
    }

    public int getNumChildren() throws NotSupportedException
    {
	return _aliasOf.getNumChildren();
    }

    /** Returns the value of this node as an instance of Number
     *
     */
    public Number numberValue() throws NotSupportedException,
					     ValueConversionException
    {
	return _aliasOf.numberValue();
    }

    /** Returns the value of this node, if it can be interpreted
     *  as a string.
     *
     */
    public String stringValue() throws NotSupportedException,
				       ValueConversionException
    {
	return _aliasOf.stringValue();
    }

    /** Returns the value of this node, if it can be interpreted
     *  as a int.
     *
     */
    public int intValue() throws NotSupportedException,
				 ValueConversionException
    {
	return _aliasOf.intValue();
    }

    /** Returns the value of this node, if it can be interpreted
     *  as a Object.
     *
     */
    public Object objectValue() throws NotSupportedException,
				       ValueConversionException
    {
	return _aliasOf.objectValue();
    }

    /** Returns the value of this node as a boolean.
     *
     */
    public boolean booleanValue() throws NotSupportedException,
					 ValueConversionException
    {
	return _aliasOf.booleanValue();
    }


    /** Returns the value of this node as a byte array.
     *
     */
    public byte[] binaryValue() throws NotSupportedException
    {
	return _aliasOf.binaryValue();
    }

    /** Returns string containing the metadata for this
     *  AliasElem.
     */
    public String toString()
    {
	return super.toString() + ": " + _aliasOf.getFullName();
    }

    public Element externalize( Element context )
    {
	return _aliasOf.externalize( context );
    }

    public String getRepresentation()
    {
	// Shows both the target's full name and the target's own representation.
	return "alias ( " + _aliasOf.getFullName() + " : " + _aliasOf.getRepresentation() + " )";
    }

    /**
     * Name and parent come from the target, so an alias reports the target's place in the tree
     * rather than its own.
     */
    public String getName(){ return _aliasOf.getName(); }

    public Element getParent(){ return _aliasOf.getParent(); }

    public void accept( ElementVisitor visitor )
    {
	// The visitor receives the alias itself, not the target, so visitors can tell aliases apart.
	visitor.visit( this );
    }

    public boolean equals( Object obj )
    {
	boolean isEqual;
	if( obj instanceof AliasElem )
	{
	    // Two aliases are equal when their targets are equal. An alias compared with a non-alias
	    // is equal when its target is.
	    isEqual = _aliasOf.equals( ((AliasElem)obj)._aliasOf );
	}
	else
	{
	    isEqual = _aliasOf.equals( obj );
	}
	return isEqual;
    }

    public int hashCode()
    {
	// Uses the target's hash so that it agrees with equals, which compares targets.
	return _aliasOf.hashCode();
    }

}
