/*
 * Turns a PutNote API response into a PutNoteResult, either from a ksoap2 SoapObject or from a raw
 * XML string. Both paths pass the PutNoteResult content to the inherited setBaseResult on a fresh
 * instance. They return null when that content is missing or unreadable, so callers must
 * null-check.
 */
package pl.ralririo.pgo.results;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;

/**
 * The PutNoteResult class
 *
 */
public class PutNoteResult extends BaseResult implements Result {
    @Override
    public PutNoteResult fromSoapBody(SoapObject response) {

        // With a null default, an absent PutNoteResult property comes back as null, and the method
        // then returns null.
        SoapObject opoNoteResult = (SoapObject) response.getPropertySafely("PutNoteResult", null);

        if(opoNoteResult == null)
            return null;

        PutNoteResult putNoteResult1 = new PutNoteResult();
        putNoteResult1.setBaseResult(opoNoteResult);

        return putNoteResult1;
    }

    @Override
    public PutNoteResult fromXML(String xml) {

        PutNoteResult r = new PutNoteResult();

        InputStream is;

        try {
            is = IOUtils.toInputStream(xml, "UTF-8");
        } catch (Exception e) {
            return null;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e1) {}
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            // item(0) is null when the document has no PutNoteResult element, so the
            // NullPointerException that follows lands in the catch and yields null.
            r.setBaseResult(doc.getElementsByTagName("PutNoteResult").item(0).getChildNodes());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on parse failure alike, and any close error is ignored.
            try {
                is.close();
            } catch (Exception e2) {}
        }

        return r;
    }
}
