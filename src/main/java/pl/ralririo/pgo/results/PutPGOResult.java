/*
 * Builds a PutPGOResult from the PutPGOResult property of a SOAP response, or returns null when
 * that property is absent; fromXML returns null for every input.
 */
package pl.ralririo.pgo.results;

import org.ksoap2.serialization.SoapObject;

/**
 * The PutPGOResult class
 *
 */
public class PutPGOResult extends BaseResult implements Result {
    @Override
    public PutPGOResult fromSoapBody(SoapObject response) {

        SoapObject opoPGOResult = (SoapObject) response.getPropertySafely("PutPGOResult", null);

        if(opoPGOResult == null)
            return null;

        PutPGOResult putPGOResult = new PutPGOResult();
        putPGOResult.setBaseResult(opoPGOResult);

        return putPGOResult;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
