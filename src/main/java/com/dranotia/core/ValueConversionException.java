package com.dranotia.core;

/**
 * Unchecked, like its parent; thrown when a value cannot be converted.
 */
public class ValueConversionException extends ObjectStoreException {
  /** 
   * Change whenever internal structure changes incompatably,
   * invalidating any serialized data!
   */
  static final long serialVersionUID = -5097831644291077277L;

  public ValueConversionException(String s) {
    super(s);
  }

  public ValueConversionException() {
      super();
  }
}
