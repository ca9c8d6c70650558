/*
 * Wraps a non-null string as a leaf element and derives its other views from the text.
 * numberValue() tries hex, octal, integer and decimal forms and then yes/no words, and intValue()
 * truncates that result. booleanValue() accepts only true, y or yes, and binaryValue() returns the
 * text in the platform's default encoding.
 */
package com.dranotia.core;

public class StringElem extends DataElem {
    /** 
     * Change whenever internal structure changes incompatably,
     * invalidating any serialized data!
     */
    static final long serialVersionUID = 1342802280353763594L;
    
    private final String _value;

    public StringElem(String value) {
	if (null == value) {
	    throw new IllegalArgumentException("Could not create StringElem object with \"null\" parameter.");
	}
	_value = value;
    }

    /**
     * With no children the value is empty. Otherwise the first child, taken as a String, is
     * encoded to ISO8859-1 bytes and passed to convertCp850ToUnicode, and any exception there
     * falls back to the first child's MarkupComponent value.
     */
    public StringElem(MarkupNode node) {
	// convert from cp850 if possible, falling back to the plain
	//  component value if that fails

	String value;
	// if there are no children, use the default String representation
	if (node.getChildren().size() == 0) {
	    value = "";
	} else {
	    try {
		value = convertCp850ToUnicode(
               ((String)(node.getChildren().get(0))).getBytes("ISO8859-1"));
	    } catch (Exception e) {
		value = ((MarkupComponent) 
                    (node.getChildren().get(0))).getValue();
	    }
	}
	_value = value;
    }
    
    public Number numberValue() throws ValueConversionException {
	try {
	    // Prefixes are tried in order: "0x1F" and "#ff" parse as hex 31 and 255, "017" parses as
	    // octal 15, and other text parses as an Integer. A failure, such as "08" or "3000000000",
	    // drops through to the Double parse below.
	    if (_value.startsWith("0x")) {
		return Long.valueOf(_value.substring(2), 16);
	    } else if (_value.startsWith("#")) {
		return Long.valueOf(_value.substring(1), 16);
	    } else if (_value.startsWith("0") && _value.length() > 1) {
		return Long.valueOf(_value.substring(1), 8);
	    } else {
		return Integer.valueOf(_value);
	    }
	} catch (NumberFormatException e) { /* ok; try some other stuff */ }

	try {
	    return Double.valueOf(_value);
	} catch (NumberFormatException e) { /* ok; try some other stuff */ }

	String lvalue = _value.toLowerCase();
	if (lvalue.equals("true") || 
		lvalue.equals("y") ||
		lvalue.equals("yes")) {
	    return new Double(1.0);
	} else if (lvalue.equals("false") || 
		lvalue.equals("n") ||
		lvalue.equals("no")) {
	    return new Double(0.0);
	} else {
	    throw new ValueConversionException(
				"Cannot convert to an Number: " + _value);
	}
    }

    public String stringValue() {
	return _value;
    }

    public int intValue() throws ValueConversionException {
        return numberValue().intValue();
    }

    public Object objectValue() {
        return _value;
    }

    public boolean booleanValue() {
	String lvalue = _value.toLowerCase();
	return lvalue.equals("true") || 
		lvalue.equals("y") ||
		lvalue.equals("yes");
    }

    public byte[] binaryValue() {
	return _value.getBytes();
    }

    public void accept(ElementVisitor visitor) {
	visitor.visit(this);
    }

    public boolean equals(Object obj) {
	if (obj instanceof StringElem) {
	    return _value.equals(((StringElem) obj)._value);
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

    public String getRepresentation() {
        return "\"" + stringValue() + "\"";
    }
}
