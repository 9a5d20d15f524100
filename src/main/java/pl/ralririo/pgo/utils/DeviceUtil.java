/*
 * Detects once which handheld model the app runs on by matching exact manufacturer and model
 * string pairs from Build. Anything else, including null values, falls back to PHONE.
 */
package pl.ralririo.pgo.utils;

import android.os.Build;

public class DeviceUtil {
    public enum Devices { PDA, R40, KT50_B2, PHONE }
    private static DeviceUtil instance;
    private Devices deviceType;

    private DeviceUtil() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        if(manufacturer == null || model == null) {
            deviceType = Devices.PHONE;
            return;
        }

        if(manufacturer.equals("Texas_Instruments_Inc") && model.equals("PDA")) deviceType = Devices.PDA;
        else if(manufacturer.equals("alps") && model.equals("R40")) deviceType = Devices.R40;
        else if(manufacturer.equals("alps") && model.equals("KT50_B2")) deviceType = Devices.KT50_B2;
        else deviceType = Devices.PHONE;
    }

    /**
     * Lazily created singleton; the device type is fixed after the first call.
     */
    public static DeviceUtil getInstance() {
        if(instance == null) instance = new DeviceUtil();
        return instance;
    }

    public Devices getCurrentDevice() {
        return deviceType;
    }

    /**
     * True for each of the three recognised handheld types, and false only for PHONE.
     */
    public boolean isCollector() {
        return (deviceType != Devices.PHONE);
    }
}
