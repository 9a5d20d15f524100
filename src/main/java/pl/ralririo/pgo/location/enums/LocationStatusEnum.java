package pl.ralririo.pgo.location.enums;

/**
 * State of a location source: a fresh fix, enabled but waiting for one, or switched off.
 */
public enum LocationStatusEnum {
    /**
     * GPSLocationStatus picks the value from what GeoLocation.getGPSStatus sets: GPS enabled and a
     * fresh fix.
     */
    GOOD,
    WAITING_FOR_SIGNAL,
    BAD
}
