/*
 * Decodes an EES byte array back into an Element tree. parse reads the element ID at the start
 * position and dispatches to a handler. The list and map handlers step over each encoded child
 * with getElementRange and call parse on it recursively. Byte 1 decides the header layout:
 * terminals have a 6-byte header with the size at offset 2, and nonterminals an 8-byte header with
 * a child count at offset 2 and the size at offset 4. The encoding version changes only how
 * nonterminal sizes are read, and newParser caches one shared parser per version.
 */
package com.dranotia.core;

import java.io.UnsupportedEncodingException;

/**
 *  This class recursive parses an EES byte array and returns an Element object.
 *  <p>
 *  The parser assumes that the EES message has already been parsed such that the byte array passed in is only the header
 *  and the body of that message.  The EES parser again recursively parses the byte array of any nonterminal elements.
 *  <p>
 *  To use:
 *  <ol>
 *  <li> Create a parser: EESParser parser = new EESParser();
 *  <li> parse an element: Element element = parser.parse(byte[] elementData);
 *  </ol>
 */
public class EESParser

{
 /**
  * The current maximum version of the EES encoding that has been defined.
  */
  private static final int MAX_ENCODING_VERSION = 2;

 /**
  *  The current encoding version of this instance of the parser.
  */
  int _encodingVersion;

  /**
   * Internal instances of the EESParser
   */
  private static EESParser [] _parsers = new EESParser[MAX_ENCODING_VERSION];
 /**
  * Start position and length of a section of a byte array.
  */
  private static class ArrayRange
  {
    /**
     * An absolute index into the whole buffer, not one relative to the enclosing element.
     */
    public int start;
    /**
     * For getElementRange this count includes the header; for getDataRange it is the payload
     * alone.
     */
    public int length;
    public ArrayRange(int newstart, int newlength)
    {
       start = newstart;
       length = newlength;
    }
  }

 /**
  * Return the shared EESParser for a particular encoding version,
  * creating it on first use.
  */
  public static synchronized EESParser newParser(int encodingVersion)
    throws ObjectStoreException
  {
    try
    {
      // Versions count from 1, so version 1 uses slot 0 and version 2 uses slot 1. A version of 0,
      // a negative one, or one above MAX_ENCODING_VERSION falls outside the array and is reported
      // as ObjectStoreException.
      if (_parsers[encodingVersion - 1] == null)
      {
         _parsers[encodingVersion - 1] = new EESParser(encodingVersion);
      }
      return _parsers[encodingVersion - 1];
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new ObjectStoreException("EES Encoding version not supported: "
                                     +encodingVersion);
    }
  }

 /**
  * Constructor that creates an EESParser using latest version of the code.
  */
   public EESParser()
   {
     // Defaults to version 2, so nonterminal sizes are read without the version-1 adjustment.
     this(MAX_ENCODING_VERSION);
   }

  /**
   * Constructor that sets the encoding version.
   */
   public EESParser(int encodingVersion)
   {
       _encodingVersion = encodingVersion;
   }

  /**
   *  Parses the byte array starting at zero and returns the Element.
   */
    public Element parse(byte[] data)
    {
        return parse(data, 0);
    }

  /**
   *  Parses the byte array starting at startPosition and returns the Element.
   */
    public Element parse(byte[] data, int startPosition)
    {
       Element retval = null;

       // Byte 0 of each element is its ID. An ID with no case here returns null rather than
       // throwing.
       switch (data[startPosition])
       {
         case EESConstants.INTEGER_ELEM_ID:
           retval = handleInteger(data, startPosition);
           break;
         case EESConstants.LIST_ELEM_ID:
           retval = handleList(data, startPosition);
           break;
         case EESConstants.BINARY_ELEM_ID:
           retval = handleBinary(data, startPosition);
           break;
         case EESConstants.BOOLEAN_ELEM_ID:
           retval = handleBoolean(data, startPosition);
           break;
         case EESConstants.COMPRESSEDBINARY_ELEM_ID:
           retval = handleCompressedBinary(data, startPosition);
           break;
         case EESConstants.DOUBLE_ELEM_ID:
           retval = handleDouble(data, startPosition);
           break;
         case EESConstants.MAP_ELEM_ID:
           retval = handleMap(data, startPosition);
           break;
         case EESConstants.NULL_ELEM_ID:
           retval = handleNull(data, startPosition);
           break;
         case EESConstants.STRING_ELEM_ID:
         // Exception payloads use the string layout and come back as StringElem.
         case EESConstants.OBJSTORE_EXCEPTION_ID:
           retval = handleString(data, startPosition);
           break;
         default:
           retval = null;
           break;

       }
       return retval;

    }
   /**
    * Parse an IntegerElem
    */
    private Element handleInteger(byte [] data, int startPosition)
    {
        // Reads the four big-endian bytes after the 6-byte terminal header and ignores the size
        // field. For example, the bytes 00 00 01 02 give 258.
        int newInt = ((data[startPosition+6] & 0xff) << 24)
                     | ((data[startPosition+7] & 0xff) << 16)
                     | ((data[startPosition+8] & 0xff) << 8)
                     |   (data[startPosition+9] & 0xff);
        return new IntegerElem(newInt);
    }

