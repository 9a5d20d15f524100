/*
 * Builds the GetLoad SOAP request as a ksoap2 SoapObject from a uid and two optional PGO ids. Each
 * part is added only when it is set, so a request with all three missing is an empty GetLoad
 * element. The envelope and the action are null, so callers use getSoapBody with getSoapMethod.
 */
package pl.ralririo.pgo.requests;

import android.text.TextUtils;

import org.ksoap2.serialization.SoapObject;

import pl.ralririo.pgo.soap.CustomSoapObject;

/**
 * Class for making requests. Root tag contains name of the request class name and uid, data (request object)
 */
public class GetLoadRequest implements Request{

    /*
     * Request fields
     */
    public String uid;
    public Long pgo_id;
    public Long pgo_tmp_id;

    public GetLoadRequest() {
    }


    /*
     * Constructor
     */
    public GetLoadRequest(String uid, Long pgo_id, Long pgo_tmp_id) {
        this.uid = uid;
        this.pgo_id = pgo_id;
        this.pgo_tmp_id = pgo_tmp_id;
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
        return "http://inventory.ws.com/SmokConnector/GetLoadRequest";
    }

    @Override
    public SoapObject getSoapBody() {

        SoapObject request = new SoapObject("http://inventory.ws.com/", "GetLoad");

/*
 * Add uid
 */
        if(!TextUtils.isEmpty(this.uid)){
            CustomSoapObject objectUid = new CustomSoapObject("uid");
            objectUid.setPropertyValue(this.uid);
            request.addSoapObject(objectUid);
        }

/*
 * Add pgo_id
 */
        if(pgo_id != null && pgo_id > 0) {

            // pgo_id and pgo_tmp_id are checked independently, so both can be sent together. A
            // null or non-positive value is left out; for example, pgo_id 7 with pgo_tmp_id 0
            // sends only pgo_id "7".
            CustomSoapObject objectPgoId = new CustomSoapObject("pgo_id");
            objectPgoId.setPropertyValue(pgo_id.toString());

            request.addSoapObject(objectPgoId);
        }

/*
 * Add pgo_tmp_id
 */
        if(pgo_tmp_id != null && pgo_tmp_id > 0) {

            CustomSoapObject objectPgoTmpId = new CustomSoapObject("pgo_tmp_id");
            objectPgoTmpId.setPropertyValue(pgo_tmp_id.toString());

            request.addSoapObject(objectPgoTmpId);
        }

        return request;
    }
}
