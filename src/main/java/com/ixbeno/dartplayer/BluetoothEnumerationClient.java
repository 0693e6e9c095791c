/*
 * Callbacks for found Bluetooth addresses, address info and enumeration end.
 */
package com.ixbeno.dartplayer;

interface BluetoothEnumerationClient
{
    void addBtAddress(String address);
    void infoBtAddress(String address);
    void endBtEnumeration(boolean gotResults);
}
