/*
 * Maps a PutLoadResult element to a new instance holding only the base fields, or null when the
 * element is absent.
 */
package pl.ralririo.pgo.results;

import org.ksoap2.serialization.SoapObject;

public class PutLoadResult extends BaseResult implements Result {

    @Override
    public PutLoadResult fromSoapBody(SoapObject soapBody) {
        SoapObject soapPutResult = (SoapObject) soapBody.getPropertySafely("PutLoadResult", null);
        if (soapPutResult == null) return null;
        PutLoadResult result = new PutLoadResult();
        result.setBaseResult(soapPutResult);
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
