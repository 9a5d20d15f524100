package com.ralvivan.system.gps;

import android.location.GpsReceiverMsgCarer;

/**
 * Gives the framework carer's two members readable names: a() carries a message from the
 * receiver, b() a message to it.
 */
public abstract class GpsMiddleLayerGpsReceiverMsgCarerProxyAbstract extends GpsReceiverMsgCarer {
    public abstract byte[] handlePassThroughMessageToReceiver(byte[] message);

    public abstract byte[] handlePassThroughMessageFromReceiver(byte[] message);

    /**
     * Final, so subclasses cannot rebind the framework's members. Note the crossing: a() goes to
     * the from-receiver handler and b() to the to-receiver one.
     */
    @Override
    public final byte[] a(byte[] message) {
        return handlePassThroughMessageFromReceiver(message);
    }

    @Override
    public final byte[] b(byte[] message) {
        return handlePassThroughMessageToReceiver(message);
    }
}
