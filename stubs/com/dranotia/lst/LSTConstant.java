/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: the constants
 * SecureServerConnection names.
 */
package com.dranotia.lst;

public interface LSTConstant
{
    int OBJECTSTORE_APP_ID = 1;

    String ADMIN_NAME = "admin";
}
