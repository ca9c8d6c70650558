package com.dranotia.core;

/**
 * DataElem implementation representing a null value.
 */
public class NullElem
    extends DataElem
{

	static final long serialVersionUID = 205072207526361350L;

    /**
	 * Create a new data elem with no data.
     */
    private NullElem()
    {
    }
    
    public NullElem( MarkupNode markupNode )
    {
    	this();
    }

    /**
	 * @return null.
     */
    public Number numberValue()
		throws NumberFormatException
    {
		return null;
    }

    /**
	 * @return null object.
     */
    public String stringValue()
    {
		return null;
    }

    public int intValue()
		throws NumberFormatException
    {
		// No int represents null, so this throws rather than returning 0.
		throw new NumberFormatException();
    }
    
    /**
	 * @return null.
     */
    public Object objectValue()
		throws NotSupportedException
    {
		return null;
    }
    
    public boolean booleanValue()
		throws NotSupportedException
    {
    	return false;
	}
    
	public boolean equals(Object obj)
	{
		// Every NullElem equals every other, so hashCode returns one constant to stay consistent
		// with equals.
		if (obj instanceof NullElem)
		{
			return true;
		}
		return super.equals(obj);
	}
	
	public int hashCode()
	{
		return 20;
	}
    
    public String toString()
    {
    	return super.toString() + ": null";
    }
    
   	/**
	 * Representation string
	 * This string is inserted between the less than and greater than signs
	 * displayed before the data
	 * @return "<null>"
	 */
	public String getRepresentation()
	{
		return "<null>";
	}

  
    /**
     * Returns the singleton instance of NullElem.
     * @return the shared NullElem.
     */
    public synchronized static Element getInstance()
    {
    	// Created on first use. synchronized so concurrent first calls still yield one instance.
    	// The markup constructor builds separate instances.
    	if (_instance == null)
    	{
    		_instance = new NullElem();
    	}
    	return _instance;
    }
    
    private static Element _instance = null;

	public void accept(ElementVisitor visitor)
    {
        visitor.visit(this);
    }

}
