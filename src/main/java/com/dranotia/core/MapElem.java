/*
 * Stores child elements in a Hashtable keyed by name, so each name holds one child and iteration
 * order is not kept. Children arrive from parsed markup, from add and addChild calls, or by
 * copying from another NonterminalElem; addChild and setChild tell the child its name and parent
 * through added, and a replaced or removed child is released through removed. Methods taking an
 * int only convert it to its decimal string, so index 2 and name "2" reach the same child. Lookups
 * go through getChildRaw, which throws NoSuchElementException for an absent name.
 */
package com.dranotia.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * NonterminalElem implementation whose children are keyed by name.
 */
public class MapElem extends NonterminalElem
{

	static final long serialVersionUID = -1978248536859838712L;

	public MapElem() {
		super();
	}

	/**
	 * Each child of the node is treated as a name wrapper whose key is the second attribute entry,
	 * the value of its first attribute; every deserialized child inside it is stored under that
	 * key, nulls are skipped, and several children in one wrapper replace each other through put,
	 * so only the last stays.
	 */
	public MapElem( MarkupNode markupNode )
	{
		List childNames = markupNode.getChildren();

		for ( int childNameIdx = 0; childNameIdx < childNames.size(); childNameIdx++ )
    	{
    		MarkupComponent childName = (MarkupComponent) childNames.get( childNameIdx );

    		List children = childName.getChildren();

    		for ( int childIdx = 0; childIdx < children.size(); childIdx++ )
    		{
    			MarkupComponent child = (MarkupComponent) children.get( childIdx );

    			Element childElem = deSerialize( child );

    			if ( childElem != null )
    			{
    				addChild( (String) childName.getAtts().get( 1 ), childElem );
    			}
    		}
    	}
	}

    Element getChildRaw( String name )
			throws NoSuchElementException
    {
		// A Hashtable never holds null values, so null here can only mean the name is absent.
		Element e = (Element)_children.get( name );
		if ( null == e )
		{
			// Not found
			throw new NoSuchElementException( name );
		}
		return e;
    }

    Element getChildRaw( int index )
			throws NoSuchElementException
    {
    	// Index 3 looks up the name "3", so only children stored under that decimal name are
    	// found.
    	return getChildRaw( String.valueOf( index ) );
    }

    public boolean hasChild( String name )
    {
    	return _children.containsKey( name );
    }

    public boolean hasChild( int index )
    {
    	return hasChild( String.valueOf( index ) );
    }

    public Enumeration getChildren()
    {
		return _children.elements();
    }

    public Enumeration getChildNames()
    {
		return _children.keys();
    }

    /**
     * The keys come from a clone of the table, so adding or removing children during iteration
     * does not disturb the enumeration; a key removed meanwhile makes next throw
     * NoSuchElementException.
     */
    public ElementIterator iterator( final boolean allChildren )
    {
    	// Iterate over a snapshot of the keys
    	final Enumeration keys = ((Hashtable)_children.clone()).keys();
        // currentName holds the key the next call will return, or null once the keys run out; the
        // constructor reads the first key so hasNext is correct before any next call.
        class ElementIteratorImpl
    	implements ElementIterator
        {
        	String currentName;

        	public ElementIteratorImpl()
        	{
        		try
        		{
        			currentName = (String)keys.nextElement();
        		}
        		catch (java.util.NoSuchElementException e)
        		{
        			currentName = null;
        		}
        	}
        	
        	public boolean hasNext()
        	{
        		return currentName != null;
        	}
        	
        	public Element next()
        			throws NoSuchElementException
        	{
        		try
        		{
        			// The finally moves to the following key even when getChildRaw throws, so a
        			// child missing since the snapshot is passed over rather than reported again.
        			return getChildRaw( nextName() );
        		}
        		finally
        		{
        			try
        			{
        				currentName = (String)keys.nextElement();
        			}
        			catch (java.util.NoSuchElementException e)
        			{
        				currentName = null;
        			}
        		}
        	}
        	
        	public Element next( ListElem params )
					throws NoSuchElementException
			{
        		try
        		{
        			// Same advancing rule as next(), but the child is fetched through getChild
        			// with params.
        			return getChild( nextName(), params );
        		}
        		finally
        		{
        			try
        			{
        				currentName = (String)keys.nextElement();
        			}
        			catch (java.util.NoSuchElementException e)
        			{
        				currentName = null;
        			}
        		}
			}
        	
        	public String nextName()
        			throws NoSuchElementException
        	{
        		if (currentName == null)
        		{
        			throw new NoSuchElementException();
        		}
        		return currentName;
        	}
        	
        	public int nextIndex()
        			throws NoSuchElementException
        	{
        		// A non-numeric name such as "title" throws NumberFormatException.
        		return Integer.parseInt(nextName());
        	}
        };
		return new ElementIteratorImpl();
    }

    public Element addChild( String name, Element e )
    {
		// For a NonterminalElem, added does nothing when e already has a parent, so an element
		// held elsewhere keeps its old name and parent.
		e.added( name, this );
		// put replaces any child already under this name and returns it, released from this map.
		Element oldChild = (Element)_children.put( name, e );
		// Re-adding the same element under its own name returns it but skips removed, so it stays
		// attached.
		if ( oldChild != null && oldChild != e )
			oldChild.removed( this );

		return oldChild;
    }

    public Element addChild( int index, Element e )
    {
    	return addChild( e, String.valueOf( index ) );
    }

