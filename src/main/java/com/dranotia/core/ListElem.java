package com.dranotia.core;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of functions for ListElems
 *
 * Internal Structure:
 * children are kept in a Vector, and each child's name
 * is its index in that Vector.
 */
public class ListElem extends NonterminalElem
{

	static final long serialVersionUID = -8734025936526471195L;

    /**
	 * ListElem constructor.
	 */
    public ListElem()
    {
    }

    /**
	 * ListElem constructor.
	 * @param markupNode Parsed xml that is used as an input to create this ListElem.
	 */
    public ListElem( MarkupNode markupNode )
    {
    	// Children are inserted in markup order, so the child at position i gets the name
    	// String.valueOf(i).
    	List children = markupNode.getChildren();
    	for ( int childIdx = 0; childIdx < children.size(); childIdx++ )
    	{
    		MarkupComponent child = (MarkupComponent) children.get( childIdx );
    		
    		Element childElem = deSerialize( child );
    		
            addChild(childIdx, childElem);
    	}
    }
    
    /**
     * Lookup by position. An index outside 0..size-1 and an empty slot both become
     * NoSuchElementException carrying the index.
     */
    Element getChildRaw( int index )
		throws NoSuchElementException
    {
		try
		{
			Element child = (Element)_children.elementAt( index );
			if ( null == child )
			{
				throw new NoSuchElementException( index );
			}
			return child;
		}
    	catch( IndexOutOfBoundsException e )
		{
			throw new NoSuchElementException( index );
		}
    }

    Element getChildRaw( String childName )
		throws NoSuchElementException, NumberFormatException
    {
		// The name must be a decimal integer; "x" throws NumberFormatException rather than
		// NoSuchElementException.
		int index = Integer.parseInt( childName );
		return getChildRaw( index );
    }

    public boolean hasChild( String name )
    {
		try
		{
			// A name that does not parse is reported as absent instead of propagating the
			// exception.
			return hasChild( Integer.parseInt( name ) );
		}
		catch (NumberFormatException e)
		{
			// Didn't turn it into a number, wasn't hit.
		}
		return false;
    }

    public boolean hasChild( int index )
    {
		return index >= 0 && _children.size() > index;
    }

    public Enumeration getChildren()
    {
		return _children.elements();
    }

    public Enumeration getChildNames()
    {
    	// The size is captured now, so children added later are not enumerated. Names are
    	// generated as "0", "1", ..., matching positions.
    	final int size = _children.size();
        return new Enumeration()
        {
        	int index = 0;
        	
        	public boolean hasMoreElements()
        	{
        		return index < size;
        	}
        	
        	public Object nextElement()
        	{
        		return String.valueOf( index++ );
        	}
        };
    }

    public ElementIterator iterator( final boolean allChildren )
    {
    	// Bounded by the size at creation time, while lookups go to the live Vector.
    	final int size = _children.size();
        return new ElementIterator()
        {
        	int index = 0;
        	
        	public boolean hasNext()
        	{
        		return index < size;
        	}
        	
        	public Element next()
        			throws NoSuchElementException
        	{
        		// Advance in finally so a failed lookup still moves past that position and
        		// iteration cannot stall.
        		try
        		{
	        		return getChildRaw( nextIndex() );
        		}
        		finally
        		{
        			index++;
        		}
        	}
        	
        	public Element next( ListElem params )
        			throws NoSuchElementException
        	{
        		try
        		{
        			return getChild(nextIndex(), params);
        		}
        		finally
        		{
        			index++;
        		}
        	}
       	
        	// Peeks at the current name without advancing.
        	public String nextName()
        			throws NoSuchElementException
        	{
        		return String.valueOf( nextIndex() );
        	}   
        	
        	public int nextIndex()
        			throws NoSuchElementException
        	{
        		// Past the captured size there is no next element.
        		if (index >= size)
        		{
        			throw new NoSuchElementException();
        		}
        		return index;
        	}
        };
    }

    /**
	 * Add a child to a ListElem.
	 * @param name Key under which we're adding the child.
	 * @param e Element being added as a child.
     */
    public Element addChild( String name, Element e )
		throws NumberFormatException, IndexOutOfBoundsException
    {
		// A non-numeric name throws NumberFormatException before the list is touched.
		int index = Integer.parseInt( name );
		return addChild( e, index );
    }

    /**
	 * Add a child to a ListElem.
	 * @param index Index under which we're adding the child.
	 * @param e Element being added as a child.
     */
    public Element addChild( int index, Element e )
    	throws IndexOutOfBoundsException
    {
    	// insertElementAt accepts 0..size, and size appends. Later children shift up: inserting at
    	// 1 into [a,b,c] makes b "2" and c "3" after the renaming below.
    	_children.insertElementAt( e, index );

    	// Name the child after its position, once it is in the list. added leaves an
    	// already-parented NonterminalElem unchanged.
    	e.added( String.valueOf( index ), this );
    	// Children after the insertion point shift by one
    	adjustChildNames( index + 1 );
        // Insertion never displaces a child, so there is no previous child to return.
        return null;
    }
    
    /**
     * Add all children of a NonterminalElem to this ListElem.
     */
    public void addChildren(NonterminalElem e)
    	throws NotSupportedException
    {
    	// The source decides how its children are carried over, with this list as target.
    	e.addChildrenTo(this);
    }

    void addChildrenTo(NonterminalElem e)
    	throws NotSupportedException
    {
    	// Copies are numbered from the target's current count, so with 3 existing children these
    	// go to 3, 4, ...
    	int index = e.getNumChildren();
    	Enumeration enumeration = _children.elements();
    	while (enumeration.hasMoreElements())
    	{
    		e.addChild((Element) enumeration.nextElement(), index++);
    	}
    }

