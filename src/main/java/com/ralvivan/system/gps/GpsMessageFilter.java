/*
 * Sends raw data to the GPS provider and installs at most one pass-through filter on the messages
 * exchanged with the GPS receiver. init must be called once with a LocationManager before
 * getInstance, which throws until then. setFilter registers the filter's carer through
 * GpsReceiverMsgCarers and only records the filter if that registration succeeds; clearFilter
 * unregisters it and clears the slot. A filter subclass implements two byte-array handlers, one
 * for each direction, and its private carer forwards to them.
 */
package com.ralvivan.system.gps;

import android.location.GpsReceiverMsgCarer;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class GpsMessageFilter {
    private final LocationManager locationManager;
    /**
     * Static slot holding the single active filter; all reads and writes also synchronize on it.
     */
    private static final AtomicReference<PassThroughFilter> filter = new AtomicReference<GpsMessageFilter.PassThroughFilter>();

    private static GpsMessageFilter instance = null;

    synchronized public static void init(LocationManager locationManager) {
        if (null == locationManager)
            throw new IllegalArgumentException();
        // A second init throws instead of replacing the existing instance.
        if (instance != null)
            throw new IllegalStateException("has been initialized");
        instance = new GpsMessageFilter(locationManager);
    }

    synchronized public static Boolean isInitialized() {
        return instance != null;
    }

    synchronized public static GpsMessageFilter getInstance() throws IllegalStateException {
        if (instance == null)
            throw new IllegalStateException("not initialized");
        return instance;
    }

    private GpsMessageFilter(LocationManager locationManager) {
        if (null == locationManager)
            throw new IllegalArgumentException();
        this.locationManager = locationManager;
    }

    synchronized public void sendRawData(byte[] data) throws IOException {
        Bundle bundle = new Bundle();
        // The bytes go into a Bundle under the key "rawdata" and are sent as the "_rawdata_" extra
        // command to the GPS provider.
        bundle.putByteArray("rawdata", data);
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "_rawdata_", bundle);
    }

    synchronized public PassThroughFilter getFilter() {
        synchronized (filter) {
            return filter.get();
        }
    }

    synchronized public Boolean setFilter(PassThroughFilter filter2) {
        if (filter2 == null)
            throw new IllegalArgumentException();
        synchronized (filter) {
            // Only one filter may be active; setting another without clearing first throws.
            if (filter.get() != null)
                throw new IllegalStateException(" a filter already had been set,multi-filter is not supported");
            // If registration of the carer fails, false is returned and the slot stays empty, so a
            // later setFilter can retry.
            if (false == GpsReceiverMsgCarers.add(locationManager, filter2.getCarer()))
                return false;
            filter.set(filter2);
            return true;
        }
    }

    synchronized public void clearFilter() {
        synchronized (filter) {
            if (filter.get() == null)
                throw new IllegalStateException(" no filter had been set");
            // The carer is unregistered before the slot is cleared, so the LocationManager is
            // never left holding a carer that the slot no longer refers to.
            GpsReceiverMsgCarers.remove(locationManager, filter.get().getCarer());
            filter.set(null);
        }
    }


    public static abstract class PassThroughFilter {
        private GpsReceiverMsgCarer getCarer() {
            return carer;
        }

        public abstract byte[] handleMessageToReceiver(byte[] message);

        public abstract byte[] handleMessageFromReceiver(byte[] message);

        /**
         * Adapter handed to the location layer; each direction calls the matching abstract handler
         * and returns its bytes as the handler's result.
         */
        private final GpsReceiverMsgCarer carer = new GpsMiddleLayerGpsReceiverMsgCarerProxyAbstract() {

            @Override
            public byte[] handlePassThroughMessageToReceiver(byte[] message) {
                return handleMessageToReceiver(message);
            }

            @Override
            public byte[] handlePassThroughMessageFromReceiver(byte[] message) {
                return handleMessageFromReceiver(message);
            }

        };
    }

}
