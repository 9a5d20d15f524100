/*
 * Gives a position as latitude and longitude in double precision.
 */
package pl.ralririo.pgo.utils;

public interface Locationable {
    double getLatitude();
    double getLongitude();
}
