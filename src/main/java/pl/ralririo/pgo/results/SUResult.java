package pl.ralririo.pgo.results;

import org.ksoap2.serialization.SoapObject;

/**
 * The SUResult class
 *
 */
public class SUResult implements Result {
    private CODE code;

    public enum CODE {CACHE, DENY};

    public SUResult(CODE code) {
        this.code = code;
    }

    @Override
    public int resultCode() {
        // Uses the negated enum position, so CACHE gives 0 and DENY gives -1 (STATUS_ERR), never
        // the success code; reordering the enum changes them.
        return -code.ordinal();
    }

    @Override
    public Result fromSoapBody(SoapObject response) {
        // This result is built directly from a CODE, never parsed; both factories return null.
        return null;
    }

    @Override
    public Result fromXML(String xml) {
        return null;
    }
}
