/*
 * Packs a photo's name and bytes into a SOAP object, with the bytes as Base64 text. A null name,
 * or a null or empty byte array, leaves that element out.
 */
package pl.ralririo.pgo.models;

import android.util.Base64;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class PhotoData implements Model, Serializable {
    public byte[] photo;
    public String name;

    @Override
    public SoapObject getModel(String nameSpace, String name, Boolean allowEmpty) {

        CustomSoapObject object = new CustomSoapObject(nameSpace, name, allowEmpty);
        object.hasChildNodes(true);

        if (this.name != null) {
            object.addProperty("name", this.name);
        }

        if (photo != null && photo.length > 0) {
            try {
                // Base64.DEFAULT wraps long output with line breaks.
                object.addProperty("photo", Base64.encodeToString(photo, Base64.DEFAULT));
            } catch (Exception ex) {

            }
        }
        return object;

    }

    @Override
    public PhotoData setModel(SoapObject object) {
        return this;
    }
}
