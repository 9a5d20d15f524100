/*
 * Builds the outgoing SOAP body for a load record. getModel copies each set field into a
 * CustomSoapObject and nests the GPS location as its own child. Unset values are skipped, so only
 * fields that carry data are sent. setModel does no parsing and returns the instance unchanged.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class LoadPut implements Model {
    public Long id;
    public Long pgo_id;
    public Long pgo_tmp_id;
    public Long container_type_id;
    public Long waste_id;
    public Long task_id;
    public Long comm_id;
    public GpsCoordinates location;
    public int type;
    public String code;
    public String rfid_1;
    public String rfid_2;
    public Boolean remove;
    public Long freq_id;
    public String container_id;
    public String address;

    public String login;
    public String firm;
    public String inventory_date;
    public Long frequency_id;

    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        CustomSoapObject mAppInfo = new CustomSoapObject(namespace, name, isList);
        mAppInfo.hasChildNodes(true);

        // Ids are sent only when positive, so both null and 0 leave the element out; for example,
        // id=0 with pgo_id=7 writes only pgo_id.
        if (id != null && id > 0)
            mAppInfo.addProperty("id", id);

        if (pgo_id != null && pgo_id > 0)
            mAppInfo.addProperty("pgo_id", pgo_id);

        if (pgo_tmp_id != null && pgo_tmp_id > 0)
            mAppInfo.addProperty("pgo_tmp_id", pgo_tmp_id);

        if (container_type_id != null && container_type_id > 0)
            mAppInfo.addProperty("container_type_id", container_type_id);

        if (waste_id != null && waste_id > 0)
            mAppInfo.addProperty("waste_id", waste_id);

        if (task_id != null && task_id > 0)
            mAppInfo.addProperty("task_id", task_id);

        if (comm_id != null && comm_id > 0)
            mAppInfo.addProperty("comm_id", comm_id);

        // The location child is built with an empty namespace and the fixed element name location.
        if (location != null)
            mAppInfo.addSoapObject(location.getModel("", "location", false));

        if (!TextUtils.isEmpty(code))
            mAppInfo.addProperty("code", code);

        if (!TextUtils.isEmpty(rfid_1))
            mAppInfo.addProperty("rfid_1", rfid_1);

        if (!TextUtils.isEmpty(rfid_2))
            mAppInfo.addProperty("rfid_2", rfid_2);

        // Any non-null Boolean is sent, so false is written explicitly, while null omits the
        // element.
        if (remove != null)
            mAppInfo.addProperty("remove", remove);

        if (!TextUtils.isEmpty(inventory_date))
            mAppInfo.addProperty("inventory_date", inventory_date);

        // Unlike the ids above, the two frequency values are checked only for null, so 0 is still
        // sent; frequency_id travels under the element name cycle_id.
        if (frequency_id != null)
            mAppInfo.addProperty("cycle_id", frequency_id);

        if (freq_id != null)
            mAppInfo.addProperty("freq_id", freq_id);

        // The container_id field is written under the element name container_number.
        if (!TextUtils.isEmpty(container_id))
            mAppInfo.addProperty("container_number", container_id);

        return mAppInfo;
    }

    @Override
    public LoadPut setModel(SoapObject object) {
        return this;
    }
}
