package pl.ralririo.pgo.events;

import android.location.Location;

/**
 * Posted by the app's location manager (GeoLocation) with the best position known after each fix.
 */
public class EventLocation {
    private final Location location;

    /**
     * GeoLocation posts only non-null positions, but subscribers still check.
     */
    public EventLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
