/*
 * Builds the SOAP body for a note. Text fields and positive ids become properties, while the
 * location and the photos become nested children. setModel does no parsing and returns the
 * instance.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class NotePut implements Model, Serializable {
    public String value;
    public String date;
    public Long dic_note_id;
    public Long pgo_id;
    public Long load_id;
    public Long pgo_tmp_id;
    public Long load_tmp_id;

    public Long task_id;
    public Long comm_id;
    public GpsCoordinates location;
    public String firm;
    public String login;
    public ArrayList<PhotoData> photo_list;

    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        CustomSoapObject mAppInfo = new CustomSoapObject(namespace, name, isList);
        mAppInfo.hasChildNodes(true);

        if (!TextUtils.isEmpty(value))
            mAppInfo.addProperty("value", value);

        if (!TextUtils.isEmpty(date))
            mAppInfo.addProperty("date", date);

        // Each id is sent only when positive, so null and 0 both omit the element; with
        // load_tmp_id=5 and load_id=null, only load_tmp_id is written.
        if (pgo_id != null && pgo_id > 0)
            mAppInfo.addProperty("pgo_id", pgo_id);

        if (load_id != null && load_id > 0)
            mAppInfo.addProperty("load_id", load_id);

        if (pgo_tmp_id != null && pgo_tmp_id > 0)
            mAppInfo.addProperty("pgo_tmp_id", pgo_tmp_id);

        if (load_tmp_id != null && load_tmp_id > 0)
            mAppInfo.addProperty("load_tmp_id", load_tmp_id);

        if (task_id != null && task_id > 0)
            mAppInfo.addProperty("task_id", task_id);

        if (comm_id != null && comm_id > 0)
            mAppInfo.addProperty("comm_id", comm_id);

        if (dic_note_id != null && dic_note_id > 0)
            mAppInfo.addProperty("dic_note_id", dic_note_id);

        if (location != null)
            mAppInfo.addSoapObject(location.getModel("", "location", false));

        // A non-null list always adds a PhotoList child, even when the list is empty or holds only
        // nulls, so the server then receives an empty container; a null list omits the child
        // entirely.
        if (photo_list != null) {
            CustomSoapObject mAppInfo2 = new CustomSoapObject("PhotoList");
            mAppInfo2.hasChildNodes(true);
            for (PhotoData photo : photo_list) {
                // Null entries are skipped instead of failing on getModel, and each remaining
                // photo becomes a photo_data child in list order.
                if (photo == null)
                    continue;

                mAppInfo2.addSoapObject(photo.getModel("", "photo_data", false));
            }
            mAppInfo.addSoapObject(mAppInfo2);
        }
        return mAppInfo;
    }

    @Override
    public NotePut setModel(SoapObject object) {
        return this;
    }
}
