package cn.com.senter.system.framework.st927;

/**
 * Plain stand-in for the ST927 device framework's GpsTools (vendor system code, not to be had
 * here): holds the GPS and network-location switches that the device would set.
 */
public final class GpsTools {
    private static final GpsTools instance = new GpsTools();
    private boolean gps;
    private boolean networkLocation;

    public static GpsTools getInstance() {
        return instance;
    }

    public int version() {
        return 1;
    }

    public synchronized void gpsOn() {
        gps = true;
    }

    public synchronized void gpsOff() {
        gps = false;
    }

    public synchronized boolean isGpsOn() {
        return gps;
    }

    public synchronized void networkLocationOn() {
        networkLocation = true;
    }

    public synchronized void networkLocationOff() {
        networkLocation = false;
    }

    public synchronized boolean isNetworkLocationOn() {
        return networkLocation;
    }
}
