package com.dranotia.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.knopflerfish.util.Base64;

/** Encapsulates a binary raw data and implements compression using the
 *  java.util.zip.Deflater class.
 *
 */
public class CompressedBinaryElem extends DataElem
{
    /**
     * The data is held uncompressed. Compression happens only when compressedBinaryValue() is
     * called.
     */
    static final long serialVersionUID = 1342802280353763596L;

    /**
     * Once this is true, write() silently drops data. Only the no-argument constructor leaves it
     * false; every other constructor and every read sets it.
     */
    private boolean _locked;

    /** writes the uncompressed value */
    private ByteArrayOutputStream _bos;

    /** Creates an empty CompressedBinaryElem that accepts writes
     * until it is closed.
     *
     */

    public CompressedBinaryElem()
    {
	super();
	_bos = new ByteArrayOutputStream();
	_locked = false;
    }
    public CompressedBinaryElem( byte[] uncompressedData )
	throws ObjectStoreException
    {
	super();
	_locked = true;
	_bos = new ByteArrayOutputStream();
	if(null==uncompressedData){
		throw new IllegalArgumentException("Could not create CompressedBinaryElem object with \"null\" parameter.");
	}
	try
	{
	    _bos.write( uncompressedData );
	}
	catch( IOException e )
	{
		e.printStackTrace();
		throw new ObjectStoreException("Couldnt create CompressedBinaryElem");
	}
    }

	/** Creates a CompressedBinaryElem using a streamed, binary value.
	 *  For example, the data could be read from a file. The content
	 *  of the InputStream will be copied into the CompressedBinaryElem used as BinaryElem.
	 *  The stream is closed when reading is done.
	 *
	 *  @param in       A stream with the data which should be stored
	 *                  in the CompressedBinaryElem object.
	 */
	public CompressedBinaryElem( InputStream in ) throws IOException
	{
	    super();
	    //added to avoid null pointer exception coming in the below lines
	    if(null == in){
			throw new IllegalArgumentException("Could not create CompressedBinaryElem object with \"null\" InputStream parameter.");
		}
	    _locked = true;
	    try
	    {
			_bos = new ByteArrayOutputStream(8192);
			int value = 0;
			while ((value = in.read())!= -1) {
				_bos.write(value);
			}
	    }
	    finally
	    {
			try{if(in != null){ in.close(); }}catch(IOException ioe){}
	    }

	}	