  /**
   *   Parse a list by parsing all of its children recursively.
   */
    private Element handleList(byte[] data, int startPosition)
    {
        ListElem retval = new ListElem();

        // The child count comes from header bytes 2 and 3, and the first child starts right after
        // the 8-byte header.
        int numChildren = parseNumChildren(data, startPosition);
        ArrayRange dataRange = getDataRange(data, startPosition);
        int childStart = dataRange.start;


        for (int i = 0; i < numChildren; i++)
        {
          // For a compressed binary, the range also covers the size element that follows it, so
          // that pair counts as one child and childStart skips both.
          ArrayRange range = getElementRange(data, childStart);
          retval.addChild(i, parse(data, range.start));
          childStart += range.length;
        }

        return retval;
    }
  /**
   *  Parse a binary element.
   */
    private Element handleBinary(byte[] data, int startPosition)
    {
        return new BinaryElem(parseData(data, startPosition));
    }

    /**
     * Parse a boolean element.
     */
    private Element handleBoolean(byte [] data, int startPosition)
    {
        // Any non-zero byte decodes as true, which accepts the 0x00 and 0x01 that EESVisitor
        // writes.
        boolean value = (data[startPosition+6] != (byte)0);
        return new BooleanElem(value);
    }

    /**
     * Parse a compressed binary element, followed by the string element holding its uncompressed size.
     */
    private Element handleCompressedBinary(byte [] data, int startPosition)
    {
       byte [] compData = parseData(data, startPosition);
       // NONTERMINAL_SIZE is 6, the same as the terminal header TERMINAL_SIZE + 2, so this offset
       // lands right after the compressed payload, where the size string element begins.
       Element sizeElem = parse(data, startPosition + compData.length + EESConstants.NONTERMINAL_SIZE);
       // A size string that is not an integer makes Integer.parseInt throw NumberFormatException.
       return new CompressedBinaryElem(compData, Integer.parseInt(sizeElem.stringValue().trim()));
    }

    /**
     * Parse a double element.
     */
    private Element handleDouble(byte [] data, int startPosition)
    {
        ArrayRange compData = getDataRange(data, startPosition);
        try
        {
           // The double is stored as ASCII text, for example the three bytes of "2.5". Any
           // decoding or parse failure is rethrown as ObjectStoreException.
           String representation = new String(data, compData.start, compData.length, "ASCII");
           return new DoubleElem(Double.parseDouble(representation));
        }
        catch (Exception e)
        {
           throw new ObjectStoreException("EESParser : error parsing DoubleElem");
        }
    }

    /**
     * Parse a map element.
     */
    private Element handleMap(byte [] data, int startPosition)
    {
       MapElem retval = new MapElem();

       // The stored count includes the name elements, so a map with 3 entries stores 6 and this
       // loop runs 3 times.
       int numChildren = parseNumChildren(data, startPosition) / 2;
       ArrayRange dataRange = getDataRange(data, startPosition);
       int childStart = dataRange.start;

       ArrayRange range;
       Element name;
       for (int i = 0 ; i < numChildren; i++)
       {
          // Each entry is a name element followed by its value element, and childStart moves past
          // both.
          range = getElementRange(data, childStart);
          childStart += range.length;
          name = parse(data, range.start);
          range = getElementRange(data, childStart);
          // The name is decoded as an element and turned into the key through stringValue.
          retval.addChild(name.stringValue(), parse(data, range.start));
          childStart += range.length;
       }

       return retval;
    }

    /**
     * Parse a null element, just return the NullElem instance.
     */
    private Element handleNull(byte [] data, int startPosition)
    {
        // Returns the shared NullElem instance without reading the element's size field.
        return NullElem.getInstance();
    }

    /**
     * Parse a string element.
     */
    private Element handleString(byte [] data, int startPosition)
    {
       try
       {
           ArrayRange dataRange = getDataRange(data, startPosition);
           // Decodes the payload as UTF-8 over the range that getDataRange has already
           // bounds-checked.
           String parsedString = new String(data, dataRange.start, dataRange.length, "UTF-8");
           return new StringElem(parsedString);
       }
       catch (UnsupportedEncodingException e)
       {
           throw new ObjectStoreException("EESParser : error parsing StringElem");
       }
    }

