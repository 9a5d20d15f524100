/*
 * Builds the AddUserPosition SOAP call only as a ksoap2 SoapObject. The uid is added when it is
 * not empty, and the position model serializes itself under the element "position" when it is set.
 * getSoapEnvelope and getSoapAction return null, so callers can only send this request through
 * getSoapBody and the method URI.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.models.positionPut;
import pl.ralririo.pgo.soap.CustomSoapObject;

public class AddUserPositionRequest implements Request, Serializable{

    /*
     * Request fields
     */
    public String uid;
    public positionPut position;

    public AddUserPositionRequest() {
    }

    /*
     * Constructor
     */
    public AddUserPositionRequest(String uid, positionPut position) {
        this.uid = uid;
        this.position = position;
    }


    @Override
    public SoapObject getSoapBody() {
        SoapObject request = new SoapObject("http://inventory.ws.com/", "AddUserPosition");

/*
 * Add uid
 */
        if(!TextUtils.isEmpty(this.uid)){
            CustomSoapObject objectUid = new CustomSoapObject("uid");
            objectUid.setPropertyValue(this.uid);
            request.addSoapObject(objectUid);
        }

/*
 * Add item
 */
        if(this.position != null) {
            // A null position is left out, so the request then carries at most the uid.
            SoapObject objectItem = this.position.getModel("", "position", true);
            request.addSoapObject(objectItem);
        }

        return request;
    }

    @Override
    public String getSoapEnvelope() {
        return null;
    }

    @Override
    public String getSoapAction() {
        return null;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/AddUserPositionRequest";
    }
}
