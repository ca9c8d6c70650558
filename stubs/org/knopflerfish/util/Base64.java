/*
 * Stand-in for org.knopflerfish.util.Base64, which no package registry serves. Only the members
 * the project calls (BinaryElem, CompressedBinaryElem, SerializationVisitor); the work is handed on
 * to java.util.Base64.
 */
package org.knopflerfish.util;

import java.io.IOException;

public class Base64
{
    public static String encode(byte[] data) throws IOException
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Characters outside the Base64 alphabet, such as line breaks, are skipped; bad padding throws.
     */
    public static byte[] decode(String data) throws IOException
    {
        try
        {
            return java.util.Base64.getMimeDecoder().decode(data);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public static byte[] decode(byte[] data) throws IOException
    {
        return decode(new String(data, "ISO-8859-1"));
    }
}
