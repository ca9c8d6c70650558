/*
 * Wraps a single int as a DataElem and exposes it as a number, string, int, object or boolean. It
 * passes itself to an ElementVisitor, and EESVisitor encodes it as four big-endian bytes. It can
 * be built from a primitive, from a non-null Integer, or from the text of a MarkupNode's first
 * child.
 */
package com.dranotia.core;

/**
 * DataElem holding an int.
 */
public class IntegerElem extends DataElem {

  static final long serialVersionUID = -1149466563578522526L;
          

  private final int _value;

  /** Create an IntegerElem from a scalar int. */
  public IntegerElem(int value) {
    _value = value;
  }

  /** Create an IntegerElem from an Integer object. */
  public IntegerElem(Integer value) {
    if (null == value)
    {
      throw new IllegalArgumentException("Could not create IntegerElem object with \"null\" parameter.");
    }
    _value = value.intValue();
  }

  /** Create an IntegerElem based on its MarkupNode representation. */
  public IntegerElem(MarkupNode node) {
    // Text that is not an integer, including a decimal such as "2.5", makes Integer.valueOf throw
    // NumberFormatException.
    this(Integer.valueOf(((MarkupComponent) node.getChildren().get(0)).getValue()));
  }



  public Number numberValue() {
    return new Integer(_value);
  }

  public String stringValue() {
    return String.valueOf(_value);
  }

  public int intValue() {
    return _value;
  }

  public Object objectValue() throws NotSupportedException {
    return new Integer(_value);
  }

  public boolean booleanValue() throws NotSupportedException {
    // Any non-zero value counts as true.
    return _value != 0;
  }

  public void accept(ElementVisitor visitor){
      visitor.visit(this);
  }


  public boolean equals(Object obj) {
    if (obj instanceof IntegerElem)
      return _value == ((IntegerElem) obj)._value;
    else
      return super.equals(obj);
  }

  public int hashCode() {
    // The value serves as its own hash, which stays consistent with equals comparing values.
    return _value;
  }

  public String toString() {
    return super.toString() + ": " + _value;
  }

}
