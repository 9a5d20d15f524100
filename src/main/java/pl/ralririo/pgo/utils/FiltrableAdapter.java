/*
 * Sorting contract for list adapters: by address, or by distance from a location.
 */
package pl.ralririo.pgo.utils;

import android.location.Location;

public interface FiltrableAdapter {
    void sortByAddress(boolean ascending);
    boolean sortByDistance(boolean ascending, Location location);
}
