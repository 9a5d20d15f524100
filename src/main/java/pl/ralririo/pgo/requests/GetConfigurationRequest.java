package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

/**
 * Class for making requests. Root tag contains name of the request class name and uid, data (request object)
 */
public class GetConfigurationRequest implements Request{

    /*
     * Request fields
     */
    public String uid;

    public GetConfigurationRequest() {
    }

    /*
     * Constructor
     */
    public GetConfigurationRequest(String uid) {
        this.uid = uid;
    }

    /**
     * Only getSoapBody is used for this request; the action and envelope are null.
     */
    @Override
    public String getSoapAction() {
        return null;
    }



    @Override
    public String getSoapEnvelope(){
        return null;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetConfigurationRequest";
    }

    @Override
    public SoapObject getSoapBody(){
        SoapObject request = new SoapObject("http://inventory.ws.com/", "GetConfiguration");

/*
 * Add uid
 */
        if(!TextUtils.isEmpty(this.uid)){
            CustomSoapObject objectUid = new CustomSoapObject("uid");
            objectUid.setPropertyValue(this.uid);
            request.addSoapObject(objectUid);
        }

        return request;
    }
}
