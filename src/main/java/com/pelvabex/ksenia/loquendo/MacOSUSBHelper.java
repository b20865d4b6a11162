/*
 * Lists the serials of attached USB devices that carry a volume holding loquendo_server_win.exe at
 * its root, found by reading the text report of the system_profiler SPUSBDataType command line by
 * line. A serial is remembered until the next one, and each mount point after it is checked
 * against that serial.
 */
package com.pelvabex.ksenia.loquendo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MacOSUSBHelper
{

    /**
     * Returns an empty list when nothing matches; a device with two matching volumes is added
     * twice. If the command cannot be started, exec throws and the method fails.
     */
    public static List<USBDevice> findMountedDevicesOsX() throws Exception
    {
        List<USBDevice> devices = new ArrayList<USBDevice>();
        String serial = null;
        Process profiler = Runtime.getRuntime().exec("system_profiler SPUSBDataType");
        BufferedReader br = new BufferedReader(new InputStreamReader(profiler.getInputStream()));
        try
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // The report indents nested entries, so lines are trimmed before the prefix tests.
                line = line.trim();
                // the serial of the device being listed; its volumes follow it
                if (line.startsWith("Serial Number:"))
                {
                    serial = line.substring("Serial Number:".length()).trim();
                }
                // only a volume holding the server is the key
                else if (line.startsWith("Mount Point:") && serial != null)
                {
                    // For "Mount Point: /Volumes/KEY" this checks
                    // /Volumes/KEY/loquendo_server_win.exe.
                    File lic = new File(line.substring("Mount Point:".length()).trim() + File.separator + "loquendo_server_win.exe");
                    if (lic.exists())
                    {
                        devices.add(new USBDevice(serial));
                    }
                }
            }
        } finally
        {
            // The reader is closed even when readLine throws.
            br.close();
        }
        return devices;
    }
}
