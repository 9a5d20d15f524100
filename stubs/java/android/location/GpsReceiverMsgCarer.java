package android.location;

/**
 * Stand-in for the device framework's GpsReceiverMsgCarer (not in the platform SDK): a carer that
 * the framework's GPS layer runs each receiver message through. Its two members keep the short
 * names that the project's code overrides.
 */
public abstract class GpsReceiverMsgCarer {
    /** A message coming from the GPS receiver; returns what is handed on. */
    public abstract byte[] a(byte[] message);

    /** A message going to the GPS receiver; returns what is handed on. */
    public abstract byte[] b(byte[] message);
}
