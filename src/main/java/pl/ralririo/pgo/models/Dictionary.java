/*
 * Reads a dictionary entry from a SOAP object, taking the id from an attribute and the value from
 * a property, and stores empty values as null.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

public class Dictionary implements Model {
    public Long id;
    public String value;
    public Misc misc;

    @Override
    public SoapObject getModel(String nameSpace, String methodName, Boolean isOut) {

        return null;
    }

    @Override
    public Dictionary setModel(SoapObject soapObject) {

        // A non-numeric id makes Long.parseLong throw NumberFormatException; setModel does not
        // fill misc.
        String id = soapObject.getAttributeSafelyAsString("id");
        this.id = TextUtils.isEmpty(id) ? null : Long.parseLong(id);

        String value = soapObject.getPrimitivePropertySafelyAsString("value");
        this.value = TextUtils.isEmpty(value) ? null : value;

        return this;
    }

    /**
     * Holds only int constants naming dictionary kinds; the values are not consecutive.
     */
    public final class Type {
        public static final int GROUPS = 1;
        public static final int NOTES = 2;
        public static final int CONTAINERS = 3;
        public static final int WASTES = 4;
        public static final int PGO_TYPE = 5;
        public static final int FREQUENCY = 6;
        public static final int PERIODICITY = 10;
        public static final int CLIENTS = 13;

    }
}
