/*
 * Wraps one non-null Number as a leaf data element and exposes it as a number, string, int, object
 * and boolean. It dispatches to ElementVisitor.visit(NumberElem), which SerializationVisitor turns
 * into a NumberElem tag, and equality and hashing follow the wrapped Number.
 */
package com.dranotia.core;

// a leaf with a numeric value
public class NumberElem extends DataElem {
    /** 
     * Change whenever internal structure changes incompatably,
     * invalidating any serialized data!
     */
    static final long serialVersionUID = -6246005418710199701L;
    
    private final Number _value;

    public NumberElem(Number value) {
	if (null == value) {
	    throw new IllegalArgumentException("Could not create NumberElem object with \"null\" parameter.");
	}
	_value = value;
    }

    /**
     * Reads the first child's component value and always stores a Double, so an Integer 5 written
     * out as "5" comes back as Double 5.0, which equals() treats as a different value.
     */
    public NumberElem(MarkupNode node) {
	String valueString = ((MarkupComponent) 
			       (node.getChildren().get(0))).getValue();
	_value = Double.valueOf(valueString);
    }
    
    public Number numberValue() {
	return _value;
    }

    public String stringValue() {
	return String.valueOf(_value);
    }

    public int intValue() {
        return _value.intValue();
    }

    public Object objectValue() throws NotSupportedException {
        return _value;
    }

    public boolean booleanValue() throws NotSupportedException {
	// The value is truncated first, so 0.5 gives intValue 0 and therefore false.
	return _value.intValue() != 0;  // 0 == false
    }

    public void accept(ElementVisitor visitor) {
	visitor.visit(this);
    }

    public boolean equals(Object obj) {
	if (obj instanceof NumberElem) {
	    return _value.equals(((NumberElem) obj)._value);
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
