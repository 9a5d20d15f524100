/*
 * Thin singleton proxy over GpsTools that forwards version, GPS on/off and network-location on/off
 * calls unchanged. The constructor refuses to build the proxy when GpsTools.getInstance() returns
 * null, so every method can use the held gpsTools without a null check.
 */
package com.ralvivan.system.framework.st927;

import cn.com.senter.system.framework.st927.GpsTools;

import com.ralvivan.obfuscation.KeepMarkerInterfaces;

public final class GpsToolsProxy implements KeepMarkerInterfaces.KeepJustThisClass {

    public static final GpsToolsProxy getInstance() {
        // If the constructor throws, instance stays null, so the next getInstance call tries to
        // build the proxy again.
        if (instance == null)
            instance = new GpsToolsProxy();
        return instance;
    }

    private static GpsToolsProxy instance = null;
    /**
     * Fetched once, when the proxy is constructed; every method below delegates to this object.
     */
    private final GpsTools gpsTools = GpsTools.getInstance();

    private GpsToolsProxy() {
        if (gpsTools == null) throw new IllegalStateException("GpsTools.getInstance() must not be null");
    }

    /**
     * 返回版本号
     *
     */
    public final int version() {
        return gpsTools.version();
    }

    /**
     * 打开gps
     *
     */
    public void gpsOn() {
        gpsTools.gpsOn();
    }

    /**
     * 关闭gps
     *
     */
    public void gpsOff() {
        gpsTools.gpsOff();
    }

    /**
     * 是否已打开gps
     *
     */
    public boolean isGpsOn() {
        return gpsTools.isGpsOn();
    }

    /**
     * Forwards directly to GpsTools; the unprefixed network methods below behave the same way.
     */
    public void networkLocationOff() {
        gpsTools.networkLocationOff();
    }

    public void networkLocationOn() {
        gpsTools.networkLocationOn();
    }

    public boolean isNetworkLocationOn() {
        return gpsTools.isNetworkLocationOn();
    }

}
