/*
 * Mutual exclusion between device functions, backed by one use counter per function stored under
 * Data2, with a local count for this process and a global count across processes. obtain claims a
 * function only when findConflicts reports no conflicting function in use, and then increments the
 * counter; release decrements it. The local count is held to zero or one, so repeated obtain calls
 * do not stack. ConflictTable decides which functions are checked against each other, and the
 * static FlagLock surrounds every counter read and change.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.core.base.util.lock.FlagLock;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 互斥设备状态<br>
 * 为了使同一互斥组中的设备被互斥使用，故对每种功能进行占用计数
 *
 * @see #findConflictsOf(ProductManager.DeviceType)
 * @see #findConflicts(FunctionStatement)
 */
enum FunctionStatement {
    Barcode(ProductManager.DeviceType.Barcode, "Barcode"),
    FingerPrint(ProductManager.DeviceType.FingerPrint, "FingerPrint"),
    Lf(ProductManager.DeviceType.Lf, "Lf"),
    Uhf_Inner(ProductManager.DeviceType.Uhf, "Uhf_Inner");
    private final static String TAG = "FunctionStatement";
    /**
     * Shared by all constants; each method here that touches a counter does so while holding it.
     */
    private final static FlagLock LOCK = FlagLock.createLock("functionLocker");
    private final ProductManager.DeviceType type;
    private final UseCounter counter;

    FunctionStatement(ProductManager.DeviceType type, String settingPath) {
        this.type = type;
        // Counter names come from settingPath, e.g. Uhf_Inner's counter is
        // "FunctionPowerStatementFlag.Uhf_Inner", so the strings must stay distinct per constant.
        this.counter = UseCounter.create(UseCounter.StorageLocation.Data2, "FunctionPowerStatementFlag." + settingPath);
    }

    public ProductManager.DeviceType getType() {
        return type;
    }

    /**
     * Uhf maps to Uhf_Inner; any type not listed falls through to IllegalArgumentException.
     */
    public static FunctionStatement forType(ProductManager.DeviceType type) {
        switch (type) {
            case Barcode:
                return Barcode;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf_Inner;
        }
        throw new IllegalArgumentException();
    }

    /**
     * 检查与给出设备类型互斥且正在使用的功能集合<br>
     *
     * @see #findConflicts(FunctionStatement)
     */
    public static synchronized Set<FunctionStatement> findConflictsOf(ProductManager.DeviceType type) {
        return FunctionStatement.findConflicts(FunctionStatement.forType(type));
    }


    /**
     * 检查与给出功能互斥且正在使用的功能集合<br>
     * 如果给出的功能已被本进程占用，则返回空集合<br>
     *
     * @see #forType(ProductManager.DeviceType)
     */
    public static Set<FunctionStatement> findConflicts(FunctionStatement functionStatement) {
        // Returns before taking the lock when this process already holds the function, so a held
        // function reports no conflicts.
        if (functionStatement.isLocallyHeld())
            return Collections.unmodifiableSet(new HashSet<FunctionStatement>());
        final Set<FunctionStatement> mutual = new HashSet<>();
        try {
            LOCK.acquire();
            final Map<FunctionStatement, Boolean> found = new HashMap<>();

            // Copies this function's row from ConflictTable so the loop below reads a private map
            // while the lock is held.
            found.putAll(ConflictTable.table().get(functionStatement));

            for (FunctionStatement key : found.keySet()) {
                // Entries mapped to null or true are skipped; a key mapped to false is reported
                // when its global count is non-zero, e.g. a row {Lf=false, Barcode=true} with Lf
                // in use in any process yields {Lf}.
                if (found.get(key) == null || found.get(key))
                    continue;

                if (key.isInUse())
                    mutual.add(key);

            }
        } finally {
            LOCK.release();
        }
        return Collections.unmodifiableSet(mutual);

    }

    /**
     * 抢占本进程中自身的节点<br>
     * 如果该设备已被本进程占用则抢占成功，但占用计数不变<br>
     *
     * @return 与之存在冲突的设备类型集合, 如果抢占成功返回空集合 <br>
     * <p>
     * 注：<br>
     * 已经被别的进程使用的互斥设备会导致返回的冲突集合中包含该设备<br>
     * </p>
     */
    public Set<ProductManager.DeviceType> obtain() {
        try {
            LOCK.acquire();
            // This process's share of the counter; the state check rejects anything outside [0,1].
            final int count = counter.localCount();

            Preconditions.checkState(count == 0 || count == 1, "count of " + type + " should in [0,1],but " + count);

            // Already held here: succeed without incrementing, so the local count stays at one.
            if (count > 0) {
                if (GatedLog.isEnabled())
                    GatedLog.debug(TAG, "obtain:", type.name(), " is locked here");
                return new HashSet<>();
            }

            final Set<FunctionStatement> deviceTypeSet = FunctionStatement.findConflicts(this);


            // Conflicts found: nothing is claimed, and the conflicting constants are turned into
            // their DeviceTypes for the caller.
            if (deviceTypeSet.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (FunctionStatement f : deviceTypeSet)
                    builder.append(" " + f.name());
                if (GatedLog.isEnabled())
                    GatedLog.debug(TAG, "obtain:" + type.name() + " failed with collision :" + builder.toString());

                Set<ProductManager.DeviceType> r = new HashSet<ProductManager.DeviceType>();
                for (FunctionStatement f : deviceTypeSet)
                    r.add(f.type);
                return Collections.unmodifiableSet(r);
            } else {
                if (GatedLog.isEnabled())
                    GatedLog.verbose(TAG, "obtain:", type.name(), " is not locked here");
                // The increment runs while LOCK is still held, keeping the conflict check and the
                // claim in one locked section.
                counter.fileCounter().increase();
                if (GatedLog.isEnabled())
                    GatedLog.debug(TAG, "obtain:" + type.name() + " relock success");
                return new HashSet<>();
            }


        } finally {
            LOCK.release();
        }
    }


    /**
     * 返回全局的使用者计数是否非零
     */
    public synchronized boolean hasGlobalUsers() {
        try {
            LOCK.acquire();
            int globalUseCountOfType = counter.fileCounter().globalUserCount();
            return 0 != globalUseCountOfType;
        } finally {
            LOCK.release();
        }
    }


    /**
     * 返回本类型的全局计数（含其他进程）是否非零<br>
     *
     * @return 是true, 否则false
     */
    public boolean isInUse() {
        try {
            LOCK.acquire();
            int globalUseCountOfType = counter.fileCounter().globalCount();
            return 0 != globalUseCountOfType;
        } finally {
            LOCK.release();
        }
    }

    /**
     * 返回本进程是否占用了本类型<br>
     * <pre>
     * 用法：
     * 1、obtain()返回非空，即抢占失败，可以调用本方法来查看是否被本进程占用
     * 2、通过调用obtain()到release()期间调用本方法
     * </pre>
     *
     * @return 是 true, 否则 false
     */
    public boolean isLocallyHeld() {
        try {
            LOCK.acquire();
            int count = counter.localCount();
            Preconditions.checkState(count == 0 || count == 1, "count of " + type + " should in [0,1],but " + count);
            return count != 0;
        } finally {
            LOCK.release();
        }
    }

    public synchronized void release() {
        try {
            LOCK.acquire();
            int count = counter.localCount();
            Preconditions.checkState(count == 0 || count == 1, "count of " + type + " should in [0,1],but " + count);
            // Releasing when not held here leaves the counter unchanged, so a second release has
            // no effect.
            if (count > 0) {
                counter.fileCounter().decrease();
            }
        } finally {
            LOCK.release();
        }
    }


}
