/*
 * Looks for a drive root holding a specific executable and, when one is found, derives a
 * 16-character hexadecimal identifier from the Windows registry listing of USB storage devices.
 * findMountedDevices walks File.listRoots and calls getCurrentUSBStores, which runs a reg query
 * whose output a StreamReader thread collects. The text is trimmed to its leading hex run and
 * zero-padded. The returned list holds at most one USBDevice, built from the last matching root.
 */
package com.pelvabex.ksenia.loquendo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class WinUSBHelper
{

    public static List<USBDevice> findMountedDevices()
    {
        // Both letter cases are accepted, so the identifier keeps whatever case the registry
        // output uses.
        String hexa = "ABCDEF0123456789abcdef";
        String hexa64 = null;
        String root = null;
        File roots[] = File.listRoots();
        List<USBDevice> devices = new ArrayList<USBDevice>();
        
        for (int i = 0; i < roots.length; i++)
        {
            File lic = new File(roots[i].getPath() + File.separator + "loquendo_server_win.exe");
            File script = new File(roots[i].getPath() + File.separator + "server.bat");
            File Wroot = new File(roots[i].getPath());
            if (lic.exists())
            {
                String result = getCurrentUSBStores();
                String appoggio = "";
                StringBuilder appoggioBuilder = new StringBuilder(result);
                // the device id starts 32 characters after the registry value type
                appoggio = appoggioBuilder.substring(appoggioBuilder.indexOf("REG_SZ")+32,appoggioBuilder.length());
                hexa64 = "";
                // keep only the leading hexadecimal characters
                while(hexa.contains(appoggio.substring(0, 1)))
                {
                    hexa64=hexa64+appoggio.substring(0, 1);
                    appoggio=appoggio.substring(1,appoggio.length());
                }
                appoggio=hexa64;
                hexa64="";
                // left-pad with zeros to 16 characters
                while (appoggio.length()<16)
                {
                    appoggio = "0" +  appoggio;
                }
                // Padding only lengthens the value, so a run such as "12AB" becomes
                // "00000000000012AB", while a 20-character run is cut to its first 16 characters.
                hexa64 = appoggio.substring(0,16);
                System.out.println(hexa64);
                root = roots[i].getAbsolutePath();
            }                                            
        }
        // hexa64 stays null unless some root held the executable, so when no root matches the list
        // comes back empty.
        if(hexa64!= null)
        {
            USBDevice device = new USBDevice(hexa64);
            devices.add(device);
        }
        return devices;
    }
    
    private static String getCurrentUSBStores()
    {
        try
        {
            Process p = Runtime.getRuntime().exec("reg query \"HKLM\\SYSTEM\\CurrentControlSet\\Services\\USBSTOR\\Enum");
            // Reading stdout on its own thread while waitFor blocks keeps the child from stalling
            // on a full pipe, and join ensures all output is captured before getResult.
            StreamReader reader = new StreamReader(p.getInputStream());
            reader.start();
            p.waitFor();
            reader.join();
            String result = reader.getResult();
            return result;
        } catch (Exception e)
        {
        }
        // Any exception while running or reading the command ends here and yields null.
        return null;
    }

    static class StreamReader extends Thread
    {
        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is)
        {
            this.is = is;
            sw = new StringWriter();
        }

        public void run()
        {
            try
            {
                int c;
                while ((c = is.read()) != -1)
                {
                    // read returns single bytes, and each one is written as one char.
                    sw.write(c);
                }
            } catch (IOException e)
            {
            }
        }

        String getResult()
        {
            return sw.toString();
        }
    }
}
