/*
 * Wraps a non-null object of any kind as a leaf element whose number, int and boolean views are
 * all derived by parsing the object's toString() text. Equality and hashing delegate to the
 * wrapped object.
 */
package com.dranotia.core;

public class ObjectElem extends DataElem {
    /** 
     * Change whenever internal structure changes incompatably,
     * invalidating any serialized data!
     */
    static final long serialVersionUID = 7127897406217678724L;
    
    private final Object _value;

    public ObjectElem(Object value) {
	if (null == value) {
	    throw new IllegalArgumentException("Could not create ObjectElem object with \"null\" parameter.");
	}
	_value = value;
    }

    public Number numberValue() throws NumberFormatException {
	return Double.valueOf(_value.toString());
    }

    public String stringValue() {
	return _value.toString();
    }

    /**
     * Parses only integer text, so "3.0" throws NumberFormatException here while numberValue()
     * returns 3.0.
     */
    public int intValue() throws NumberFormatException {
        return Integer.parseInt(_value.toString());
    }

    public Object objectValue() throws NotSupportedException {
        return _value;
    }

    public boolean booleanValue() throws NotSupportedException {
	// The match against true, y and yes ignores case, and any other text, such as "1", yields
	// false.
	String s = _value.toString().toLowerCase();
        return s.equals("true") || s.equals("y") || s.equals("yes");
    }

    public void accept(ElementVisitor visitor) {
	visitor.visit(this);
    }

    public boolean equals(Object obj) {
	if (obj instanceof ObjectElem) {
	    return _value.equals(((ObjectElem) obj)._value);
	} else {
	    return super.equals(obj);
	}
    }

    public int hashCode() {
	return _value.hashCode();
    }

    public String toString() {
	return super.toString() + ": " + _value;
    }

}
