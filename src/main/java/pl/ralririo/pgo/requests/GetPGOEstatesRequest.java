/*
 * Describes one GetPGOEstates call by session uid and object id. getSoapBody turns the two fields
 * into a SOAP body object, getSoapMethod names the method URI, and toString gives a JSON form
 * through Gson. No hand-built envelope or action is supplied, because both return null.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

public class GetPGOEstatesRequest implements Request, Serializable {

    public String uid;
    public Long pgoId;

    public GetPGOEstatesRequest(final String aUid, final Long aPgoId) {
        uid = aUid;
        pgoId = aPgoId;
    }

    public static GetPGORequest fromString(final String str) {
        if (str == null) return null;
        return new Gson().fromJson(str, GetPGORequest.class);
    }

    @Override
    public SoapObject getSoapBody() {
        SoapObject body = new SoapObject("http://inventory.ws.com/", "GetPGOEstates");

        // TextUtils.isEmpty is true for null and for an empty string, so an absent uid leaves out
        // the uid element instead of sending it empty.
        if (!TextUtils.isEmpty(uid)) {
            CustomSoapObject uidSoapObject = new CustomSoapObject("uid");
            uidSoapObject.setPropertyValue(uid);
            body.addSoapObject(uidSoapObject);
        }
        // A null, zero or negative id counts as unset, so with pgoId 0 the body carries only uid.
        if (pgoId != null && pgoId > 0) {
            CustomSoapObject pgoIdSoapObject = new CustomSoapObject("pgo_id");
            pgoIdSoapObject.setPropertyValue(this.pgoId.toString());
            body.addSoapObject(pgoIdSoapObject);
        }

        return body;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetPGOEstatesRequest";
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
    public String toString() {
        return new Gson().toJson(this);
    }
}
