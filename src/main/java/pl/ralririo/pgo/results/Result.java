package pl.ralririo.pgo.results;

import org.ksoap2.serialization.SoapObject;

/**
 * Abstract Result object (interface) returned by API
 *
 */
public interface Result {
    /**
     * Result code returned by API
     *
     * Can be one of:
     * STATUS_OK - PGO reports successful
     * STATUS_ERR - PGO reports error
     * STATUS_ERR_LOGIN - problem with login
     * STATUS_ERR_SESSION - session problem
     * STATUS_ERR_EXCEPTION - PGO exception rised
     * STATUS_ERR_PARAM - incorrect parameters sent to API
     * STATUS_ERR_LOGIN_AD - AD authentication error
     * STATUS_ERR_CFG - server configuration error
     * @return Code - integer as int
     */
    int resultCode();

    /**
     * Constructor from SOAP Body response
     * @param response SoapObject response body
     * @return Result deserialized object
     */
    Result fromSoapBody(SoapObject response);

    /**
     * Constructor from XML response
     * @param xml the response in XML format
     * @return Result deserialized object
     */
    Result fromXML(String xml);

    /**
     * Success is the only positive code; every error code is negative, so a sign test separates
     * success from failure.
     */
    public static final class Code {
        public static final int STATUS_OK = 1;
        public static final int STATUS_ERR = -1;
        public static final int STATUS_ERR_LOGIN = -2;
        public static final int STATUS_ERR_SESSION = -3;
        public static final int STATUS_ERR_EXCEPTION = -4;
        public static final int STATUS_ERR_PARAM = -5;
        public static final int STATUS_ERR_LOGIN_AD = -6;
        public static final int STATUS_ERR_CFG = -7;
    }
}
