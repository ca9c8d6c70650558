package com.dranotia.core;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for data primitives which have children or other details
 * that cannot be simply categorized as a DataElem.  Regardless of these
 * criteria, a NonterminalElem's methods are dominated by three methods
 * for managing linked data, add, remove, and change a child.
 */
public abstract class NonterminalElem extends Element
{

	static final long serialVersionUID = -6457730440511623814L;

    /**
	 * The called method wants to add this
	 * node to a parent.  If this node
	 * doesn't already have a parent,
	 * adoption proceeds.
     */
    void added( String name, Element parent )
    {
		// The first parent wins. While a parent is set, later calls leave name and parent
		// unchanged.
		if ( _parent != null )
		{
			return;
		}

		_name = name;
		_parent = parent;
    }

    /**
	 * parent want to release child
	 */
    void removed( Element parent )
    {
		// Only the current parent can release the child. A call from any other element is ignored.
		if ( _parent == parent )
		{
			_name = "";
			_parent = null;
		}
    }

    public String getName() {
		return _name;
    }

    /**
     * Sets the name without touching the parent. ListElem uses it to keep names equal to positions
     * after inserts and removals.
     */
    void changeName( String name ) {
		_name = name;
    }

    public Element getParent() {
    	return _parent;
    }

    //<editor-fold desc="data access">
    
	/**
	 * Not supported on NonterminalElem.
	 * @throws NotSupportedException always.
	 */
	public Object objectValue()
			throws NotSupportedException
	{
		throw new NotSupportedException("objectValue() not supported on " + getFullName());
	}

	/**
	 * Not supported on NonterminalElem.
	 * @throws NotSupportedException always.
	 */
	public Number numberValue()
			throws NotSupportedException, NumberFormatException
	{
		throw new NotSupportedException("numberValue() not supported on " + getFullName());
	}

	/**
	 * Not supported on NonterminalElem.
	 * @throws NotSupportedException always.
	 */
	public String stringValue()
			throws NotSupportedException
	{
		throw new NotSupportedException("stringValue() not supported on " + getFullName());
	}

	/**
	 * Not supported on NonterminalElem.
	 * @throws NotSupportedException always.
	 */
	public byte[] binaryValue()
			throws NotSupportedException
	{
		throw new NotSupportedException("binaryValue() not supported on " + getFullName());
	}

	/**
	 * Not supported on NonterminalElem.
	 * @throws NotSupportedException always.
	 */
	public int intValue()
			throws NotSupportedException, NumberFormatException
	{
		throw new NotSupportedException("intValue() not supported on " + getFullName());
	}

    /**
	 * Not supported on NonterminalElem.
	 * @throws NotSupportedException always.
     */
    public boolean booleanValue()
		throws NotSupportedException
    {
		throw new NotSupportedException("booleanValue() not supported on " + getFullName());
    }
    
    /**
     * Builds a clone of this NonterminalElem.  The parent relationship
     * and name are not kept.
     * @return clone of this NonterminalElem.
     */
    public Object clone()
    {
    	NonterminalElem e = (NonterminalElem) super.clone();
    	// The copy starts parentless and unnamed, so added on a new parent takes effect.
    	e._parent = null;
    	e._name = "";
    		
    	return e;
    }
	
	/**
	 * Defines an equivalence realation determining if two 
	 * Elems contain 'equivalent' data.
	 * @param elem
	 * @return true if both Elems represent the same data 
	 */
	public boolean isDataEqual(Element elem)
	{
		// A NonterminalElem never equals an element that is not one.
		if (!(elem instanceof NonterminalElem))
		{
			return false;
		}

		// Names from both sides go into one table, so a child present on only one side is still
		// checked. The table values are placeholders.
		Enumeration childNames = getChildNames();
		// Compile one list of all child names
		Hashtable allChildNamesTable = new Hashtable();
		while (childNames.hasMoreElements())
		{
			// Not concerned about preventing duplicates,
			// table takes care of it.
			allChildNamesTable.put(childNames.nextElement(), new Object());
		}
		childNames = elem.getChildNames();
		while (childNames.hasMoreElements())
		{
			// Not concerned about preventing duplicates,
			// table takes care of it.
			allChildNamesTable.put(childNames.nextElement(), new Object());
		}
		Enumeration allChildNames = allChildNamesTable.keys();
		while (allChildNames.hasMoreElements())
		{
			String childName = (String) allChildNames.nextElement();
			
			boolean isChild1Comparable;
			Element child1;
			try
			{
				// A failed lookup counts the child as not comparable rather than ending the
				// comparison.
				child1 = getChild(childName);
				isChild1Comparable = child1 instanceof DataElem || child1 instanceof NonterminalElem;
			}
			catch (Exception e)
			{
				// Not comparable
				isChild1Comparable = false;
				child1 = null;
			}
			
			boolean isChild2Comparable;
			Element child2;
			try
			{
				child2 = elem.getChild(childName);
				isChild2Comparable = child2 instanceof DataElem || child2 instanceof NonterminalElem;
			}
			catch (Exception e)
			{
				// Not comparable
				isChild2Comparable = false;
				child2 = null;
			}
			
			// If both are comparable they are compared recursively, and if only one is the result
			// is false. A child that is neither DataElem nor NonterminalElem on either side never
			// affects the result.
			if (isChild1Comparable && isChild2Comparable)
			{
				if (!child1.isDataEqual(child2))
				{
					return false;
				}
			}
			else if (isChild1Comparable || isChild2Comparable)
			{
				return false;
			}
			// Else, both aren't data comparable, so don't compare
		}
		
		return true;
	}

	private String _name = "";
    private Element _parent = null;
    
	//</editor-fold>
}
