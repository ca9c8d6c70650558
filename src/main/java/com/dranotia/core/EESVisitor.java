/*
 * Encodes an Element tree into EES bytes by double dispatch. Each element's accept calls the
 * matching visit overload, which stores one complete encoded element in _data for getResult to
 * return. Containers encode each child with a fresh EESVisitor and join the results under a
 * nonterminal header, so the nesting matches the way EESParser walks it back. Terminal payloads
 * are wrapped by atTerminal and container payloads by atNonTerminal.
 */
package com.dranotia.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of the ElementVisitor class that handles encoding an object using EES encoding schema.
 * <p>
 *  Once an EESVisitor has visited an object, the EES-encoded byte array can be retrieved using a call to getResult.
 * <pre>
 *   Element element = new Element( ... ) // create an object
 *   EESVisitor visitor = new EESVisitor();
 *   element.accept(visitor);
 *   byte [] data = visitor.getResult();
 * </pre>
 */
public class EESVisitor implements ElementVisitor
{
  /**
   * The temporary EES-encoded byte array that is built up as the visit method is called.
   */
   private byte [] _data = new byte[0];

 /**
  * Constructor that creates an instance of the EESVisitor.
  */
   public EESVisitor()
   {
   }

 /**
  * Generic elements are not encoded.
  */
   public void visit(Element element)
   {}

 /**
  * Handle an IntegerElem as four big-endian bytes.
  */
   public void visit(IntegerElem element)
   {
       byte [] value = new byte[4];
       int intvalue = element.intValue();

       // Big-endian order, matching EESParser.handleInteger. For example, 258 becomes 00 00 01 02.
       value[0] = (byte)((intvalue & 0xff000000) >>> 24);
       value[1] = (byte)((intvalue & 0x00ff0000) >>> 16);
       value[2] = (byte)((intvalue & 0x0000ff00) >>> 8);
       value[3] = (byte)(intvalue & 0x000000ff);

       _data = atTerminal(EESConstants.INTEGER_ELEM_ID, value);
   }

 /**
  * Handle a ListElem.
  */
   public void visit(ListElem element)
   {
       ByteArrayOutputStream temp = new ByteArrayOutputStream();

       ElementIterator iter = element.iterator();
       while (iter.hasNext())
       {
         try
         {

           // A new visitor for each child keeps that child's bytes apart from this visitor's
           // _data.
           EESVisitor childVisitor = new EESVisitor();
           Element child = iter.next();
           child.accept(childVisitor);
           // An IOException from the stream, or any failure while encoding a child, is rethrown as
           // ObjectStoreException.
           temp.write(childVisitor.getResult());
         }
         catch (Exception e)
         {
           throw new ObjectStoreException("EESVisitor : error creating ListElem");
         }
       }
       // Only the low 16 bits of the child count are stored, and the parser reads back exactly
       // that many children.
       _data = atNonTerminal(EESConstants.LIST_ELEM_ID, temp.toByteArray(), element.getNumChildren());
   }

 /**
  * Handle a BinaryElem.
  */
   public void visit(BinaryElem element)
   {

      // The binary payload is copied unchanged after a 6-byte terminal header.
      _data = atTerminal(EESConstants.BINARY_ELEM_ID, element.binaryValue());
   }

 /**
  * Handle a BooleanElem. On is 0x01 and Off is 0x00
  */
   public void visit(BooleanElem element)
   {
       byte[] boolData = new byte[1];
       if (element.booleanValue())
       {
           boolData[0] = (byte)0x01;
       }
       else
       {
           boolData[0] = (byte)0x00;
       }

       _data = atTerminal(EESConstants.BOOLEAN_ELEM_ID, boolData);
   }

 /**
  * Handle a CompressedBinaryElem, followed by a string element holding its uncompressed size.
  */
   public void visit(CompressedBinaryElem element)
   {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Writes the compressed payload as a terminal element, then a string element with the
        // uncompressed length as ASCII digits. For example, 2048 becomes the four bytes "2048".
        // EESParser.getElementRange reads the pair as a single element.
        byte [] elemData = atTerminal(EESConstants.COMPRESSEDBINARY_ELEM_ID, element.compressedBinaryValue());
        try
        {
          byte [] elemSize = atTerminal(EESConstants.STRING_ELEM_ID,
                          String.valueOf(element.binaryLength()).getBytes("ASCII")); 
          stream.write(elemData);
          stream.write(elemSize);

          _data = stream.toByteArray();
          return;
        }
        catch (Exception e)
        {
           throw new ObjectStoreException("EESVisitor : error creating CompressedBinaryElem");
        }
   }

