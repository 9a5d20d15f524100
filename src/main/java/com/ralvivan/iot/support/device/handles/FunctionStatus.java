/*
 * Tracks which device functions hold power and refuses a function while an incompatible one is
 * powered. Each constant owns a SharedCounter named from its tag, and one static FlagLock is taken
 * around every read and change of those counters. obtain checks the local count and asks
 * findConflicts for powered functions that the Collisions map marks as not compatible. It
 * increments the counter only when none are found; relinquish decrements it. Two constants share
 * DeviceType.Barcode, and fromFunction picks between them by the configured scanner model.
 */
package com.ralvivan.iot.support.device.handles;

import com.ralvivan.iot.core.ipc.shared.counter.SharedCounter;
import com.ralvivan.iot.core.ipc.shared.lock.FlagLock;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

enum FunctionStatus {
    Barcode(DeviceType.Barcode, "Barcode"),
    /**
     * Shares DeviceType.Barcode with the constant above. Its counter name comes from the tag
     * string, so changing a tag points the constant at a different shared counter.
     */
    BarcodeOf2100(DeviceType.Barcode, "Barcode0f2100"),
    FingerPrint(DeviceType.FingerPrint, "FingerPrint"),
    Lf(DeviceType.Lf, "Lf"),
    Uhf(DeviceType.Uhf, "Uhf"),
    FarIr(DeviceType.FarIr, "FarIr"),
    HfB(DeviceType.HfB, "HfB"),
    InfraredThermometer(DeviceType.InfraredThermometer, "InfraredThermometer"),
    LaserRanging(DeviceType.LaserRanging, "LaserRanging")
    ;

    private static final String TAG = "FunctionStatement";
    /**
     * A local count of 1 means held here, and the checks below keep it at 0 or 1; a nonzero global
     * count means powered.
     */
    private final SharedCounter counter;
    /**
     * One lock for all constants, taken around every counter access in this enum.
     */
    private static final FlagLock functionLocker = FlagLock.create("functionLocker");

    private final DeviceType function;

    public DeviceType getFunction() {
        return function;
    }


    FunctionStatus(DeviceType from, String tag) {
        this.function = from;
        counter = SharedCounter.create(SharedCounter.Area.Data2, "FunctionPowerStatementFlag." + tag);
    }

    public static FunctionStatus fromFunction(DeviceType from) {

        // Only Barcode, FarIr, FingerPrint, Lf, Uhf and LaserRanging are mapped; HfB,
        // InfraredThermometer and any other type fall to the default and throw
        // IllegalArgumentException.
        switch (from) {
            case Barcode: {
                // ZebraSE2100 selects BarcodeOf2100; any other configured model selects Barcode.
                switch (ProductManager.getInstance().getReaderBase().getBridge().getConfig().get()) {
                    case ZebraSE2100:

                        return BarcodeOf2100;
                    default:

                        return Barcode;
                }
            }
            case FarIr: {
                return FarIr;
            }
            case FingerPrint: {
                return FingerPrint;
            }
            case Lf: {
                return Lf;
            }
            case Uhf: {
                return Uhf;
            }
            case LaserRanging: {
                return LaserRanging;
            }

            default: {
                throw new IllegalArgumentException();
            }
        }

    }

    public static synchronized Set<FunctionStatus> conflictsOf(DeviceType wannaFunction) {
        return findConflicts(fromFunction(wannaFunction));
    }

    /**
     * Functions that are powered and marked as not compatible with the given one.
     */
    public static synchronized Set<FunctionStatus> findConflicts(FunctionStatus wannaFunction) {
        Set<FunctionStatus> conflicts = new HashSet<>();
        // A function already held here returns the empty set without taking the lock or reading
        // the map.
        if (wannaFunction.isObtained()) {
            return Collections.<FunctionStatus>unmodifiableSet(conflicts);
        }
        try {
            functionLocker.lock();

            HashMap<FunctionStatus, Boolean> conflictsMap = new HashMap<FunctionStatus, Boolean>();
            conflictsMap.putAll((Map<FunctionStatus, Boolean>) Collisions.conflictMap().get(wannaFunction));
            for (FunctionStatus functionStatus : conflictsMap.keySet()) {
                // Only an explicit false counts as a conflict; a true or absent entry lets the two
                // run together. Example: a map of {FarIr=false, Lf=true}, with FarIr's global
                // count at 1 and Lf's at 2, yields {FarIr}.
                if (conflictsMap.get(functionStatus) != null && !conflictsMap.get(functionStatus)) {

                    if (functionStatus.isPowered()) {
                        conflicts.add(functionStatus);
                    }
                }
            }
        } finally {
            functionLocker.unlock();
        }
        return Collections.<FunctionStatus>unmodifiableSet(conflicts);
    }

