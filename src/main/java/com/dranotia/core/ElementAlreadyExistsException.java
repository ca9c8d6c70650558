/*
 * Signals that an element being added clashes with an existing name or index. Each constructor
 * only builds the message passed to ObjectStoreException.
 */
package com.dranotia.core;

/**
 * Thrown when the supplied index or name of an element to add already exists.
 */
public class ElementAlreadyExistsException extends ObjectStoreException {

  static final long serialVersionUID = -1009642894895808493L;

  public ElementAlreadyExistsException(String name)
  {
    super("Element already exists: "+name);
  }

  public ElementAlreadyExistsException()
  {
    super();
  }

  public ElementAlreadyExistsException(int index)
  {
    super("Element already exists: "+index);
  }
}
