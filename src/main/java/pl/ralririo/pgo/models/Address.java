/*
 * Holds a postal address split into parts, converts it to and from a SOAP object, and builds a
 * one-line display string that is cached in full. setModel fills the fields from a SOAP reply and
 * stores empty values as null, getModel writes the non-empty fields back out, and the comparator
 * orders addresses by the display string. setFullAddress returns full as soon as it is non-empty,
 * so a cached or server-sent full value wins over later edits to the parts.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class Address implements Model, Serializable {

    public String country;
    public String province;
    public String district;
    public String commune;
    public String city;
    public String zip;
    public String street;
    public String house;
    public String full;

    /**
     * Joins city, zip, street and house into one line and stores it in full, so later calls and
     * the comparator reuse it. For city "X", zip "11", street "Y" and house "5" the result is "X
     * 11, Y 5"; with only street and house it is "Y 5".
     */
    public String setFullAddress() {
        if (!TextUtils.isEmpty(full)) {
            return full;
        }

        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(city)) {
            sb.append(city);
        }
        if (!TextUtils.isEmpty(zip)) {
            if (!TextUtils.isEmpty(city)) {
                sb.append(" " + zip);
            } else {
                sb.append(zip);
            }
        }

        // The comma separator is added only when a city or zip part comes before it and a street
        // or house part follows.
        if ((!TextUtils.isEmpty(city) || !TextUtils.isEmpty(zip)) && (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(house))) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
        }

        if (!TextUtils.isEmpty(street)) {
            sb.append(street);
        }

        if (!TextUtils.isEmpty(house)) {
            if (sb.length() > 0) {
                sb.append(" " + house);
            } else {
                sb.append(house);
            }
        }

        // An all-empty address caches the empty string, which TextUtils treats as empty, so the
        // next call rebuilds it.
        full = sb.toString();
        return full;
    }

    @Override
    public SoapObject getModel(String nameSpace, String methodName, Boolean isOut) {
        CustomSoapObject soapObject = new CustomSoapObject(nameSpace, methodName, isOut);
        soapObject.hasChildNodes(true);
        // full goes out as an attribute and the other parts as child properties; empty parts are
        // left out.
        if (!TextUtils.isEmpty(full)) soapObject.addAttribute("full", full);
        if (!TextUtils.isEmpty(city)) soapObject.addProperty("city", city);
        if (!TextUtils.isEmpty(commune)) soapObject.addProperty("commune", commune);
        if (!TextUtils.isEmpty(country)) soapObject.addProperty("country", country);
        if (!TextUtils.isEmpty(district)) soapObject.addProperty("district", district);
        if (!TextUtils.isEmpty(house)) soapObject.addProperty("house", house);
        if (!TextUtils.isEmpty(province)) soapObject.addProperty("province", province);
        if (!TextUtils.isEmpty(street)) soapObject.addProperty("street", street);
        if (!TextUtils.isEmpty(zip)) soapObject.addProperty("zip", zip);

        return soapObject;
    }

    @Override
    public Address setModel(SoapObject soapObject) {

        String country = soapObject.getPrimitivePropertySafelyAsString("country");
        this.country = TextUtils.isEmpty(country) ? null : country;

        String province = soapObject.getPrimitivePropertySafelyAsString("province");
        this.province = TextUtils.isEmpty(province) ? null : province;

        String district = soapObject.getPrimitivePropertySafelyAsString("district");
        this.district = TextUtils.isEmpty(district) ? null : district;

        String commune = soapObject.getPrimitivePropertySafelyAsString("commune");
        this.commune = TextUtils.isEmpty(commune) ? null : commune;

        String city = soapObject.getPrimitivePropertySafelyAsString("city");
        this.city = TextUtils.isEmpty(city) ? null : city;

        String zip = soapObject.getPrimitivePropertySafelyAsString("zip");
        this.zip = TextUtils.isEmpty(zip) ? null : zip;

        String street = soapObject.getPrimitivePropertySafelyAsString("street");
        this.street = TextUtils.isEmpty(street) ? null : street;

        String house = soapObject.getPrimitivePropertySafelyAsString("house");
        this.house = TextUtils.isEmpty(house) ? null : house;

        String full = soapObject.getAttributeSafelyAsString("full");
        this.full = TextUtils.isEmpty(full) ? null : full;

        return this;
    }

    /**
     * Compares by display text with a PRIMARY-strength collator for the default locale, so
     * differences in case or accents do not change the order. Calling setFullAddress here also
     * fills full on both addresses.
     */
    public static Comparator<Address> comparator = (a1, a2) -> {
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(a1.setFullAddress(), a2.setFullAddress());
    };
}
