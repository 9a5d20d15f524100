/*
 * Builds the nested advanced part of a search filter. Each set criterion becomes a property, or a
 * child object for address and distance, and unset criteria are left out. setModel does no parsing
 * and returns the instance.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class PGOFilterAdvanced implements Model, Serializable {
    public Integer group_id;
    public Address address;
    public PGOFilterDistance distance_to;
    public Boolean containers_without_code;
    public String inventoried_before;
    public String inventoried_after;
    public Boolean unapproved;
    public Integer rfit_type;    // sent as "rfid_filter"
    public String name_filter;
    public Long type_filter;
    public String container_number;

    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        CustomSoapObject mAppInfo = new CustomSoapObject(namespace, name, isList);
        mAppInfo.hasChildNodes(true);

        // group_id must be positive to be sent; 0 is treated the same as null.
        if (group_id != null && group_id > 0)
            mAppInfo.addProperty("group_id", group_id);

        if (address != null) {
            mAppInfo.addSoapObject(address.getModel("", "address", false));
        }

        if (distance_to != null) {
            mAppInfo.addSoapObject(distance_to.getModel("", "distance_to", false));
        }


        // Boolean flags are sent whenever non-null, so false is an explicit criterion, while null
        // means no filter on that flag.
        if (containers_without_code != null) {
            mAppInfo.addProperty("containers_without_code", containers_without_code);
        }


        if (!TextUtils.isEmpty(inventoried_before)) {
            mAppInfo.addProperty("inventoried_before", inventoried_before);
        }

        if (!TextUtils.isEmpty(inventoried_after)) {
            mAppInfo.addProperty("inventoried_after", inventoried_after);
        }


        if (unapproved != null) {
            mAppInfo.addProperty("unapproved", unapproved);
        }

        // The field rfit_type is written under the element name rfid_filter.
        if (rfit_type != null) {
            mAppInfo.addProperty("rfid_filter", rfit_type);
        }

        if (!TextUtils.isEmpty(name_filter)) {
            mAppInfo.addProperty("name_filter", name_filter);
        }

        // type_filter is checked only for null, so 0 is still sent.
        if (type_filter != null) {
            mAppInfo.addProperty("type_filter", type_filter);
        }

        // Only null is skipped here, so an empty container_number is still sent, unlike the
        // strings checked with TextUtils.isEmpty.
        if(container_number!=null) {
            mAppInfo.addProperty("container_number",container_number);
        }

        return mAppInfo;
    }

    @Override
    public PGOFilterAdvanced setModel(SoapObject object) {
        return this;
    }

}
