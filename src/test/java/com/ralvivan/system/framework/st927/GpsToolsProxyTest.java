/*
 * Switches GPS and network location through the GpsToolsProxy singleton and checks that each
 * setting changes independently of the other.
 */
package com.ralvivan.system.framework.st927;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsToolsProxyTest {
    @Test
    public void gpsAndNetworkLocationAreSwitchedThroughTheProxy() {
        GpsToolsProxy proxy = GpsToolsProxy.getInstance();
        proxy.gpsOn();
        assertTrue(proxy.isGpsOn());
        assertFalse(proxy.isNetworkLocationOn());
        // Network location is turned on while GPS is still on, and GPS off must leave it on.
        proxy.networkLocationOn();
        proxy.gpsOff();
        assertFalse(proxy.isGpsOn());
        assertTrue(proxy.isNetworkLocationOn());
    }
}
