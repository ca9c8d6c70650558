/*
 * A plain bean pairing a custom scan size's display name with its slot number, held in type; it
 * checks nothing, so any int is accepted.
 */
package com.dranotia.mfp;

/**
 * A custom scan size of a device: the name shown on the device and its slot number (1 to 6),
 * which MFP.convertForCustSize turns into "Custom Scan Size n".
 */
public class CustomSize
{
	private String name;
	private int type;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