  /**
   * Parses the size of the element starting at position start.
   */
    private int parseSize(byte[] data, int startPosition)
    {
       // A terminal's size sits at offset 2. A nonterminal's sits at offset 4, after its two-byte
       // child count.
       int sizePosition = startPosition
          +((data[startPosition+1] == EESConstants.DATATYPE_TERMINAL) ? 2 : 4);
        // version 1 nonterminal sizes are two bytes larger than the data
        int version1Extra = 
            ((data[startPosition+1] == EESConstants.DATATYPE_NONTERMINAL) && (_encodingVersion == 1)) ? 2 : 0;   
       // Big-endian 32-bit size. For example, a stored 12 on a nonterminal gives 10 under version
       // 1 and 12 under version 2.
       return ((data[sizePosition]&0xff)<<24
             | (data[sizePosition+1]&0xff)<<16
             | (data[sizePosition+2]&0xff)<<8
             | (data[sizePosition+3]&0xff))
             - version1Extra;
    }

  /**
   * Parses the number of children including the name fields of a map element.
   */
   private int parseNumChildren(byte[] data, int startPosition)
   {
      int retval = 0;
      // Terminals carry no child count and report 0.
      if (data[startPosition+1] == EESConstants.DATATYPE_NONTERMINAL){
        retval = (data[startPosition+2]&0xff)<<8 | (data[startPosition+3]&0xff);
      }
      return retval;
   }

  /**
   * Grab the data byte array from the data array starting at position start.
   */
  private byte[] parseData(byte[] element, int startPosition)
  {
     // The header is 6 bytes for a terminal and 8 for a nonterminal, and the payload follows
     // directly after it.
     int headerSize = ((element[startPosition+1] == EESConstants.DATATYPE_TERMINAL)?
                   EESConstants.TERMINAL_SIZE: EESConstants.NONTERMINAL_SIZE) + 2;
     // The payload length is checked against the buffer before the copy, so a bad size throws
     // ObjectStoreException, not ArrayIndexOutOfBoundsException.
     int dataSize = checkedSize(element, startPosition + headerSize, parseSize(element, startPosition));
     byte[] binData = new byte[dataSize];
     System.arraycopy(element, startPosition+headerSize, binData, 0, binData.length);
     return binData;
  }

  /**
   * Return an array range of the data section of the element starting at startPosition.
   */
  private ArrayRange getDataRange(byte[] buffer, int startPosition)
  {
     int headerSize = ((buffer[startPosition+1] == EESConstants.DATATYPE_TERMINAL)? EESConstants.TERMINAL_SIZE : EESConstants.NONTERMINAL_SIZE) + 2;
     // Applies the same bounds check as parseData but returns a range into the buffer instead of a
     // copy.
     int dataSize = checkedSize(buffer, startPosition + headerSize, parseSize(buffer, startPosition));
     return new ArrayRange(startPosition + headerSize, dataSize);
  }

  /**
   * Make sure the data section of dataSize bytes starting at dataStart lies within the buffer.
   */
  private static int checkedSize(byte[] buffer, int dataStart, int dataSize)
  {
     // Rejects negative sizes, which arise when the top size bit is set or a version-1 size is
     // below 2. Also rejects payloads that run past the buffer. Comparing against buffer.length -
     // dataStart avoids the int overflow that dataStart + dataSize could hit.
     if (dataSize < 0 || dataStart < 0 || dataStart > buffer.length
         || dataSize > buffer.length - dataStart)
     {
        throw new ObjectStoreException("EESParser : invalid element size " + dataSize);
     }
     return dataSize;
  }

  /**
   * Return an array range of the full element (including header) starting at startPosition.
   */
  private ArrayRange getElementRange(byte[] buffer, int startPosition)
  {
     int headerSize = ((buffer[startPosition+1] == EESConstants.DATATYPE_TERMINAL)? EESConstants.TERMINAL_SIZE : EESConstants.NONTERMINAL_SIZE) + 2;
     // The full length is the header plus the payload, which the caller adds to move to the next
     // sibling.
     int copySize = headerSize + parseSize(buffer, startPosition);
     // A compressed binary is always followed by its size string element, so its range grows to
     // include it. For example, 100 payload bytes and a 3-digit size give 106 + 9 = 115 bytes.
     if (buffer[startPosition] == EESConstants.COMPRESSEDBINARY_ELEM_ID)
     {
        headerSize = ((buffer[startPosition+copySize+1] == EESConstants.DATATYPE_TERMINAL)? EESConstants.TERMINAL_SIZE : EESConstants.NONTERMINAL_SIZE) + 2;
        copySize += headerSize + parseSize(buffer, startPosition + copySize);
     }  

     return new ArrayRange(startPosition, copySize);
  }

}
