/*
 * Converts a model to a SoapObject request, or fills it from one.
 */
package pl.ralririo.pgo.models;

import org.ksoap2.serialization.SoapObject;

public interface Model {
    SoapObject getModel(String namespace, String name, Boolean isList);
    Model setModel(SoapObject object);
}