	public MapElem add( String name, int value )
	{
		addChild( name, new IntegerElem( value ) );
		return this;
	}
	public MapElem add( String name, boolean value )
	{
		addChild( name, ( value ? BooleanElem.TRUE : BooleanElem.FALSE ) );
		return this;
	}

	/**
	 * Integer is tested before Number, so an Integer becomes an IntegerElem while a Long 5 or
	 * Float 2.5 becomes a DoubleElem holding 5.0 or 2.5; an unlisted type throws
	 * IllegalArgumentException.
	 */
	public MapElem add( String name, Object value )
	{
		if ( value == null )
		{
			addChild( name, NullElem.getInstance() );
		}
		else if ( value instanceof Element )
		{
			addChild( name, (Element)value );
		}
		else if ( value instanceof Integer )
		{
			addChild( name, new IntegerElem( ( (Integer)value ) ) );
		}
		else if ( value instanceof Number )
		{
			addChild( name, new DoubleElem( ( (Number)value ).doubleValue() ) );
		}
		else if ( value instanceof String )
		{
			addChild( name, new StringElem( ( (String)value ) ) );
		}
		else if ( value instanceof Boolean )
		{
			// Unlike add(String, boolean), which reuses the shared TRUE and FALSE, a Boolean
			// object gets a new BooleanElem.
			addChild( name, new BooleanElem( ( (Boolean)value ) ) );
		}
		else
		{	// Unknown Object Elem
			throw new IllegalArgumentException( "Unknown Object type passed to MapElem.add: " + value.getClass().getName() );
		}
		return this;
	}

    public void addChildren( NonterminalElem e )
    	throws NotSupportedException
    {
    	e.addChildrenTo( this );
    }

    void addChildrenTo( NonterminalElem e )
    	throws NotSupportedException
	{
    	// Each entry is copied into e under the same key; this map keeps all its own entries.
    	Enumeration enumeration = _children.keys();
    	while ( enumeration.hasMoreElements() )
    	{
			Object key = enumeration.nextElement();
    		e.addChild( (Element)_children.get( key ), (String)key );
    	}
	}

    public Element setChild( String name, Element e )
			throws NoSuchElementException
    {
		// The lookup comes first so a missing name throws NoSuchElementException before the table
		// changes; setChild never creates a new name.
		Element oldChild = getChildRaw( name );
		Element removed = (Element)_children.put( name, e );
		if (removed != null)
		{
			removed.removed( this );
		}
		// Release comes before adoption, so for a NonterminalElem passing the element already
		// stored there clears and then restores its name and parent.
		e.added( name, this );
	
		return oldChild;
    }

    public Element setChild( int index, Element e )
			throws NoSuchElementException
    {
    	return setChild( e, String.valueOf( index ) );
    }

    public Element removeChild( String name )
			throws NoSuchElementException
    {
		// Hashtable.remove returns null for an absent name, which becomes NoSuchElementException.
		Element oldChild = (Element)_children.remove( name );
		if ( ( null == oldChild) )
		{
	    	throw new NoSuchElementException( name );
		}
		oldChild.removed( this );
        return oldChild;
    }

    public Element removeChild( int index )
			throws NoSuchElementException
    {
    	return removeChild( String.valueOf( index ) );
    }
    
    public void removeChildren()
    {
    	// Every child is released before the table is cleared, so none still names this map as
    	// parent.
    	Enumeration e = _children.elements();
    	while (e.hasMoreElements())
    	{
    		((Element) e.nextElement()).removed(this);
    	}
    	_children.clear();
    }

    public int getNumChildren()
    {
	return _children.size();
    }

    public String childrenToString()
    {
		return super.toString() + _children;
    }
    
    public Object clone()
    {
        MapElem map = (MapElem) super.clone();

        // super.clone leaves the copy sharing this map's table; a new Hashtable keeps later
        // changes in either map from reaching the other, and each child is cloned into it.
        map._children = new Hashtable();
        try
        {
	        // Names come from this map's own keys, so getChildRaw cannot fail here.
	        for (Enumeration e = getChildNames(); e.hasMoreElements();)
	        {
	        	String name = (String) e.nextElement();
	        	
	        	map.addChild((Element) getChildRaw(name).clone(), name);
	        }
        }
        catch (NoSuchElementException e)
        {
        	// Can't actually throw, ignore.
        }
    	
		return map;
    }

	public Element externalize(Element parent)
	{
		// Filter out internal elements
		MapElem externalized = new MapElem();
		
		for (ElementIterator i = iterator(); i.hasNext();)
		{
			// nextName must be read before next, because next moves on to the following key.
			String name = i.nextName();
			Element element = i.next();
			// Names starting with "_" are left out, only the first externalized child per name is
			// kept, and children whose externalize throws NotSupportedException are dropped.
			if (!name.startsWith("_") && !externalized.hasChild(name))
			{
				try {
					externalized.addChild(element.externalize(this), name);
				} catch (NotSupportedException e) {
					// Not supported, skip it
				}
			}
		}
		
		return externalized;
	}
	
	/**
	 * Representation string
	 * This string is inserted between the less than and greater than signs
	 * displayed before the data
	 * @return "&lt;Map&gt;"
	 */
	public String getRepresentation()
	{
		return "<Map>";
	}
   
    /**
     * Key-value pairs.
     */
    private Hashtable _children = new Hashtable();

	public void accept(ElementVisitor visitor)
    {
        visitor.visit(this);
    }

}
