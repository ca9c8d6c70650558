/*
 * Abstract base of the object store's element tree: subclasses supply value conversions and child
 * storage, and this class builds the shared behaviour on top of them. Children are fetched raw and
 * then passed through eval with their parent as context, so an element that overrides eval can
 * compute what it stands for. Full names are built upward through getParent. Markup goes out
 * through SerializationVisitor and comes back in by tag through deSerialize, and print walks
 * containers with ElementIterator.
 */
package com.dranotia.core;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Base class of every element of the object store model. Terminals hold a value, nonterminals
 * hold children, and an alias forwards to another element. Terminals are shared, so they keep no
 * name or parent of their own.
 */
public abstract class Element implements Cloneable, Serializable
{
	/**
	 * A fixed value keeps Java serialization from deriving its own ID from the class shape.
	 */
	static final long serialVersionUID = 4139476234018553347L;

	//<editor-fold desc="data access">

	public abstract String stringValue() throws NotSupportedException, ValueConversionException;

	public abstract int intValue() throws NotSupportedException, ValueConversionException;

	public abstract Number numberValue() throws NotSupportedException, ValueConversionException;

	public abstract boolean booleanValue() throws NotSupportedException, ValueConversionException;

	public abstract Object objectValue() throws NotSupportedException, ValueConversionException;

	public abstract byte[] binaryValue() throws NotSupportedException;

	//</editor-fold>

	//<editor-fold desc="naming">

	/**
	 * Terminals have no name; NonterminalElem and AliasElem override this.
	 */
	public String getName()
	{
		return "";
	}

	public Element getParent()
	{
		return null;
	}

	/**
	 * The names from the root down, joined by '.'. An element without a parent gives its own name.
	 */
	public String getFullName()
	{
		Element parent = getParent();
		if ( parent == null )
		{
			return getName();
		}
		String parentName = parent.getFullName();
		// A parent whose full name is empty adds no leading dot: with an unnamed root above "a"
		// above "b", "a" gives "a" and "b" gives "a.b", not ".a.b".
		return ( parentName.length() == 0 ) ? getName() : parentName + "." + getName();
	}

	/**
	 * Called when a container adopts this element. Terminals are shared, so they ignore it.
	 */
	void added( String name, Element parent )
	{
	}

	/**
	 * A no-op here, for the same reason as added.
	 */
	void removed( Element parent )
	{
	}

	void changeName( String name )
	{
	}

	//</editor-fold>

	//<editor-fold desc="children">

	abstract Element getChildRaw( String name ) throws NoSuchElementException, NotSupportedException;

	abstract Element getChildRaw( int index ) throws NoSuchElementException, NotSupportedException;

	/**
	 * The child is evaluated on this element, so data children come back as they are.
	 */
	public Element getChild( String name ) throws NoSuchElementException, NotSupportedException
	{
		return getChild( name, null );
	}

	public Element getChild( int index ) throws NoSuchElementException, NotSupportedException
	{
		return getChild( index, null );
	}

	public Element getChild( String name, ListElem params ) throws NoSuchElementException, NotSupportedException
	{
		// Every getChild overload ends here: the stored child is evaluated with this element as
		// context and the given params, which are null when called from the one-argument forms.
		return getChildRaw( name ).eval( this, params );
	}

	public Element getChild( int index, ListElem params ) throws NoSuchElementException, NotSupportedException
	{
		return getChildRaw( index ).eval( this, params );
	}

	public abstract boolean hasChild( String name );

	public abstract boolean hasChild( int index );

	public abstract Enumeration getChildren() throws NotSupportedException;

	public abstract Enumeration getChildNames() throws NotSupportedException;

	public abstract int getNumChildren() throws NotSupportedException;

	public ElementIterator iterator() throws NotSupportedException
	{
		return iterator( false );
	}

	public abstract ElementIterator iterator( boolean allChildren ) throws NotSupportedException;

	public abstract Element addChild( String name, Element e ) throws NotSupportedException;

	public abstract Element addChild( int index, Element e ) throws NotSupportedException;

	/**
	 * The same as addChild(name, e), with the arguments the other way round.
	 */
	public Element addChild( Element e, String name ) throws NotSupportedException
	{
		return addChild( name, e );
	}

	public Element addChild( Element e, int index ) throws NotSupportedException
	{
		return addChild( index, e );
	}

	public abstract void addChildren( NonterminalElem e ) throws NotSupportedException;

	abstract void addChildrenTo( NonterminalElem e ) throws NotSupportedException;

	public abstract Element setChild( String name, Element e ) throws NotSupportedException, NoSuchElementException;

	public abstract Element setChild( int index, Element e ) throws NotSupportedException, NoSuchElementException;

	public Element setChild( Element e, String name ) throws NotSupportedException, NoSuchElementException
	{
		return setChild( name, e );
	}

	public Element setChild( Element e, int index ) throws NotSupportedException, NoSuchElementException
	{
		return setChild( index, e );
	}

