/*
 * Builds the SOAP body for a container search. code and rfid are sent only when non-empty, and an
 * optional advanced filter is nested as its own child. setModel does no parsing.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class PGOFilter implements Model, Serializable {
    public String code;
    public String rfid;

    public PGOFilterAdvanced advanced;

    @Override
    public SoapObject getModel(String namespace, String name, Boolean isList) {
        CustomSoapObject mAppInfo = new CustomSoapObject(namespace, name, isList);
        mAppInfo.hasChildNodes(true);

        if (!TextUtils.isEmpty(code))
            mAppInfo.addProperty("code", code);

        if (!TextUtils.isEmpty(rfid))
            mAppInfo.addProperty("rfid", rfid);

        // When advanced is null, no advanced element is written, so the query rests only on code
        // and rfid.
        if(advanced!=null)
            mAppInfo.addSoapObject(advanced.getModel("", "advanced", false));

        return mAppInfo;
    }

    @Override
    public PGOFilter setModel(SoapObject object) {
        return this;
    }

}
