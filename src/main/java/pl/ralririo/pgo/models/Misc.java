/*
 * Plain serializable holder of three optional numbers, with no SOAP mapping.
 */
package pl.ralririo.pgo.models;

import java.io.Serializable;

public class Misc implements Serializable {
    public Integer dictionary_type;
    public Integer days_since;
    public Float distance_to;
}
