/*
 * Reports GOOD only when the source is both enabled and has a GPS fix, WAITING_FOR_SIGNAL when it
 * is enabled without a fix, and otherwise BAD.
 */
package pl.ralririo.pgo.location.status;

import pl.ralririo.pgo.location.enums.LocationStatusEnum;

public class GPSLocationStatus extends LocationStatus {

    public boolean isGPSFix = false;

    @Override
    public LocationStatusEnum getStatus() {
        if (isGPSFix && enabled) {
            return LocationStatusEnum.GOOD;
        }
        else if (enabled) {
            return LocationStatusEnum.WAITING_FOR_SIGNAL;
        }
        else {
            return LocationStatusEnum.BAD;
        }
    }
}
