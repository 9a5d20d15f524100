/*
 * Decides which hardware functions may be claimed by checking a conflict table against claim
 * counts that every process can see. obtain refuses a claim while a conflicting module has any
 * holder; otherwise it adds one to this module's count. release removes this process's claim.
 * isObtained, isEnabled and hasHolder read the counts. forDeviceType and getConflicts map a
 * DeviceType onto a constant. Each process holds at most one claim per module: obtain, isObtained
 * and release fail the state check if the local count is outside 0 to 1.
 */
package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.core.base.util.lock.FlagLock;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each constant owns a persisted claim count keyed "FunctionPowerStatementFlag." plus its key; all
 * share one lock named "functionLocker", so checks and claims are serialised across processes
 * using that lock.
 */
public enum FunctionModule {
    Barcode(DeviceType.Barcode, "Barcode"),
    BarcodeOf2100(DeviceType.Barcode, "Barcode0f2100"),
    FingerPrint(DeviceType.FingerPrint, "FingerPrint"),
    Lf(DeviceType.Lf, "Lf"),
    Uhf(DeviceType.Uhf, "Uhf"),
    FarIr(DeviceType.FarIr, "FarIr"),
    LaserIrMeter(DeviceType.LaserIrMeter, "LaserIrMeter"),
    HfB(DeviceType.HfB, "HfB"),
    InfraredThermometer(DeviceType.InfraredThermometer, "InfraredThermometer"),
    LaserRanging(DeviceType.LaserRanging, "LaserRanging"),
    Idcard(DeviceType.Idcard, "Idcard"),
    SamCard(DeviceType.SamCard, "SamCard"),
    ;

    private final static String TAG = "FunctionStatement";
    private static final FlagLock lock = FlagLock.createLock("functionLocker");


    private final DeviceType function;
    /**
     * localCount gives this process's claims; globalCount, read through claims, gives the total
     * across processes.
     */
    private final UseCounter powerFlag;

    FunctionModule(DeviceType function, String functionFlagKey) {
        this.function = function;
        powerFlag = UseCounter.create(UseCounter.StorageLocation.Data2, "FunctionPowerStatementFlag." + functionFlagKey);
    }

    public DeviceType getFunction() {
        return function;
    }


