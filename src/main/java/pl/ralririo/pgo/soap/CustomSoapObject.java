package pl.ralririo.pgo.soap;

import org.ksoap2.serialization.SoapObject;

/**
 * A request element as CustomSoapEnvelope writes it: either a leaf carrying a text value
 * (setPropertyValue, the default) or, after hasChildNodes(true), an element whose children are
 * written in the order they were added. Attributes are written either way.
 */
public class CustomSoapObject extends SoapObject {

    private String propertyValue;
    private boolean childNodes = false;
    private final boolean declareNamespace;

    /**
     * An element placed directly under the operation element: it declares its own (empty)
     * namespace, so it and its children are not taken for the operation's namespace.
     */
    public CustomSoapObject(String name) {
        this("", name, true);
    }

    /**
     * @param declareNamespace true for a direct child of the operation element, which then
     *                         declares namespace on itself; false for a nested element, which
     *                         keeps its parent's
     */
    public CustomSoapObject(String namespace, String name, Boolean declareNamespace) {
        super(namespace == null ? "" : namespace, name);
        this.declareNamespace = declareNamespace != null && declareNamespace;
    }

    public void setPropertyValue(String value) {
        propertyValue = value;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void hasChildNodes(boolean childNodes) {
        this.childNodes = childNodes;
    }

    public boolean hasChildNodes() {
        return childNodes;
    }

    public boolean declaresNamespace() {
        return declareNamespace;
    }
}
