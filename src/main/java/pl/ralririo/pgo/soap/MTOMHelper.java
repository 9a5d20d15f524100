package pl.ralririo.pgo.soap;

/**
 * Writes the pieces of a hand-built request envelope. Text and attribute values are escaped for
 * XML; a null value gives an empty element. "top" marks a direct child of the operation element,
 * which declares the empty namespace on itself (see CustomSoapObject).
 */
public final class MTOMHelper {

    private MTOMHelper() {
    }

    public static String simpleProperty(String name, String value) {
        return simpleProperty(false, name, value, null, null);
    }

    public static String simpleProperty(boolean top, String name, String value) {
        return simpleProperty(top, name, value, null, null);
    }

    public static String simpleProperty(String name, String value, String[] attrNames, String[] attrValues) {
        return simpleProperty(false, name, value, attrNames, attrValues);
    }

    public static String simpleProperty(boolean top, String name, String value, String[] attrNames, String[] attrValues) {
        return element(top ? "" : null, name, value, attrNames, attrValues);
    }

    /** A whole element; namespace, when not null, is declared as its default namespace. */
    static String element(String namespace, String name, String value, String[] attrNames, String[] attrValues) {
        StringBuilder builder = startTag(namespace, name, attrNames, attrValues);
        if (value == null) {
            return builder.append("/>").toString();
        }
        return builder.append('>').append(escape(value)).append(closeNode(name)).toString();
    }

    public static String openNode(String name) {
        return openNode(false, name);
    }

    public static String openNode(boolean top, String name) {
        return startTag(top ? "" : null, name, null, null).append('>').toString();
    }

    public static String closeNode(String name) {
        return "</" + name + ">";
    }

    /** An unclosed start tag, namespace as in element. */
    static StringBuilder startTag(String namespace, String name, String[] attrNames, String[] attrValues) {
        StringBuilder builder = new StringBuilder("<").append(name);
        if (namespace != null) {
            builder.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        for (int i = 0; attrNames != null && i < attrNames.length; i++) {
            builder.append(' ').append(attrNames[i]).append("=\"").append(escape(attrValues[i])).append('"');
        }
        return builder;
    }

    static String escape(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