    /**
     * Barcode depends on the stored scanner model, which selects BarcodeOf2100 for its one
     * special-cased model and Barcode for all others. Types with no case, such as LaserIrMeter,
     * HfB and InfraredThermometer, throw IllegalArgumentException.
     */
    public static FunctionModule forDeviceType(DeviceType deviceType) {
        switch (deviceType) {
            case Barcode:
                switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
                    case ZebraSE2100:
                        return BarcodeOf2100;
                    default:
                        return Barcode;
                }
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf;
            case FarIr:
                return FarIr;
            case LaserRanging:
                return LaserRanging;
            case Idcard:
                return Idcard;
            case SamCard:
                return SamCard;
            default:
                throw new IllegalArgumentException();
        }
    }

    public synchronized static Set<FunctionModule> getConflicts(DeviceType deviceType) {
        return findCollisions(forDeviceType(deviceType));
    }

    public synchronized static Set<FunctionModule> findCollisions(FunctionModule functionModule) {
        // A module already claimed here reports no collisions, so checking one's own claim never
        // blocks it.
        if (functionModule.isObtained()) return Collections.unmodifiableSet(new HashSet<FunctionModule>());
        HashSet<FunctionModule> collisions = new HashSet<FunctionModule>();
        try {
            lock.acquire();
            HashMap<FunctionModule, Boolean> needLock = new HashMap<FunctionModule, Boolean>();
            {//与此方法相关的模块填充需要检查的功能
                // ConflictTable must hold an entry for the module, since putAll on a null map
                // throws NullPointerException.
                needLock.putAll(ConflictTable.getTable().get(functionModule));
            }
            for (FunctionModule functionModule2 : needLock.keySet()) {
                // Only partners mapped to false count; those mapped to true or null are ignored. A
                // false partner collides only while some process, this one included, holds it. For
                // example, if the entry for Uhf maps Lf to false and another process holds Lf, the
                // result is {Lf}.
                if (needLock.get(functionModule2) != null && needLock.get(functionModule2) == false &&
                        functionModule2.hasHolder()) {
                    collisions.add(functionModule2);
                }
            }
            return Collections.unmodifiableSet(collisions);
        } finally {
            lock.release();
        }
    }

    /**
     * 把声明加在目前操作系统中
     */
    public Set<DeviceType> obtain() {
        try {
            lock.acquire();
            int currentCount = powerFlag.localCount();
            Preconditions.checkState(currentCount == 0 || currentCount == 1, "count of " + function + " should in [0,1],but " + currentCount);
            // The module is already held here, so nothing changes, and the empty set signals that
            // the claim stands.
            if (currentCount > 0) {
                if (GatedLog.isEnabled())
                    GatedLog.debug(TAG, "obtain:", function.name(), " is locked here");
                return new HashSet<DeviceType>();
            } else {
                // The collision check and claims(1) run under the same functionLocker hold, so a
                // partner cannot be claimed through obtain in between.
                Set<FunctionModule> collisions = findCollisions(this);
                if (collisions.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (FunctionModule functionModule : collisions) {
                        sb.append(" " + functionModule.name());
                    }
                    if (GatedLog.isEnabled())
                        GatedLog.debug(TAG, "obtain:" + function.name() + " failed with collision :" + sb.toString());
                    // Barcode and BarcodeOf2100 share DeviceType.Barcode, so if both clash they
                    // collapse to one entry.
                    Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
                    for (FunctionModule functionModule : collisions) {
                        deviceTypes.add(functionModule.function);
                    }
                    return Collections.unmodifiableSet(deviceTypes);
                } else {
                    if (GatedLog.isEnabled())
                        GatedLog.verbose(TAG, "obtain:", function.name(), " is not locked here");
                    claims(1);
                    if (GatedLog.isEnabled())
                        GatedLog.debug(TAG, "obtain:" + function.name() + " relock success");
                    return new HashSet<DeviceType>();
                }
            }
        } finally {
            lock.release();
        }
    }

    public synchronized boolean isEnabled() {
        try {
            lock.acquire();
            // Subtracts this process's claims from the total, so the result is true only when
            // another process holds the module. A global count of 2 and a local count of 1 give 1,
            // which is true; 1 and 1 give 0, which is false.
            return claims(0) - powerFlag.localCount() != 0;
        } finally {
            lock.release();
        }
    }

    public synchronized boolean hasHolder() {
        try {
            lock.acquire();
            // Counts every process, this one included.
            return claims(0) != 0;
        } finally {
            lock.release();
        }
    }

    /**
     * Changes this function's claim count by the step under the count's own lock and returns the
     * count of all processes together.
     */
    private int claims(int step) {
        UseCounter.FileCounter flag = powerFlag.fileCounter();
        flag.lock();
        try {
            // A zero step changes nothing and just reads the global count.
            if (step > 0) flag.increase();
            if (step < 0) flag.decrease();
            return flag.globalCount();
        } finally {
            flag.unlock();
        }
    }

    public synchronized boolean isObtained() {
        try {
            lock.acquire();
            int currentCount = powerFlag.localCount();
            Preconditions.checkState(currentCount == 0 || currentCount == 1, "count of " + function + " should in [0,1],but " + currentCount);
            if (currentCount == 0) return false;
            return true;
        } finally {
            lock.release();
        }
    }


    /**
     * 释放自己的当前声明
     */
    public synchronized void release() {
        try {
            lock.acquire();
            int currentCount = powerFlag.localCount();
            Preconditions.checkState(currentCount == 0 || currentCount == 1, "count of " + function + " should in [0,1],but " + currentCount);
            // Without a claim here this is a no-op, so the global count never drops on behalf of
            // another process.
            if (currentCount > 0) {
                claims(-1);
            }
        } finally {
            lock.release();
        }

    }

}
