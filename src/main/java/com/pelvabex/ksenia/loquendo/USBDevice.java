/*
 * Holds a mounted USB device's serial number and accepts it only when it starts with one of two
 * fixed prefixes.
 */
package com.pelvabex.ksenia.loquendo;

public class USBDevice {

    private String serialNumber;
    
    USBDevice(String serialNumber){
        this.serialNumber=serialNumber;
    }
            
    public Boolean validateSerial(){
        return serialNumber.startsWith("415150000BB") || serialNumber.startsWith("0415150000BB");
    }
   
}
