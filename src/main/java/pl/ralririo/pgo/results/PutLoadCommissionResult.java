/*
 * Reads a PutLoadCommissionResult reply from a SoapObject or from raw XML text. Both forms fill
 * only the base fields, including comm_id and load_id. fromXML parses the text into a DOM tree and
 * passes the child nodes of the first matching element to setBaseResult.
 */
package pl.ralririo.pgo.results;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PutLoadCommissionResult extends BaseResult implements Result {

    @Override
    public PutLoadCommissionResult fromSoapBody(SoapObject soapBody) {
        SoapObject soapPutResult = (SoapObject) soapBody.getPropertySafely("PutLoadCommissionResult", null);
        if (soapPutResult == null) return null;
        PutLoadCommissionResult result = new PutLoadCommissionResult();
        result.setBaseResult(soapPutResult);
        return result;
    }

    @Override
    public Result fromXML(String xml) {
        // Any failure gives null: a bad encoding, a parse error, or no PutLoadCommissionResult
        // element, because item(0) is then null and the call on it throws.
        PutLoadCommissionResult result = new PutLoadCommissionResult();
        InputStream in;
        try {
            in = IOUtils.toInputStream(xml, "UTF-8");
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

            // Merges adjacent text nodes before the child values are read.
            doc.getDocumentElement().normalize();

            NodeList list = doc.getElementsByTagName("PutLoadCommissionResult");
            result.setBaseResult(list.item(0).getChildNodes());

        } catch (Exception e) {
            result = null;
        }finally {
            try {
                // Close errors are swallowed so they cannot replace the parsed result.
                in.close();
            }catch (Exception e){}
        }
        return result;
    }
}
