package com.dranotia.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.knopflerfish.util.Base64;

/** Encapsulates a binary raw data.
 *
 */
public class BinaryElem extends DataElem
{
    
    static final long serialVersionUID = 1342802280353763595L;


    /**
     * Final; set exactly once by whichever constructor runs.
     */
    private final byte[] _value;

    
    /** Creates a BinaryElem using a raw byte[] value.
     *
     */
    
    public BinaryElem( byte[] value )
    {
     this(value, false);   
    }
    
    /**
     * Creates a BinaryElem using a BASE64 encoded string value.
     */
    public BinaryElem( String b64value) {
    	this(b64value, true);
    }
    
    /**
     * Creates a BinaryElem using a markup serialized representation
     * @param node
     */
    
    public BinaryElem(MarkupNode node){
    	List children = node.getChildren();
    	// The first child holds the Base64 text.
    	MarkupComponent data = (MarkupComponent)children.get(0);
    	try {
    		_value = Base64.decode(data.getValue());
    	}catch(IOException e){
    		e.printStackTrace();
    		throw new ObjectStoreException("BinaryElem: an IOException occured while initializing the element");
    	}
    }
    
    /**
     * Creates a BinaryElem using a String value that can be either a raw string or a String in possession of the BASE64 encoded bytes
     *  @param value A String in possession of the data which should be stored in the BinaryElem object.
     *  @param encoded true if the String has BASE64 encoded data.
     */
    public BinaryElem( String value, boolean encoded )
    {
    	if (encoded) {
			try {
				_value = Base64.decode(value);
			} catch (IOException e) {
				e.printStackTrace();
				throw new ObjectStoreException("BinaryElem: an IOException occured while initializing the element");
			}
		}else{
			// getBytes() uses the platform default charset, so the stored bytes for non-ASCII text
			// depend on the platform.
			_value = value.getBytes().clone();
		}
    }
    /**
     * Creates a BinaryElem using a raw byte[]  or a byte[] in possession of the BASE64 encoded bytes
     * @param value A byte[] in possession of the data which should be stored in the BinaryElem object.
     * @param encoded true if the byte[] has BASE64 encoded data.
     */
	public BinaryElem(byte[] value, boolean encoded) {
		if(null == value){
			throw new IllegalArgumentException("Could not create BinaryElem object with \"null\" parameter.");
		}
		if(encoded){
			try {
				_value = Base64.decode(value);
			} catch (IOException e) {
				e.printStackTrace();
				throw new ObjectStoreException("BinaryElem: an IOException occured while initializing the element");
			}
		}else{
			// Copied so that later changes to the caller's array do not affect this element.
			_value = value.clone();
		}
	}

    /** Creates a BinaryElem using a streamed, binary value.
     *  For example, the data could be read from a file. The content
     *  of the InputStream will be copied into the BinaryElem.
     *  The stream is closed when reading is done.
     *
     *  @note The BinaryElem value can be read back as a single
     *  array of bytes, so for large data, this may use
     *  much memory.
     *
     *  @param in       A stream with the data which should be stored
     *                  in the BinaryElem object.
     */
    public BinaryElem( InputStream in ) throws IOException
    {
		//added to avoid null pointer exception coming in the below lines
		if(null == in){
			throw new IllegalArgumentException("Could not create BinaryElem object with \"null\" InputStream parameter.");
		}
		ByteArrayOutputStream  out = null;
		try {
		out = new ByteArrayOutputStream(8192);
		int value = 0;
		// Reads one byte at a time until end of stream. The whole content is held in memory.
		while ((value = in.read())!= -1) {
			out.write(value);
		}
		_value = out.toByteArray();
		}finally{
			// Both streams are closed even if reading fails, and errors while closing are ignored.
			try{if(out != null){ out.close(); }}catch(IOException ioe){}
			try{if(in != null){ in.close(); }}catch(IOException ioe){}
		}

	}

    /** Returns the value, as a byte array.
     */
    public byte[] binaryValue()
    {
		// A copy, so the caller cannot change the stored data.
		return _value.clone();
    }

    /** Returns the number of bytes of binary data.
     */
    public int binaryLength()
    {
	return _value.length;
    }

    /** Returns the base64 encoded form of this binary element.
     */
    public String base64Value()
    {
	try
	{
	    return Base64.encode( _value );
	}
	catch( IOException e )
	{
		e.printStackTrace();
		throw new ObjectStoreException("BinaryElem: an IOException occured while initializing the element");
	}
    }

    /** Regard the BinaryElem as a number.
     *  No more than eight binary value bytes can be interpreted as
     *  a number.
     */
    public Number numberValue()
	throws NotSupportedException, ValueConversionException
    {
	// More than 8 bytes cannot fit a long. An 8-byte value whose first byte is 0x80 or higher
	// exceeds Long.MAX_VALUE, so Long.decode throws NumberFormatException. An empty value gives
	// "0x", which also fails to decode.
	if( _value.length > 8 )
	{
	    throw new ValueConversionException("BinaryElem::numberValue()--Value too large for Long");
	}

	// Interpret the string as an hexadecimal representation of
	// and long value.
	return Long.decode( stringValue() );
    }

    /** Returns the value as a string.
     *  No conversion to character values is done. Each byte value is
     *  converted to a two-digit hexadecimal sequence, prefixed by "0x".
     */
    public String stringValue()
	throws NotSupportedException, ValueConversionException
    {
	StringBuffer retval = new StringBuffer(2 + _value.length * 2);

	retval.append("0x");

	for( int i = 0; i < _value.length; i++ )
	{
	    // Masking to 0–255 keeps negative bytes from printing as sign-extended ints. For example,
	    // bytes {0x0A, 0xFF} give "0x0AFF".
	    int intValue = _value[i] & 0xFF;
	    String bytestart = intValue < 16 ? "0" : "";
	    retval.append( (bytestart + Integer.toHexString(intValue)).toUpperCase() );
	}

	return retval.toString();
    }

    /** Returns the value as an integer.
     */
    public int intValue()
	throws NotSupportedException, ValueConversionException
    {
	// The same rule applies for int, with at most 4 bytes. For example, {0x01, 0x00} decodes to
	// 256.
	if( _value.length > 4 )
	{
	    throw new ValueConversionException("BinaryElem::intValue()--Value too large for int");
	}

	// Interpret the string as an hexadecimal representation of
	// and int value.
	return Integer.decode( stringValue() );
    }

    /** Returns the value as an boolean.
     */
    public boolean booleanValue()
	throws NotSupportedException, ValueConversionException
    {
	// True if any byte is non-zero. An empty value is false.
	for( int i = 0; i < _value.length; i++ )
	{
	    if( _value[i] != 0 )
	    {
		return true;
	    }
	}
	return false;
    }

    /** Returns the value as an object.
     */
    public Object objectValue()
	throws NotSupportedException, ValueConversionException
    {
	return stringValue();
    }

    public void accept( ElementVisitor visitor )
    {
	visitor.visit( this );
    }

    public boolean equals( Object obj )
    {
	if( obj instanceof BinaryElem )
	{
	    // Equality and hashing both use the hex string, so they agree with each other.
	    return this.stringValue().equals( ((BinaryElem)obj).stringValue() );
	}
	else
	{
	    return super.equals( obj );
	}
    }

    public int hashCode()
    {
	return this.stringValue().hashCode();
    }

    /** Returns string containing the metadata for this
     *  BinaryElem.
     */
    public String toString()
    {
	return super.toString() + ": length=" + binaryLength();
    }
}
