/*
 * Passes a system property name straight to SystemProperties.get and returns its result unchanged.
 */
package com.ralvivan.iot.support.openapi;

import com.ralvivan.iot.support.device2.SystemProperties;

public class SystemPropOperApi {

    /**
     * 用于直接访问底层Android 系统属性<br>
     * 例如 getValueFromSysProp("ro.hardware")
     */
    public static String getValueFromSysProp(String prop) {
        return (SystemProperties.get(prop));

    }

}
