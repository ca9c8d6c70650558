/*
 * Declares integer family IDs for printer models; values 9 to 12, 14 to 16 and 18 are unassigned
 * here.
 */
package com.dranotia.mfp;

public interface DeviceConstants
{
  // Printer Family IDs
  int FAMILY_ID_OPTRA_IMAGE = 0;
  int FAMILY_ID_MACON = 1;
  int FAMILY_ID_GOLDEN_NUGGET = 2;
  int FAMILY_ID_MONTECARLO = 3;
  int FAMILY_ID_SHAFT = 4;
  int FAMILY_ID_MB = 5;
  int FAMILY_ID_ELWAY = 6;
  int FAMILY_ID_MANNING = 7;
  int FAMILY_ID_HYDRA = 8;

  // Printers II
  int FAMILY_ID_HICKORY_VIKING = 13;

  int FAMILY_ID_WC_SPARROW = 17;
  int FAMILY_ID_WC = 19;
}
