package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

/**
 * Class for making requests. Root tag contains name of the request class name and uid, data (request object)
 */
public class GetCapitaPanelAutoLogin implements Request, Serializable{

    /*
     * Request fields
     */
    public String uid;
    public Long estateId;

    /*
     * Constructor
     */
    public GetCapitaPanelAutoLogin(String uid, Long estateId) {
        this.uid = uid;
        this.estateId = estateId;
    }

    /**
     * Creates object from string
     * @param str string
     * @return object GetPGORequest
     */
    public static GetPGORequest fromString(String str)
    {
        if(str == null) return null;

        Gson gson = new Gson();

        return gson.fromJson(str, GetPGORequest.class);
    }

    /**
     * Serialize object to string
     * @return Json string
     */
    @Override
    public String toString()
    {
        // Serializes all public fields, e.g. {"uid":"a","estateId":5}.
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetCapitaPanelAutoLoginRequest";
    }

    @Override
    public SoapObject getSoapBody() {

        SoapObject request = new SoapObject("http://inventory.ws.com/", "GetCapitaPanelAutoLogin");

/*
 * Add uid
 */
        if(!TextUtils.isEmpty(this.uid)){
            CustomSoapObject objectUid = new CustomSoapObject("uid");
            objectUid.setPropertyValue(this.uid);
            request.addSoapObject(objectUid);
        }

/*
 * Add estate_id
 */
        if(estateId != null && estateId > 0) {

            CustomSoapObject objectEstateId = new CustomSoapObject("estate_id");
            objectEstateId.setPropertyValue(estateId.toString());

            request.addSoapObject(objectEstateId);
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
}
