/*
 * Wraps a single double as a DataElem and exposes it as a number, string, int, object or boolean,
 * and passes itself to an ElementVisitor for encoding. It can be built from a primitive, from a
 * non-null Double, or from the text of a MarkupNode's first child.
 */
package com.dranotia.core;

/**
 * DataElem holding an Double.
 */
public class DoubleElem extends DataElem {

  static final long serialVersionUID = -1149466563578522526L;


  private final double _value;

  /** Create a DoubleElem from a scalar double. */
  public DoubleElem(double value) {
    _value = value;
  }

  /** Create a DoubleElem from a Double object. */
  public DoubleElem(Double value) {
    if (null == value)
    {
      throw new IllegalArgumentException("Could not create DoubleElem object with \"null\" parameter.");
    }
    _value = value.doubleValue();
  }

  /** Create a DoubleElem based on its MarkupNode representation. */
  public DoubleElem(MarkupNode node) {
    // The text of the node's first child is parsed with Double.valueOf, so non-numeric text throws
    // NumberFormatException before the null check runs.
    this(Double.valueOf(((MarkupComponent) node.getChildren().get(0)).getValue()));
  }

  public Number numberValue() {
    return new Double(_value);
  }

  public String stringValue() {
    return String.valueOf(_value);
  }

  public int intValue() {
    // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
    return new Double(_value).intValue();
  }

  public Object objectValue() throws NotSupportedException {
    return new Double(_value);
  }

  public boolean booleanValue() throws NotSupportedException {
    // Any non-zero value counts as true, including NaN, because NaN != 0.0 holds.
    return _value != 0.0;
  }

  public void accept(ElementVisitor visitor){
      visitor.visit(this);
  }


  public boolean equals(Object obj) {
    // Uses ==, so NaN never equals itself, and 0.0 equals -0.0.
    if (obj instanceof DoubleElem)
      return _value == ((DoubleElem) obj)._value;
    else
      return super.equals(obj);
  }

  public int hashCode() {
    // Hashes the truncated int, so 1.2 and 1.7 both hash to 1. Values that are equal under equals
    // always share a hash, since 0.0 and -0.0 both give 0.
    return new Double(_value).intValue();
  }

  public String toString() {
    return super.toString() + ": " + _value;
  }

}