	public abstract Element removeChild( String name ) throws NotSupportedException, NoSuchElementException;

	public abstract Element removeChild( int index ) throws NotSupportedException, NoSuchElementException;

	public abstract void removeChildren() throws NotSupportedException;

	//</editor-fold>

	/**
	 * Plain elements evaluate to themselves.
	 */
	public Element eval( Element context, ListElem params ) throws ObjectStoreException
	{
		return this;
	}

	/**
	 * The form of this element shown outside the store. Containers skip children that throw.
	 */
	public Element externalize( Element context ) throws NotSupportedException
	{
		// The default throws; the full name in the message locates the element in the tree.
		throw new NotSupportedException( "externalize() not supported on " + getFullName() );
	}

	public boolean isDataEqual( Element elem )
	{
		// Falls back to equals, which is identity unless a subclass overrides it.
		return equals( elem );
	}

	public String getRepresentation()
	{
		return toString();
	}

	public abstract void accept( ElementVisitor visitor );

	public Object clone()
	{
		try
		{
			// Element implements Cloneable, so super.clone does not throw here, and the copy it
			// makes is shallow. The catch only turns the checked exception into
			// ObjectStoreException, which is unchecked since clone declares nothing.
			return super.clone();
		}
		catch ( CloneNotSupportedException e )
		{
			throw new ObjectStoreException( "clone() failed on " + getFullName() );
		}
	}

	/**
	 * The class name; subclasses append their value.
	 */
	public String toString()
	{
		String className = getClass().getName();
		// lastIndexOf gives -1 for a class in the default package, so +1 keeps the whole name; for
		// com.dranotia.core.MapElem it gives "MapElem".
		return className.substring( className.lastIndexOf( '.' ) + 1 );
	}

	//<editor-fold desc="markup">

	/**
	 * The markup written by SerializationVisitor.
	 */
	public String serialize()
	{
		// A new visitor is made on each call, so separate serialize calls share no visitor state.
		SerializationVisitor visitor = new SerializationVisitor();
		accept( visitor );
		return visitor.getResult();
	}

	/**
	 * Builds the element a markup node stands for, by its tag name. Text and unknown tags give
	 * null.
	 */
	public static Element deSerialize( MarkupComponent component )
	{
		if ( !( component instanceof MarkupNode ) )
		{
			return null;
		}
		MarkupNode node = (MarkupNode) component;
		String tag = node.getValue();

		// The literal is compared first, so a null tag does not throw; it falls through to the
		// final null.
		if ( "MapElem".equals( tag ) )
		{
			return new MapElem( node );
		}
		else if ( "ListElem".equals( tag ) )
		{
			return new ListElem( node );
		}
		else if ( "StringElem".equals( tag ) )
		{
			return new StringElem( node );
		}
		else if ( "IntegerElem".equals( tag ) )
		{
			return new IntegerElem( node );
		}
		else if ( "DoubleElem".equals( tag ) )
		{
			return new DoubleElem( node );
		}
		else if ( "NumberElem".equals( tag ) )
		{
			return new NumberElem( node );
		}
		else if ( "BooleanElem".equals( tag ) )
		{
			return new BooleanElem( node );
		}
		else if ( "NullElem".equals( tag ) )
		{
			return new NullElem( node );
		}
		else if ( "BinaryElem".equals( tag ) )
		{
			return new BinaryElem( node );
		}
		else if ( "CompressedBinaryElem".equals( tag ) )
		{
			return new CompressedBinaryElem( node );
		}
		return null;
	}

	static String convertCp850ToUnicode( byte[] data ) throws UnsupportedEncodingException
	{
		// Cp850 is a standard Java charset name; the checked exception arises only on a runtime
		// that lacks it.
		return new String( data, "Cp850" );
	}

	//</editor-fold>

	/**
	 * A readable tree: one line per element, children indented under their container.
	 */
	public String print( String label )
	{
		StringBuffer buffer = new StringBuffer();
		print( buffer, label, "" );
		// Drops the final newline, since the recursive print ends every line with one; there is
		// always at least one line, so the length never goes below zero.
		return buffer.substring( 0, buffer.length() - 1 );
	}

	private void print( StringBuffer buffer, String label, String indent )
	{
		buffer.append( indent ).append( label ).append( ": " );
		// Only NonterminalElem gets its representation and a recursive walk of its children; any
		// other element prints its toString on one line.
		if ( !( this instanceof NonterminalElem ) )
		{
			buffer.append( toString() ).append( '\n' );
			return;
		}
		buffer.append( getRepresentation() ).append( '\n' );
		// Each child is labelled with the name from nextName() and indented four spaces deeper
		// than its container; for example, a child of the top element starts with four spaces.
		for ( ElementIterator i = iterator(); i.hasNext(); )
		{
			String name = i.nextName();
			i.next().print( buffer, name, indent + "    " );
		}
	}
}
