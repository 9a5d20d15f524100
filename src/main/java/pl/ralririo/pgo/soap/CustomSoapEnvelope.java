package pl.ralririo.pgo.soap;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * SOAP 1.1 envelope: writes a request body (a SoapObject tree of CustomSoapObjects) in the same
 * layout as the requests' hand-built envelopes, and reads a response body back into a SoapObject
 * tree. On reading, an element with child elements, or with no text (an empty list, as ksoap2
 * reads it), becomes a nested SoapObject; any other element becomes a primitive child holding its
 * text.
 */
public class CustomSoapEnvelope {

    public static final String TAG = "CustomSoapEnvelope";

    static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
    private static final String OPEN = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\""
            + " xmlns:v=\"" + ENVELOPE_NAMESPACE + "\"><v:Header/><v:Body>";
    private static final String CLOSE = "</v:Body></v:Envelope>";

    private CustomSoapEnvelope() {
    }

    public static String write(SoapObject body) {
        StringBuilder builder = new StringBuilder(OPEN);
        builder.append(MTOMHelper.startTag(body.getNamespace(), body.getName(), null, null))
                .append(" id=\"o0\" c:root=\"1\">");
        writeChildren(builder, body);
        return builder.append(MTOMHelper.closeNode(body.getName())).append(CLOSE).toString();
    }

    private static void writeChildren(StringBuilder builder, SoapObject parent) {
        for (int i = 0; i < parent.getPropertyCount(); i++) {
            Object value = parent.getProperty(i);
            if (value instanceof SoapObject) {
                writeElement(builder, (SoapObject) value);
            } else if (value != null) {
                builder.append(MTOMHelper.simpleProperty(parent.getPropertyName(i), value.toString()));
            }
        }
    }

    private static void writeElement(StringBuilder builder, SoapObject element) {
        String[] names = new String[element.getAttributeCount()];
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = element.getAttributeName(i);
            values[i] = String.valueOf(element.getAttribute(i));
        }
        CustomSoapObject custom = element instanceof CustomSoapObject ? (CustomSoapObject) element : null;
        String namespace = custom != null && custom.declaresNamespace() ? custom.getNamespace() : null;
        if (custom != null && !custom.hasChildNodes()) {
            builder.append(MTOMHelper.element(namespace, element.getName(), custom.getPropertyValue(), names, values));
            return;
        }
        builder.append(MTOMHelper.startTag(namespace, element.getName(), names, values)).append('>');
        writeChildren(builder, element);
        builder.append(MTOMHelper.closeNode(element.getName()));
    }

    /**
     * Returns the first element of the response body, e.g. GetPGOResponse. A SOAP fault, or a
     * response that is no envelope, throws IOException.
     */
    public static SoapObject read(String xml) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {}
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element envelope = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            body = firstChild(envelope, "Body");
        } catch (Exception e) {
            throw new IOException("unreadable SOAP response", e);
        }
        Element answer = body == null ? null : firstChild(body, null);
        if (answer == null) {
            throw new IOException("SOAP response without a body");
        }
        if ("Fault".equals(answer.getLocalName())) {
            Element reason = firstChild(answer, "faultstring");
            throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
        }
        return toSoapObject(answer);
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!XMLNS_NAMESPACE.equals(attribute.getNamespaceURI())) {
                object.addAttribute(attribute.getLocalName(), attribute.getValue());
            }
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (firstChild(child, null) != null || child.getTextContent().trim().isEmpty()) {
                    object.addSoapObject(toSoapObject(child));
                } else {
                    object.addProperty(child.getLocalName(), child.getTextContent());
                }
            }
        }
        return object;
    }

    /** The first child element with this local name, or the first child element at all. */
    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
