/*
 * Reads a LoginResult reply either from a ksoap2 SoapObject or from raw XML text, filling only the
 * base fields in both cases. The XML path parses the string into a DOM tree, takes the first
 * LoginResult element and hands its child nodes to setBaseResult.
 */
package pl.ralririo.pgo.results;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoginResult extends BaseResult implements Result {

    public String uid1;

    @Override
    public LoginResult fromSoapBody(SoapObject object) {
        SoapObject soapLoginResult = (SoapObject) object.getPropertySafely("LoginResult", null);
        if (soapLoginResult == null) return null;
        LoginResult result = new LoginResult();
        result.setBaseResult(soapLoginResult);
        return result;
    }

    @Override
    public LoginResult fromXML(String data) {

        // Any failure gives null: a bad encoding, a parse error, or no LoginResult element
        // (item(0) is then null and the call on it throws).
        LoginResult result = new LoginResult();
        InputStream in;
        try {
            in = IOUtils.toInputStream(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DTDs to block external entities; ignored where the parser lacks the feature
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {}
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(in);

            // Merges adjacent text nodes and drops empty ones before the child values are read.
            doc.getDocumentElement().normalize();

            NodeList list = doc.getElementsByTagName("LoginResult");
            // Uses only the first LoginResult element; any later ones are ignored.
            result.setBaseResult(list.item(0).getChildNodes());

        } catch (Exception e) {
            result = null;
        }finally {
            // Errors from close are swallowed, so they cannot replace the parsed result.
            try {
                in.close();
            }catch (Exception e){}
        }
        return result;
    }

}
