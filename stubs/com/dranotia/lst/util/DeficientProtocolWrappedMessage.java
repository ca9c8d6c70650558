/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: a message wrapped with its
 * request id, sent as a 2-byte big-endian id followed by the data.
 */
package com.dranotia.lst.util;

public class DeficientProtocolWrappedMessage
{
    private short _requestId;
    private byte[] _data = new byte[0];

    public void setRequestId(short requestId)
    {
        _requestId = requestId;
    }

    public short getRequestId()
    {
        return _requestId;
    }

    public void setData(byte[] data)
    {
        _data = data;
    }

    public byte[] getData()
    {
        return _data;
    }

    public byte[] getSendData()
    {
        byte[] send = new byte[_data.length + 2];
        send[0] = (byte) (_requestId >> 8);
        send[1] = (byte) _requestId;
        System.arraycopy(_data, 0, send, 2, _data.length);
        return send;
    }

    public void setReceiveData(byte[] received)
    {
        _requestId = (short) (((received[0] & 0xff) << 8) | (received[1] & 0xff));
        _data = new byte[received.length - 2];
        System.arraycopy(received, 2, _data, 0, _data.length);
    }
}
