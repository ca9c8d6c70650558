/*
 * Declares one visit overload per element type. Each element's accept calls visitor.visit(this)
 * and so reaches the overload for its own class. EESVisitor implements this to encode elements.
 */
package com.dranotia.core;

/**
 * Interface class representing a visitor carrying out an operation on a 
 * hierarchy of types of Element.
 */
public interface ElementVisitor
{
  public void visit(Element element);

  public void visit(IntegerElem element);

  public void visit(ListElem element);

  public void visit(BinaryElem element);

  public void visit(BooleanElem element);

  public void visit(CompressedBinaryElem element);

  public void visit(DoubleElem element);

  public void visit(MapElem element);

  public void visit(NullElem element);
  
  public void visit(NumberElem element);

  public void visit(StringElem element);
}