    public synchronized boolean isBusy() {
        try {

            functionLocker.lock();
            // True when the counter has any count besides the local one.
            return counter.shared().getOtherCount() != 0;
        } finally {
            functionLocker.unlock();
        }
    }

    public synchronized boolean isPowered() {
        try {

            functionLocker.lock();
            // Any nonzero global count counts as powered, whoever holds it.
            return counter.shared().getGlobalCount() != 0;
        } finally {
            functionLocker.unlock();
        }
    }


    public Set<DeviceType> obtain() {
        Set<DeviceType> conflicts;

        // The class monitor is taken before functionLocker, in the same order as findConflicts.
        synchronized (FunctionStatus.class) {
            try {
                functionLocker.lock();


                final int countBefore = counter.getLocalCount();
                // The local count must be 0 or 1; anything else fails the state check before
                // anything changes.
                Preconditions.checkState(countBefore == 0 || countBefore == 1, "count of " + function + " should in [0,1],but " + countBefore);
                // Already held here: returns an empty set and does not increment again. An empty
                // result therefore means held, whether the hold is new or old.
                if (countBefore > 0) {
                    if (GatedLog.isEnabled()) GatedLog.debug(TAG, "obtain:", function.name(), " is locked here");
                    conflicts = new HashSet<>();
                } else {
                    Set<FunctionStatus> conflictsStatusSet = findConflicts(this);

                    if (conflictsStatusSet.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (FunctionStatus functionStatus : conflictsStatusSet) {
                            stringBuilder.append(" " + functionStatus.name());
                        }
                        if (GatedLog.isEnabled())
                            GatedLog.debug(TAG, "obtain:" + function.name() + " failed with collision :" + stringBuilder.toString());
                        HashSet<DeviceType> deviceTypes = new HashSet<DeviceType>();
                        // Barcode and BarcodeOf2100 both map to DeviceType.Barcode, so they
                        // collapse into one entry here.
                        for (FunctionStatus functionStatus : conflictsStatusSet) {
                            deviceTypes.add(functionStatus.function);
                        }
                        conflicts = Collections.<DeviceType>unmodifiableSet(deviceTypes);
                    } else {
                        if (GatedLog.isEnabled())
                            GatedLog.verbose(TAG, "obtain:", function.name(), " is not locked here");
                        // Increments only when no conflict was found; a refused obtain leaves the
                        // counter as it was.
                        counter.shared().increase();
                        if (GatedLog.isEnabled())
                            GatedLog.debug(TAG, "obtain:" + function.name() + " relock success");
                        conflicts = new HashSet<DeviceType>();
                    }
                }
            } finally {
                functionLocker.unlock();
            }
        }


        return conflicts;
    }


    public synchronized boolean isObtained() {
        int isObtainedHere;
        try {
            functionLocker.lock();
            final int combinedCount = counter.getLocalCount();
            isObtainedHere = combinedCount;
            Preconditions.checkState(isObtainedHere == 0 || isObtainedHere == 1, "count of " + function + " should in [0,1],but " + isObtainedHere);
        } finally {
            functionLocker.unlock();
        }
        return isObtainedHere != 0;
    }

    public synchronized void relinquish() {
        try {
            functionLocker.lock();

            final int countBefore = counter.getLocalCount();
            Preconditions.checkState(countBefore == 0 || countBefore == 1, "count of " + function + " should in [0,1],but " + countBefore);
            // At local count 0 nothing is decremented, so relinquishing an unheld function changes
            // nothing.
            if (countBefore > 0) {
                this.counter.shared().decrease();
            }

        } finally {
            functionLocker.unlock();
        }

    }


}
