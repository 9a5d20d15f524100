/*
 * Lists the lockable functions. Each constant pairs a DeviceType with its own FlagLock and a fixed
 * power mode for each of eleven SysfsPins. tryObtain asks findCollisions whether any function that
 * CollisionTable marks as conflicting is currently taken, and acquires this function's flag only
 * if none is. release gives the flag back. Once the flag is held, enableFunction and
 * disableFunction drive the pins by their modes. Flag access runs under the static LOCK, and
 * forDevice maps a DeviceType to a constant using the current barcode model or RF build mode.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.core.base.util.lock.FlagLock;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.Components.RfModule.RfBuildMode;
import com.ralvivan.iot.support.device.SystemControl;
import com.ralvivan.iot.support.device2.GatedLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 功能的互斥锁, 以及启用/停用功能时各引脚的动作
 */
enum FunctionLock {
    /**
     * Arguments follow the constructor order (scan, DC-in, UHF, LF, RFID 5V, 3V3, print IO, RFID
     * IO1, IO2, UART A, UART B): enable raises scan enable and lowers both UART lines; disable
     * lowers scan enable and leaves the UART lines low.
     */
    Barcode(DeviceType.Barcode,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.INVERTED,
            SystemControl.PowerNode.PowerMode.INVERTED,
            "Barcode"
    ),
    /**
     * Every pin is ALWAYS, so enableFunction and disableFunction touch no pin and the constant
     * only gives mutual exclusion.
     */
    BarcodeOfSe4710(DeviceType.Barcode,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            "BarcodeOfZebraSe4710"
    ),
    BarcodeOfHoneywellN6603(DeviceType.Barcode,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            "BarcodeOfHoneywellN6603"
    ),
    /**
     * Enable raises UART A and lowers UART B; disable lowers UART A only.
     */
    FingerPrint(DeviceType.FingerPrint,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.INVERTED,
            "FingerPrint"
    ),
    /**
     * Same pin pattern as FingerPrint but a separate flag, so whether the two exclude each other
     * depends on CollisionTable.
     */
    Printer(DeviceType.Printer,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.INVERTED,
            "Printer"
    ),
    /**
     * Enable raises UHF and UART B and lowers UART A; disable lowers UHF and UART B, and UART A
     * stays low.
     */
    UhfOuter(DeviceType.Uhf,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.INVERTED,
            SystemControl.PowerNode.PowerMode.NORMAL,
            "UhfOuter"
    ),

    /**
     * Differs from UhfOuter only in UART A, which is raised on enable and lowered on disable.
     */
    UhfInner(DeviceType.Uhf,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.NORMAL,
            "UhfInner"
    ),
    /**
     * The LF power pin itself is ALWAYS; only both UART lines are raised and lowered.
     */
    Lf(DeviceType.Lf,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.NORMAL,
            "Lf"
    ),
    FarIr(DeviceType.FarIr,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.NORMAL,
            SystemControl.PowerNode.PowerMode.NORMAL,
            "FarIr"
    ),
    /**
     * All ALWAYS: the lock only provides mutual exclusion, and the pins are driven by the handle's
     * own power calls.
     */
    Rs485(DeviceType.Rs485,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            "Rs485"
    ),
    InfraredThermometer(DeviceType.InfraredThermometer,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            SystemControl.PowerNode.PowerMode.ALWAYS,
            "InfraredThermometer"
    ),
    ;

    private final static String TAG        = "FunctionStatement";
    /**
     * Per-constant flag named with the prefix plus flagId; collision checks query isFree,
     * ownership checks query isLockedHere.
     */
    private final       FlagLock lockFlag;
    /**
     * Reported back in collision sets; several constants share Barcode or Uhf, so a device type
     * alone does not identify a constant.
     */
    final               DeviceType                              function;
    /**
     * 各引脚在 {@link #enableFunction()} 与 {@link #disableFunction()} 时的动作:<br>
     * NORMAL 启用时置高, 停用时置低; INVERTED 启用时置低; ALWAYS 不动
     */
    private final       Map<SysfsPin, SystemControl.PowerNode.PowerMode> pinStates;

