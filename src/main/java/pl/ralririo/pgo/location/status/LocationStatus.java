/*
 * Base for location sources: a shared enabled flag, with each subclass turning its own state into
 * a status.
 */
package pl.ralririo.pgo.location.status;

import pl.ralririo.pgo.location.enums.LocationStatusEnum;

public abstract class LocationStatus {
    public boolean enabled = false;

    public abstract LocationStatusEnum getStatus();
}
