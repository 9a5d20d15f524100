/*
 * Builds the distance criterion as one element: lat and lon become attributes, and value becomes
 * its property value.
 */
package pl.ralririo.pgo.models;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class PGOFilterDistance implements Model, Serializable {
    public Integer value;
    public Double lon;
    public Double lat;

    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        CustomSoapObject mAppInfo = new CustomSoapObject(namespace, name, isList);
        mAppInfo.hasChildNodes(false);
        if(lat!=null) {
            mAppInfo.addAttribute("lat", lat.toString());
        }

        if(lon!=null) {
            mAppInfo.addAttribute("lon", lon.toString());
        }

        // value is set only when positive. For example, value=500 with lat and lon set gives both
        // attributes and passes "500" to setPropertyValue, while value=0 leaves only the
        // coordinates.
        if(value!=null && value>0) {
            mAppInfo.setPropertyValue(value.toString());
        }

        return mAppInfo;
    }

    @Override
    public PGOFilterDistance setModel(SoapObject object) {
        return this;
    }

}
