/*
 * Gives one process-wide controller over the platform's "gps" location provider. The controller
 * must be created with initialize before getInstance will return it. It sends raw byte commands
 * through LocationManager.sendExtraCommand. It also keeps at most one MsgFilter, whose carer
 * object is registered with GpsReceiverMsgCarers so that filterIncoming and filterOutgoing see the
 * receiver's messages. The filter slot is static and locked through currentFilter.
 */
package com.ralvivan.gps.filter;

import android.location.GpsReceiverMsgCarer;
import android.location.LocationManager;
import android.os.Bundle;

import com.ralvivan.system.gps.GpsReceiverMsgCarers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class GpsControl {
    private static GpsControl instance;

    /**
     * Can run only once. A second call throws even when given the same manager, and it is
     * synchronized on the class together with getInstance and isInitialized.
     */
    public static synchronized void initialize(LocationManager locManager) {
        if (locManager == null) {
            throw new IllegalArgumentException();
        }
        if (instance != null) {
            throw new IllegalStateException("has been initialized");
        }
        instance = new GpsControl(locManager);

    }

    public static synchronized Boolean isInitialized() {
        return instance != null;
    }

    /**
     * Throws until initialize has succeeded.
     */
    public static synchronized GpsControl getInstance() throws IllegalStateException {
        if (instance == null) {
            throw new IllegalStateException("not initialized");
        }
        return instance;
    }

    private final LocationManager locationManager;

    private GpsControl(LocationManager locManager) {
        if (locManager == null) {
            throw new IllegalArgumentException();
        }
        this.locationManager = locManager;
    }

    /**
     * Wraps data in a Bundle under the "rawdata" key and hands it to the "gps" provider as the
     * "_rawdata_" extra command.
     */
    public synchronized void sendRawData(byte[] data) throws IOException {
        Bundle bundle = new Bundle();
        bundle.putByteArray("rawdata", data);
        this.locationManager.sendExtraCommand("gps", "_rawdata_", bundle);
    }

    /**
     * Holds null when no filter is installed, and a second filter cannot be added until
     * removeFilter clears it.
     */
    private static final AtomicReference<MsgFilter> currentFilter = new AtomicReference<MsgFilter>();

    synchronized public MsgFilter getFilter() {
        synchronized (currentFilter) {
            return currentFilter.get();
        }
    }

    /**
     * Registers the filter's carer first, and records the filter only if registration reports
     * success. A false result therefore leaves the slot empty, and the call can be retried.
     */
    synchronized public Boolean addFilter(MsgFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException();
        }
        synchronized (currentFilter) {
            if (currentFilter.get() != null) {
                throw new IllegalStateException(" a filter already had been set,multi-filter is not supported");
            }

            if (GpsReceiverMsgCarers.add(this.locationManager, filter.getCarer())) {
                currentFilter.set(filter);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * （线程安全）
     * 移除当前的滤波器.如果当前滤波器不存在,抛出IllegalStateException.
     *
     * @hide
     */
    synchronized public void removeFilter() {
        // Unregisters the exact carer object that addFilter registered, then empties the slot so a
        // new filter can be added.
        synchronized (currentFilter) {
            if (currentFilter.get() == null) {
                throw new IllegalStateException(" no filter had been set");
            }
            GpsReceiverMsgCarers.remove(this.locationManager, currentFilter.get().getCarer());
            currentFilter.set(null);
        }
    }


    public abstract static class MsgFilter {
        /**
         * Adapter created once per filter: a forwards to filterIncoming and b forwards to
         * filterOutgoing, returning their bytes.
         */
        private final GpsReceiverMsgCarer carer = new GpsReceiverMsgCarer() {
            @Override
            public byte[] a(byte[] msg) {
                return filterIncoming(msg);
            }

            @Override
            public byte[] b(byte[] msg) {
                return filterOutgoing(msg);
            }
        };

        /**
         * Returns the same carer object on every call, which lets removeFilter match what
         * addFilter registered. Only GpsControl can reach it, because it is private to this nested
         * class.
         */
        private GpsReceiverMsgCarer getCarer() {
            return carer;
        }

        public abstract byte[] filterIncoming(byte[] msg);

        public abstract byte[] filterOutgoing(byte[] msg);
    }
}
