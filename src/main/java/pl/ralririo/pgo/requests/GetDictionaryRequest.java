/*
 * Builds the GetDictionary SOAP request as a ksoap2 SoapObject from a uid and an optional
 * dictionary id. Only getSoapBody and getSoapMethod carry content, because the envelope and the
 * action are null.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

/**
 * Class for making requests. Root tag contains name of the request class name and uid, data (request object)
 */
public class GetDictionaryRequest implements Request{

    /*
     * Request fields
     */
    public String uid;
    public Integer dictionary_id;

    public GetDictionaryRequest() {
    }

    /*
     * Constructor
     */
    public GetDictionaryRequest(String uid, Integer dictionary_id) {
        this.uid = uid;
        this.dictionary_id = dictionary_id;
    }

    @Override
    public String getSoapAction() {
        return null;
    }

    @Override
    public String getSoapEnvelope() {
        return null;
    }

    @Override
    public String getSoapMethod() {
        return "http://inventory.ws.com/SmokConnector/GetDictionaryRequest";
    }

    @Override
    public SoapObject getSoapBody(){

        SoapObject request = new SoapObject("http://inventory.ws.com/", "GetDictionary");

/*
 * Add uid
 */
        if(!TextUtils.isEmpty(this.uid)){
            CustomSoapObject objectUid = new CustomSoapObject("uid");
            objectUid.setPropertyValue(this.uid);
            request.addSoapObject(objectUid);
        }

/*
 * Add dictionary_id
 */
        if(dictionary_id != null && dictionary_id > 0) {

            // Reached only for a positive id: null, 0 and negatives leave dictionary_id out. For
            // example, 3 is sent as the text "3".
            CustomSoapObject objectDictId = new CustomSoapObject("dictionary_id");
            objectDictId.setPropertyValue(dictionary_id.toString());
            request.addSoapObject(objectDictId);
        }

        return request;
    }

}
