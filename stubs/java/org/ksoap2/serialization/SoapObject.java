package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (ksoap2 is served by no registry here),
 * written from the app's calls: an XML element with a name, a namespace, attributes and ordered
 * children. A child is either a nested SoapObject or a primitive value (its text). The
 * "Safely" getters return the given default (null, or "" for the string forms) when the child or
 * attribute is missing. getName, getNamespace, getPropertyName, getAttributeCount,
 * getAttributeName and getAttribute(int) are what pl.ralririo.pgo.soap's envelope writer reads.
 */
public class SoapObject {

    protected String namespace;
    protected String name;
    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> properties = new ArrayList<>();
    private final List<String> attributeNames = new ArrayList<>();
    private final List<Object> attributes = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        properties.add(value);
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        return addProperty(soapObject.getName(), soapObject);
    }

    public SoapObject addAttribute(String name, Object value) {
        attributeNames.add(name);
        attributes.add(value);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public Object getPropertySafely(String name) {
        return getPropertySafely(name, null);
    }

    public Object getPropertySafely(String name, Object defaultValue) {
        int index = propertyNames.indexOf(name);
        return index < 0 ? defaultValue : properties.get(index);
    }

    /** The text of a primitive child; "" when it is missing, null or a nested object. */
    public String getPrimitivePropertySafelyAsString(String name) {
        Object value = getPropertySafely(name);
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    /** As getPrimitivePropertySafelyAsString, but a missing child gives defaultValue. */
    public String getPropertySafelyAsString(String name, Object defaultValue) {
        if (!propertyNames.contains(name)) {
            return defaultValue == null ? null : defaultValue.toString();
        }
        return getPrimitivePropertySafelyAsString(name);
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public String getAttributeName(int index) {
        return attributeNames.get(index);
    }

    public Object getAttribute(int index) {
        return attributes.get(index);
    }

    public Object getAttributeSafely(String name) {
        int index = attributeNames.indexOf(name);
        return index < 0 ? null : attributes.get(index);
    }

    public String getAttributeSafelyAsString(String name) {
        Object value = getAttributeSafely(name);
        return value == null ? "" : value.toString();
    }
}
