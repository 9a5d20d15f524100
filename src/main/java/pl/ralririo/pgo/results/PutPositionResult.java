/*
 * Builds a PutPositionResult from the PutPositionResult property of a SOAP response through the
 * inherited setBaseResult, or returns null when it is absent; fromXML returns null for every
 * input.
 */
package pl.ralririo.pgo.results;

import org.ksoap2.serialization.SoapObject;

/**
 * The PutPositionResult class
 *
 */
public class PutPositionResult extends BaseResult implements Result {
    @Override
    public PutPositionResult fromSoapBody(SoapObject response) {

        SoapObject opoPositionResult = (SoapObject) response.getPropertySafely("PutPositionResult", null);

        if(opoPositionResult == null)
            return null;

        PutPositionResult putPositionResult1 = new PutPositionResult();
        putPositionResult1.setBaseResult(opoPositionResult);

        return putPositionResult1;
    }

	@Override
	public Result fromXML(String xml) {
		return null;
	}
}