    FunctionLock(
            DeviceType function,
            SystemControl.PowerNode.PowerMode stateOfScanEn,
            SystemControl.PowerNode.PowerMode stateOfDcInEn,
            SystemControl.PowerNode.PowerMode stateOfUhf5VEn,
            SystemControl.PowerNode.PowerMode stateOfLf5VEn,
            SystemControl.PowerNode.PowerMode stateOfRfid5vEn,
            SystemControl.PowerNode.PowerMode stateOfReservedIo3v3En,
            SystemControl.PowerNode.PowerMode stateOfReservedPrintIo,
            SystemControl.PowerNode.PowerMode stateOfReservedRfidIo1,
            SystemControl.PowerNode.PowerMode stateOfReservedRfidIo2,
            SystemControl.PowerNode.PowerMode stateOfUartA,
            SystemControl.PowerNode.PowerMode stateOfUartB,
            String flagId
    ) {
        this.function = function;

        // The map is a HashMap, so enable and disable visit pins in hash order, not argument
        // order; no pin sequence can be relied on.
        Map<SysfsPin, SystemControl.PowerNode.PowerMode> statesBuilder = new HashMap<>();
        statesBuilder.put(SysfsPin.xt_scan_en, stateOfScanEn);
        statesBuilder.put(SysfsPin.xt_dc_in_en, stateOfDcInEn);
        statesBuilder.put(SysfsPin.xt_uhf_en, stateOfUhf5VEn);
        statesBuilder.put(SysfsPin.xt_lf_en, stateOfLf5VEn);
        statesBuilder.put(SysfsPin.xt_rfid_5v_en, stateOfRfid5vEn);
        statesBuilder.put(SysfsPin.xt_reserved_io_3v3_en, stateOfReservedIo3v3En);
        statesBuilder.put(SysfsPin.xt_reserved_print_io, stateOfReservedPrintIo);
        statesBuilder.put(SysfsPin.xt_reserved_rfid_io1, stateOfReservedRfidIo1);
        statesBuilder.put(SysfsPin.xt_reserved_rfid_io2, stateOfReservedRfidIo2);
        statesBuilder.put(SysfsPin.xt_uart_a, stateOfUartA);
        statesBuilder.put(SysfsPin.xt_uart_b, stateOfUartB);
        this.pinStates = Collections.unmodifiableMap(statesBuilder);
        this.lockFlag = FlagLock.createFlag("FunctionPowerStatementFlag" + "." + flagId);
    }

    /**
     * 检查某个功能的冲突情况
     *
     * @return 无值表示无冲突
     */
    synchronized public static Set<FunctionLock> collisionsFor(DeviceType function) {
        // Goes through forDevice, so device types without a case there, such as Rs485 or
        // InfraredThermometer, throw IllegalArgumentException.
        return findCollisions(forDevice(function));
    }

    /**
     * 检查某个互斥锁的冲突情况
     *
     * @return 无值表示无冲突
     */
    synchronized public static Set<FunctionLock> findCollisions(FunctionLock functionPowerStatement) {
        // A lock already held here gives the same empty result as "no collisions".
        if (functionPowerStatement.isLocked()) {
            return Collections.unmodifiableSet(new HashSet<FunctionLock>());
        } else {
            HashSet result = new HashSet<FunctionLock>();
            try {
                LOCK.acquire();

                final HashMap<FunctionLock, Boolean> states = new HashMap<FunctionLock, Boolean>();
                // Copies this constant's row of CollisionTable; HashMap.putAll throws
                // NullPointerException if the table has no row for it.
                states.putAll(CollisionTable.getTable().get(functionPowerStatement));

                Set<FunctionLock> locks = states.keySet();
                for (FunctionLock functionLock : locks) {
                    // Null entries are skipped and count as compatible, like true.
                    if (states.get(functionLock) == null) {
                        continue;
                    }
                    // 只有标记为 false 且已被占用的功能计为冲突
                    if (states.get(functionLock)) {
                        continue;
                    }
                    // Example: if the row maps Lf to false and Lf's flag is taken, Lf is added; if
                    // Lf is free it is not.
                    if (!functionLock.isFree()) {
                        if (GatedLog.isEnabled())
                            GatedLog.error(TAG, "发现一个冲突功能：" + functionLock.function);
                        result.add(functionLock);
                    }
                }
            } finally {
                LOCK.release();
            }

            return Collections.unmodifiableSet(result);
        }
    }

