/*
 * Serializes a PGO change into a SOAP object for sending to the server. Each field is added only
 * when set: strings must be non-empty, id must be positive, and address and location become nested
 * child objects named address and location. Fields left unset produce no element at all.
 */
package pl.ralririo.pgo.models;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class PGOPut implements Model {

    public Long id;
    public Address address;
    public String inventory_date;
    public GpsCoordinates location;
    public Long pgoType;
    public Boolean remove;
    public String name;
    public String description;
    public Long clientId;
    public String login;
    public String firm;
    public String pgoIdentifier;
    public String clientIdentifier;

    @Override
    public SoapObject getModel(String nameSpace, String name, Boolean allowEmpty) {

        CustomSoapObject object = new CustomSoapObject(nameSpace, name, allowEmpty);
        object.hasChildNodes(true);

        // An id of 0 or less is left out just like a null one, so the message then carries no id.
        if (id != null && id > 0)
            object.addProperty("id", id);

        if (address != null) {
            SoapObject addressObject = address.getModel("", "address", false);
            object.addSoapObject(addressObject);
        }

        if (location != null) {
            SoapObject locationObject = location.getModel("", "location", false);
            object.addSoapObject(locationObject);
        }

        if (remove != null) {
            object.addProperty("remove", remove);
        }

        if (!TextUtils.isEmpty(inventory_date)) {
            object.addProperty("inventory_date", inventory_date);
        }

        if (!TextUtils.isEmpty(this.name)) {
            object.addProperty("name", this.name);
        }

        // pgoType goes out under the building_type_id key, the same key PGOGet reads it from.
        if (pgoType != null)
            object.addProperty("building_type_id", pgoType);

        if (!TextUtils.isEmpty(description)) {
            object.addProperty("description", description);
        }

        if (clientId != null)
            object.addProperty("client_id", clientId);

        return object;
    }

    @Override
    public PGOPut setModel(SoapObject object) {
        return this;
    }
}
