/*
 * Contract that every request class fills: SOAP body, method, envelope and action.
 */
package pl.ralririo.pgo.requests;

import org.ksoap2.serialization.SoapObject;

public interface Request {

    SoapObject getSoapBody();

    String getSoapMethod();

    String getSoapEnvelope();

    String getSoapAction();
}
