/*
 * Declares the shared iteration contract for the children of ListElem and MapElem. EESVisitor
 * calls hasNext, then nextName, then next, so a map entry's name is read before its value.
 */
package com.dranotia.core;

/**
 * Uniform access to ListElem or MapElem iterator.
 * Can be used to iterate over the children of an Element. If a child name was supplied
 * when added to the container (either ListElem or MapElem) then the name can be retrieved with nextName.
 * If no name was supplied, then the index of the element can be retrieved from nextIndex.
 */
public interface ElementIterator
{
  public boolean hasNext();

  public Element next() throws NoSuchElementException;

  public Element next(ListElem defaultValue) throws NoSuchElementException;

  public String nextName() throws NoSuchElementException;

  public int nextIndex() throws NoSuchElementException;
}
