/*
 * Holds one NPA family ID constant, separate from DeviceConstants.
 */
package com.dranotia.mfp;

public interface DeviceNpaIdConstant
{
  int NPA_FAMILY_ID_BRADSHAW = 89;
}