    public CompressedBinaryElem( MarkupNode node )
	throws ObjectStoreException
    {
	super();
	_locked = true;
	_bos = new ByteArrayOutputStream();
	// Attribute 1 holds the uncompressed size. A size of 0 means the data child is never read.
	String sizeString = (String)node.getAtts().get( 1 );
	int uncompressedSize = Integer.parseInt( sizeString );
	if( uncompressedSize == 0 )
	{
	    // Empty element from empty array. Nothing to do.
	    return;
	}

	String data = ((MarkupComponent)node.getChildren().get( 0 )).getValue();
	try
	{
	    byte[] compressedData = Base64.decode( data );
	    byte[] uncompressedValue;
	    try
	    {
		uncompressedValue = inflate( compressedData, uncompressedSize );
	    }
	    catch(DataFormatException e){
	    	e.printStackTrace();
	    	throw new ObjectStoreException("CompressedBinaryElem: couldnt reconstruct element");
	    }
	    _bos.write( uncompressedValue );
	}
	catch(IOException e){
		e.printStackTrace();
		throw new ObjectStoreException("CompressedBinaryElem: an IOException occured while initializing the element");
	}
    }
    /*
     * creates a CompressedBinaryElem using compressed data and uncompressed data size
     */
    public CompressedBinaryElem( byte[] compressedData , int uncompressedSize )
	throws ObjectStoreException
    {
	super();
	_locked = true;
	_bos = new ByteArrayOutputStream();
	// Returns before the null check, so null compressed data is accepted when the size is 0.
	if( uncompressedSize == 0 )
	{
	    // Empty element from empty array. Nothing to do.
	    return;
	}
	if(null==compressedData){
		throw new IllegalArgumentException("Could not create CompressedBinaryElem object with \"null \" parameter.");
	}
	    byte[] uncompressedValue;
	    try
	    {
		uncompressedValue = inflate( compressedData, uncompressedSize );
	    }
	    catch(DataFormatException e){
	    	e.printStackTrace();
	    	throw new ObjectStoreException("CompressedBinaryElem: couldnt reconstruct element");
	    }
	    try{
	    _bos.write( uncompressedValue );
	    }catch(IOException e){
	    	e.printStackTrace();
	    	throw new ObjectStoreException("CompressedBinaryElem: an IOException occured while initializing the element");
	    }
    }
    /*
     * inflates the compressed data, producing at most uncompressedSize bytes
     */
    private static byte[] inflate( byte[] compressedData, int uncompressedSize )
	throws DataFormatException
    {
	if( uncompressedSize < 0 )
	{
	    throw new ObjectStoreException("CompressedBinaryElem: invalid uncompressed size");
	}
	Inflater inflater = new Inflater();
	try
	{
	    inflater.setInput( compressedData );
	    // Capacity is capped at 8192 so that a large declared size does not preallocate that much
	    // memory.
	    ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( uncompressedSize, 8192 ) );
	    byte[] buffer = new byte[8192];
	    while( out.size() < uncompressedSize && !inflater.finished() )
	    {
		// Never asks for more than the bytes still allowed, so the output never exceeds
		// uncompressedSize even if the stream holds more.
		int n = inflater.inflate( buffer, 0, Math.min( buffer.length, uncompressedSize - out.size() ) );
		// Stops on truncated input or a missing dictionary. The result is then shorter than
		// uncompressedSize, and no exception is thrown.
		if( n == 0 && ( inflater.needsInput() || inflater.needsDictionary() ) )
		{
		    break;
		}
		out.write( buffer, 0, n );
	    }
	    return out.toByteArray();
	}
	finally
	{
	    // Frees the inflater's native memory on every path.
	    inflater.end();
	}
    }
    /** Returns the compressed value, as a byte array.
     */
    public byte[] compressedBinaryValue()
    {
    	// Reading closes the element, so nothing written after the first read is kept.
    	if( !_locked )
	    {
	    	close();
	    }
	    // Empty data gives an empty array, matching the size-0 path of the constructors.
	    if(_bos.size() == 0){
	    	return new byte[0];
	    }
	    Deflater deflater = new Deflater();
	    deflater.setInput( _bos.toByteArray() );
	    deflater.finish();
	    // Leaves room for 10% growth plus 12 bytes. For example, 1000 input bytes get a 1112-byte
	    // buffer.
	    byte[] compressionBuffer = new byte[(int)(_bos.size()*1.1+12)];
	    int compressedDataLength = deflater.deflate( compressionBuffer );
	    // Frees the deflater's native memory.
	    deflater.end();
	    byte[] compressedValue = new byte[compressedDataLength];
	    System.arraycopy( compressionBuffer, 0, compressedValue, 0, compressedDataLength );
	    return compressedValue;
    }
    /**
     * write given data to CompressedBinaryElem
     *
     * @param data data to write
     *
     * @exception	ObjectStoreException	Thrown if an Exception occur
     */
    
    public void write(byte[] data)
    	throws ObjectStoreException
    {
    	if( !_locked )
    	{
	    	try
	    	{
	    		_bos.write(data);
	    	}
	    	catch(IOException e){
	    		e.printStackTrace();
	    		throw new ObjectStoreException("CompressedBinaryElem: an IOException occured while writing to the element");
	    	}
    	}
    }
    /**
     * closes compressed binary element
     * no more write will be allowed after call of close
     */
    public void close(){
    	_locked = true;
    }
    /** Returns the value, as a byte array.
     */
    public byte[] binaryValue()
    {
    	if( !_locked )
	    {
	    	close();
	    }
		return _bos.toByteArray();
    }

    /** Returns the number of bytes of binary data.
     */
    public int binaryLength()
    {
    	if( !_locked )
	    {
	    	close();
	    }
		return _bos.size();
    }

    /** Not supported; always throws NotSupportedException.
     */
    public Number numberValue()
	throws NotSupportedException
    {
	throw new NotSupportedException( "Cannot convert CompressedBinary value to a Number." );
    }

    /** Not supported; always throws NotSupportedException.
     */
    public String stringValue()
	throws NotSupportedException
    {
	throw new NotSupportedException( "Cannot convert CompressedBinary value to a String" );
    }

    /** Returns the value as an integer.
     */
    public int intValue()
	throws NotSupportedException
    {
	throw new NotSupportedException();
    }

    /** Returns the value as a Object.
     */
    public Object objectValue()
	throws NotSupportedException
    {
		// The bytes are decoded with the platform default charset.
		return new String(binaryValue());
    }

    /** Returns the value as a boolean.
     */
    public boolean booleanValue()
	throws NotSupportedException
    {
	throw new NotSupportedException( "Cannot convert CompressedBinary value to Boolean" );
    }

    public void accept( ElementVisitor visitor )
    {
	visitor.visit( this );
    }

    public boolean equals( Object obj )
    {
	if( obj instanceof CompressedBinaryElem )
	{
	    // Compares the uncompressed bytes, the same form that hashCode uses.
	    return Arrays.equals( binaryValue(), ((CompressedBinaryElem)obj).binaryValue() );
	}
	else
	{
	    // No other element has this value; DataElem's comparison would need stringValue.
	    return false;
	}
    }

    public int hashCode()
    {
	return Arrays.hashCode( binaryValue() );
    }

    /** Returns string containing the metadata for this
     *  CompressedBinaryElem.
     */
    public String toString()
    {
	return super.toString() + ": length=" + binaryLength();
    }
    public String getRepresentation()
    {
	return "\"" + objectValue() + "\"";
    }
}