    /**
     * 根据 {@link DeviceType} 找到对应的 {@link FunctionLock}
     *
     * @throws IllegalArgumentException
     */
    public static FunctionLock forDevice(DeviceType type)
            throws IllegalArgumentException {
        // For Barcode, ZebraSE4710 gives BarcodeOfSe4710 and every other model, HoneywellN6603
        // included, gives Barcode, so BarcodeOfHoneywellN6603 is never returned here.
        switch (type) {
            case Barcode:
                switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
                    case ZebraSE4710:
                        return BarcodeOfSe4710;
                    case HoneywellN6603:
                    default:
                        return FunctionLock.Barcode;
                }
            case FingerPrint:
                return FingerPrint;
            case FarIr:
                return FarIr;
            case Lf:
                return Lf;
            case Printer:
                return Printer;
            case Uhf:
                // DefaultAsBuildOut selects UhfOuter; any other build mode selects UhfInner.
                RfBuildMode buildMode = ProductManager.getInstance().getReaderSettings().getBarcodeModule().getSettings().getMode().getBuildMode();
                return buildMode == RfBuildMode.DefaultAsBuildOut ? FunctionLock.UhfOuter : FunctionLock.UhfInner;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 尝试公占互斥锁，释放互斥锁使用 {@link #release()}
     *
     * @return 若非空，表示存在冲突的功能。否则，表示公占成功
     */
    public Set<DeviceType> tryObtain()
    {
        // The collision check and the acquire run under the same LOCK hold, so other LOCK-guarded
        // calls cannot change flags between them.
        LOCK.acquire();
        try {
            // Repeated obtains by the holder return empty at once, without checking collisions
            // again.
            if (lockFlag.isLockedHere()) {
                if (GatedLog.isEnabled())
                    GatedLog.debug(TAG, "obtain:", function.name(),
                            " is locked here");
                return new HashSet<DeviceType>();
            } else {
                Set<FunctionLock> collisions = findCollisions(this);
                if (collisions.size() > 0) {// 占领失败
                    StringBuilder stringBuilderOfCollisions = new StringBuilder();
                    for (FunctionLock collision : collisions) {
                        stringBuilderOfCollisions.append(" " + collision.name());
                    }
                    if (GatedLog.isEnabled())
                        GatedLog.debug(TAG, "obtain:", function.name(),
                                " failed with collision :",
                                stringBuilderOfCollisions);

                    // Colliding constants that share a DeviceType collapse into one entry here.
                    Set<DeviceType> collisionDevices = new HashSet<DeviceType>();
                    for (FunctionLock collision : collisions) {
                        collisionDevices.add(collision.function);
                    }
                    return Collections.unmodifiableSet(collisionDevices);
                } else {// 占领成功
                    if (GatedLog.isEnabled())
                        GatedLog.verbose(TAG, "obtain:", function.name(),
                                " is not locked here");
                    // The flag is taken only on this path; callers later give it back through
                    // release.
                    lockFlag.acquire();
                    if (GatedLog.isEnabled())
                        GatedLog.debug(TAG,
                                "obtain:" + function.name() + " relock success? "
                                        + true);

                    return new HashSet<DeviceType>();
                }
            }
        } finally {
            LOCK.release();
        }
    }

    /**
     * True when no holder has the flag, unlike isLocked, which asks whether this caller holds it.
     */
    public boolean isFree() {
        LOCK.acquire();
        try {
            return lockFlag.isFree();
        } finally {
            LOCK.release();
        }
    }

    public boolean isLocked() {
        LOCK.acquire();
        try {
            return lockFlag.isLockedHere();
        } finally {
            LOCK.release();
        }
    }

    /**
     * Releases the flag; the handles call it to relinquish.
     */
    synchronized public void release() {
        LOCK.acquire();
        try {
            // Releases without checking ownership; the handles check isLocked first.
            lockFlag.release();
        } finally {
            LOCK.release();
        }
    }

    /**
     * 启用该功能 , 需要前置动作 {@link #tryObtain()} 并且成功
     *
     * @throws IllegalStateException
     */
    synchronized public void enableFunction()
    {
        LOCK.acquire();
        try {
            // Pins may only be driven by the holder of this function's flag.
            if (!isLocked()) {
                throw new IllegalStateException(
                        "Obtain the function first please");
            }
            Set<SysfsPin> pins = pinStates.keySet();
            for (SysfsPin pin : pins) {
                SystemControl.PowerNode.PowerMode state = pinStates.get(pin);
                // The constructor always puts all eleven pins, so this throws only when a null
                // mode was passed for one.
                if (state == null) {
                    throw new IllegalStateException(
                            "This function has not been implemented");
                }
                switch (state) {
                    case ALWAYS:
                        break;
                    case INVERTED:
                        pin.setPower(false);
                        break;
                    case NORMAL:
                        pin.setPower(true);
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        } finally {
            LOCK.release();
        }
    }

    /**
     * 关闭该功能 , 需要前置动作 {@link #tryObtain()} 并且成功
     *
     * @throws IllegalStateException
     */
    synchronized public void disableFunction()
    {
        LOCK.acquire();
        try {
            if (!isLocked()) {
                throw new IllegalStateException(
                        "Obtain the function first please");
            }
            Set<SysfsPin> pins = pinStates.keySet();
            for (SysfsPin pin : pins) {
                SystemControl.PowerNode.PowerMode state = pinStates.get(pin);
                if (state == null) {
                    throw new IllegalStateException(
                            "This function has not been implemented");
                }
                // INVERTED pins are not restored on disable, so a pin lowered by enable stays low
                // afterwards.
                switch (state) {
                    case ALWAYS:
                        break;
                    case INVERTED:
                        break;
                    case NORMAL:
                        pin.setPower(false);
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        } finally {
            LOCK.release();
        }
    }

    /**
     * 标志变量的互斥锁，对{@link #lockFlag}的操作都应该在这个互斥锁的约束下进行
     */
    static final FlagLock LOCK = FlagLock.createLock("FunctionPowerStatementFlag");
}
