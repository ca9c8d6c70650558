/*
 * Holds the byte and int constants that EESVisitor writes and EESParser reads. Byte 0 of every
 * encoded element is an element ID, and byte 1 is DATATYPE_TERMINAL or DATATYPE_NONTERMINAL.
 * TERMINAL_SIZE and NONTERMINAL_SIZE plus two give header lengths of 6 and 8 bytes. The magic
 * numbers, offsets and document types describe the surrounding message, and neither the parser nor
 * the visitor reads them.
 */
package com.dranotia.core;

/**
 * Contains constants used for encoding/decoding EES messages.
 */

public class EESConstants
{

  //#  Magic Number 35

  public static final byte MAGIC_NUMBER1 = '#';

  //#  Magic Number 36
  public static final byte MAGIC_NUMBER2 = '$';

  //#  Encoding type
  public static final byte ENCODING_TYPE = 1;

  //#   Encoding Version (01)
  public static final byte ENCODING_VERSION = 1;


//# Initial document size for encoding
  public static final int ENCODING_DEFAULT_DOC_SIZE = 0x41D0;

  //# Message RequestID starts at index 4 inside any valid EES message.
  public static final int EES_REQUESTID_OFFSET   =	4;

  //# The starting Object id position in EES encoding
  public static final int EES_MSG_START	=	9;


  /**
   * Document and request type codes. Each of 0x00 to 0x0b is distinct, so one byte identifies the
   * kind.
   */
  public static final byte	EES_DOCTYPE_REQUEST_DOC = (byte) 0x00;
  public static final byte	EES_DOCTYPE_RESPONSE_DOC = (byte) 0x01;
  public static final byte	EES_DOCTYPE_EXCEPTION_DOC = (byte) 0x02;
  public static final byte EES_DOCTYPE_EVENT_DOC = (byte) 0x03;

  public static final byte EES_DOCTYPE_CALLMETHOD_REQUEST = (byte) 0x04;
  public static final byte EES_DOCTYPE_CALLVOIDMETHOD_REQUEST = (byte) 0x05;
  public static final byte EES_DOCTYPE_GETATTRIBUTE_REQUEST = (byte) 0x06;
  public static final byte EES_DOCTYPE_CALLRULE_REQUEST = (byte) 0x07;
  public static final byte EES_DOCTYPE_SETATTRIBUTE_REQUEST = (byte) 0x08;
  public static final byte EES_DOCTYPE_ADDOBSERVER_REQUEST = (byte) 0x09;
  public static final byte EES_DOCTYPE_REMOVEOBSERVER_REQUEST = (byte) 0x0a;
  public static final byte EES_DOCTYPE_INSTANTIATE_REQUEST = (byte) 0x0b;


  /**
   * The visitor and parser add 2 to these. A nonterminal header is then 8 bytes: ID, type,
   * two-byte child count and four-byte size. A terminal header is 6 bytes: ID, type and four-byte
   * size.
   */
  public static final int NONTERMINAL_SIZE = 6;
  public static final int TERMINAL_SIZE = 4;
  public static final byte DATATYPE_NONTERMINAL = (byte) 0;
  public static final byte DATATYPE_TERMINAL = (byte) 1;

  /**
   * EESParser.parse switches on these IDs. OBJSTORE_EXCEPTION_ID decodes the same way as a string.
   * An ID that parse does not handle, such as COMPOSITE_ELEM_ID, decodes to null.
   */
  public static final byte	LIST_ELEM_ID	= (byte) 0x00;
  public static final byte	MAP_ELEM_ID	= (byte) 0x01;
  public static final byte	INTEGER_ELEM_ID   =	(byte) 0x0a;
  public static final byte	BOOLEAN_ELEM_ID	= (byte) 0x0b;
  public static final byte	DOUBLE_ELEM_ID	= (byte) 0x0c;
  public static final byte	STRING_ELEM_ID   = (byte) 0x0d;
  public static final byte	NULL_ELEM_ID	   =	(byte) 0x0e;
  public static final byte	COMPOSITE_ELEM_ID  =	(byte) 0x0f;
  public static final byte	BINARY_ELEM_ID	=   (byte) 0x10;
  public static final byte  COMPRESSEDBINARY_ELEM_ID  =  (byte) 0x11;
  public static final byte OBJSTORE_EXCEPTION_ID   =  (byte) 0x1E;


}
