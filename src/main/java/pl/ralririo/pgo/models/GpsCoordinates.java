/*
 * Holds a longitude and latitude pair and converts it to and from SOAP, carrying both values as
 * attributes rather than child elements.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class GpsCoordinates implements Model, Serializable{

    public Double lon;
    public Double lat;

    public GpsCoordinates() {
    }

    /**
     * Arguments come longitude first, then latitude.
     */
    public GpsCoordinates(Double lon, Double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    @Override
    public SoapObject getModel(String nameSpace, String methodName, Boolean isOut) {
        CustomSoapObject soapObject = new CustomSoapObject(nameSpace, methodName, isOut);
        soapObject.hasChildNodes(true);
        // A null coordinate is left out; Double.toString writes, for example, 52.5 as "52.5".
        if (lat != null) soapObject.addAttribute("lat", lat.toString());
        if (lon != null) soapObject.addAttribute("lon", lon.toString());

        return soapObject;
    }

    @Override
    public GpsCoordinates setModel(SoapObject soapObject) {

        // A missing or empty attribute gives null; text that is not a number makes parseDouble
        // throw NumberFormatException.
        String lon = soapObject.getAttributeSafelyAsString("lon");
        this.lon = TextUtils.isEmpty(lon) ? null : Double.parseDouble(lon);

        String lat = soapObject.getAttributeSafelyAsString("lat");
        this.lat = TextUtils.isEmpty(lat) ? null : Double.parseDouble(lat);

        return this;
    }
}
