/*
 * Packs one position report, its date, location, speed and heading, into a SOAP object, with the
 * location nested as a child object named location. Null or empty values are left out.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class positionPut implements Model {
    public String date;
    public GpsCoordinates location;
    public Short velocity;
    public Short azimuth;

    @Override
    public SoapObject getModel(String nameSpace, String name, Boolean allowEmpty) {

        CustomSoapObject object = new CustomSoapObject(nameSpace, name, allowEmpty);
        object.hasChildNodes(true);

        if (!TextUtils.isEmpty(date)) {
            object.addProperty("date", date);
        }

        if (location != null) {
            SoapObject locationObject = location.getModel("", "location", false);
            object.addSoapObject(locationObject);
        }

        // A negative velocity or azimuth is left out like a missing one; the numbers go out as
        // text, so 45 becomes "45".
        if (velocity != null && velocity >= 0) {
            object.addProperty("velocity", velocity.toString());
        }
        if (azimuth != null && azimuth >= 0) {
            object.addProperty("azimuth", azimuth.toString());
        }

        return object;
    }

    @Override
    public positionPut setModel(SoapObject object) {
        return this;
    }
}