 /**
  * Handle a DoubleElem.
  */
   public void visit(DoubleElem element)
   {
      try {
         // A double travels as its String.valueOf text in ASCII, for example 2.5 as "2.5", which
         // handleDouble parses back.
         _data = atTerminal(EESConstants.DOUBLE_ELEM_ID, element.stringValue().getBytes("ASCII"));
         return;
      }
      catch (UnsupportedEncodingException e)
      {
           throw new ObjectStoreException("EESVisitor : error creating DoubleElem");
      }
   }

 /**
  * Handle a MapElem.
  */
   public void visit(MapElem element)
   {
       ByteArrayOutputStream temp = new ByteArrayOutputStream();
       byte [] nameData;

       ElementIterator iter = element.iterator();
       while (iter.hasNext())
       {
         try
         {
           // Each entry is written as a name string element and then its value element, the order
           // in which handleMap reads them.
           nameData = iter.nextName().getBytes("UTF-8");
           temp.write(atTerminal(EESConstants.STRING_ELEM_ID, nameData));

           EESVisitor childVisitor = new EESVisitor();
           Element child = iter.next();
           child.accept(childVisitor);
           temp.write(childVisitor.getResult());
         }
         catch (Exception e)
         {
           throw new ObjectStoreException("EESVisitor : error creating MapElem");
         }
       }
       // The count is doubled to include the name elements, and handleMap halves it again.
       _data = atNonTerminal(EESConstants.MAP_ELEM_ID, temp.toByteArray(), element.getNumChildren() * 2);
   }

 /**
  * Handle a NullElem.
  */
   public void visit(NullElem element)
   {
      byte [] data = new byte[0];
      // An empty payload gives a 6-byte element whose size field is 0.
      _data = atTerminal(EESConstants.NULL_ELEM_ID, data);
   }

 /**
  * NumberElems are not encoded.
  */
   public void visit(NumberElem element)
   {
   }

 /**
  * Handle a StringElem.
  */
  public void visit(StringElem element)
  {
       try
       {
          // Strings are written as UTF-8, which handleString decodes.
          _data = atTerminal(EESConstants.STRING_ELEM_ID, element.stringValue().getBytes("UTF-8"));
       }
       catch (UnsupportedEncodingException e)
       {
           throw new ObjectStoreException("EESVisitor : error creating StringElem");
       }
  }


 /**
  * Build the element header for a non-terminal element.
  * <pre>
  * byte 0      element ID
  * byte 1      element type
  * bytes 2-3   number of children
  * bytes 4-7   total size of data
  * </pre>
  */
  private byte[] atNonTerminal(byte elementId, byte[] value, int numChildren)
  {
    // The total is 8 header bytes plus the payload. For example, a list holding one 6-byte null
    // element is 14 bytes.
    byte[] retval = new byte[EESConstants.NONTERMINAL_SIZE + value.length + 2];

    retval[0] = elementId;
    retval[1] = EESConstants.DATATYPE_NONTERMINAL;
    retval[2] = (byte)((numChildren & 0xff00) >>> 8);
    retval[3] = (byte)(numChildren & 0x00ff);
    retval[4] = (byte)((value.length & 0xff000000) >>> 24);
    retval[5] = (byte)((value.length & 0x00ff0000) >>> 16);
    retval[6] = (byte)((value.length & 0x0000ff00) >>> 8);
    retval[7] = (byte)(value.length & 0x000000ff);

    // The payload starts at offset 8, right after the four size bytes.
    System.arraycopy(value, 0, retval, 8, value.length);
    return retval;
  }

  /**
   * Builds the header for a terminal element.
   * <pre>
   * byte 0      element ID
   * byte 1      element type
   * bytes 2-5   total size of data
   * </pre>
   */
  private byte[] atTerminal(byte elementId, byte[] value)
  {
    // The total is 6 header bytes plus the payload. For example, a boolean element is 7 bytes.
    byte[] retval = new byte[EESConstants.TERMINAL_SIZE + value.length + 2];

    retval[0] = elementId;
    retval[1] = EESConstants.DATATYPE_TERMINAL;
    retval[2] = (byte)((value.length & 0xff000000) >>> 24);
    retval[3] = (byte)((value.length & 0x00ff0000) >>> 16);
    retval[4] = (byte)((value.length & 0x0000ff00) >>> 8);
    retval[5] = (byte)(value.length & 0x000000ff);

    System.arraycopy(value, 0, retval, 6, value.length);
    return retval;
  }

  /**
   * Return the byte array of the EES-encoded version of the object visited using this instance of the EESVisitor
   */
  public byte[] getResult()
  {
     // Returns the internal array itself. It is empty before any visit, and also after visiting a
     // generic Element or a NumberElem.
     return _data;
  }
}