    /**
	 * Replace a child in a ListElem.
	 * @param name Key being replaced.
	 * @param e Element taking the place of the replaced child.
     */
    public Element setChild( String name, Element e )
			throws NumberFormatException, IndexOutOfBoundsException
    {
		int index = Integer.parseInt( name );
		return setChild( e, index );
    }

    /**
	 * Replace a child in a ListElem.
	 * @param index Index being replaced.
	 * @param e Element taking the place of the replaced child.
     */
    public Element setChild( int index, Element e )
			throws IndexOutOfBoundsException
    {
		// elementAt throws for an out-of-range index before anything changes. Positions do not
		// move, so no other child is renamed.
		Element oldChild = (Element)_children.elementAt( index );

		_children.setElementAt( e, index );
		// The old child is detached from this list and the new one is named after the slot.
		oldChild.removed( this );
    	e.added( String.valueOf( index ), this );
		
    	return oldChild;
    }

    /**
	 * Remove a child from a ListElem.
	 * @param name Key being removed.
     */
    public Element removeChild( String name )
		throws NoSuchElementException, NumberFormatException
    {
		int index = Integer.parseInt( name );
		return removeChild( index );
    }

    /**
	 * Remove child from a ListElem.
	 * @param index Index being removed.
     */
    public Element removeChild( int index )
		throws NoSuchElementException
    {
		try
		{
			// Remove first, then renumber from the freed position: removing 1 from [a,b,c] renames
			// c to "1". An out-of-range index becomes NoSuchElementException.
			Element oldChild = (Element)_children.elementAt( index );
			_children.removeElementAt( index );
			oldChild.removed( this );
			adjustChildNames( index );
			return oldChild;
		}
		catch ( IndexOutOfBoundsException e )
		{
			throw new NoSuchElementException( index );
		}
    }
    
    /**
     * Removes all children from the ListElem.
     */
    public void removeChildren()
    {
    	// Each child is detached before the Vector is cleared, so none keeps this list as parent.
    	Enumeration e = _children.elements();
    	while (e.hasMoreElements())
    	{
    		((Element) e.nextElement()).removed(this);
    	}
    	_children.removeAllElements();
    }
    
	public ListElem add(boolean value)
	{
		// Uses the shared BooleanElem.TRUE and FALSE instances.
		_children.addElement(value ? BooleanElem.TRUE : BooleanElem.FALSE);
		return this;
	}
	
	public ListElem add(int value)
	{
		_children.addElement(new IntegerElem(value));
		return this;
	}

	/**
	 * null maps to the shared NullElem. Integer is tested before Number so it stays an
	 * IntegerElem, while Long, Float and other Numbers become DoubleElem. Any other type throws
	 * IllegalArgumentException.
	 */
	public ListElem add(Object value)
	{
		if (value == null)
		{
			_children.addElement(NullElem.getInstance());
		}
		else if (value instanceof Element)
		{
			_children.addElement(value);
		}
		else if (value instanceof Integer)
		{
			_children.addElement(new IntegerElem(((Integer) value)));
		}
		else if (value instanceof Number)
		{
			_children.addElement(new DoubleElem(((Number) value).doubleValue()));
		}
		else if (value instanceof String)
		{
			_children.addElement(new StringElem((String) value));
		}
		else if (value instanceof Boolean)
		{
			_children.addElement(new BooleanElem((Boolean) value));
		}
		else
		{
			throw new IllegalArgumentException("Unknown Object type passed to ListElem.add: " + value.getClass().getName());
		}
		return this;
	}
	
	/**
	 * Returns this ListElem and all descendent Elems in a string.
     */
    public String childrenToString()
    {
		return super.toString() + _children;
    }

    public int getNumChildren()
    {
		return _children.size();
    }
    
    public Object clone()
    {
        ListElem listElem = (ListElem) super.clone();

        // A fresh Vector so the copy never shares storage with this list; each child is cloned, so
        // the copy is deep.
        listElem._children = new Vector();
        try
        {
	        int size = getNumChildren();
	        for (int i = 0; i < size; i++)
	        {
	        	// Cloned NonterminalElem children come back parentless, so the copy can adopt
	        	// them.
	        	listElem.addChild((Element) getChildRaw(i).clone(), i);
	        }
        }
        catch (NoSuchElementException e)
        {
        	// Won't get here, ignore
        }
        
        return listElem;
    }
    
   	/**
	 * Representation string
	 * This string is inserted between the less than and greater than signs
	 * displayed before the data
	 * @return "list".
	 */
	public String getRepresentation()
	{
		return "list";
	}

	public Element externalize( Element context )
	{
		ListElem newList = new ListElem();
		// The index advances only when a child externalizes, so skipped children leave no gap. If
		// the middle of three is unsupported, the result has positions 0 and 1.
		int index = 0;
		for ( ElementIterator i = iterator(); i.hasNext(); )
		{
			Element in = i.next();
			try
			{
				Element ex = in.externalize( this );
				newList.addChild( ex, index++ );
					
			}
			catch ( NotSupportedException e )
			{
				// Not supported, skip it
				continue;
			}
		}
		return newList;
	}
	
	private void adjustChildNames(int index)
	{
		// Rewrites every name from index to the end so each child's name again equals its
		// position.
		for (int i = index; i < _children.size(); i++)
		{
			Element e = (Element) _children.elementAt(i);
			e.changeName(String.valueOf(i));
		}
	}
   
    /**
     * Child elements, in order.
     */
    private Vector _children = new Vector();

	public void accept(ElementVisitor visitor)
    {
        visitor.visit(this);
    }

}
