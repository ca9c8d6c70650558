/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: one packet as received.
 */
package com.dranotia.lst.transport;

public class PacketData
{
    private final byte[] _data;

    public PacketData(byte[] data)
    {
        _data = data;
    }

    public byte[] getData()
    {
        return _data;
    }
}
