/*
 * Power pins over sysfs nodes, in two kinds. Pins built with a counter keep a use count across
 * processes and are switched only through increaseUse and decreaseUse, which raise the pin when
 * the global count reaches one and lower it when it returns to zero. Pins without a counter are
 * switched directly with powerOn and powerOff. Each path checks the pin's kind first, so calling
 * the wrong pair trips a state check.
 */
package com.ralvivan.iot.support.peripheral;

import android.util.Log;
import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.support.device2.Preconditions;

/**
 * platform驱动节点包含2部分信息：<br>
 * 硬件信息：使能值<br>
 * 软件信息：使用者计数<br>
 *
 * @see SysfsPin
 */
enum PowerPin {
    scan_in_en(SysfsPin.scan_in_en, false),
    scan_trig(SysfsPin.scan_trig, false),
    /**
     * The only counted pin; the fingerprint, Lf and Uhf handles all take uses of it.
     */
    ldo_fb_en(SysfsPin.ldo_fb_en, true),
    switch_05a_en3(SysfsPin.switch_05a_en3, false),
    usb_dcdc_15a_en(SysfsPin.usb_dcdc_15a_en,
            false);
    final private static String TAG = "PinOuter";
    private final UseCounter counter;
    private SysfsPin pin;


    PowerPin(SysfsPin pin, boolean withCounter) {
        this.pin = pin;
        // Null for uncounted pins, and that null is what the state checks below test. The counter
        // name is built from the relative path, e.g. "pin_class/senter_ctrl/LDO_FB_EN/value".
        this.counter = withCounter ? UseCounter.create(UseCounter.StorageLocation.Data2, "pin_" + pin.getRelativePath()) : null;
    }

    /**
     * Returns the node's full path, not a value read from the pin.
     */
    public String getValue() {
        return pin.getPath();
    }


    public synchronized void increaseUse() {
        Preconditions.checkState(counter != null, "pin " + pin.getRelativePath() + " connot operate with counter ,because it has no counter");

        int copy = 0;
        try {
            // The finally block unlocks only when this result is positive; if lock throws, copy
            // stays zero and no unlock is attempted.
            copy = counter.fileCounter().lock();
            counter.fileCounter().increase();
            int localUseCountOfType = counter.fileCounter().localCount();
            int globalUseCountOfType = counter.fileCounter().globalCount();

            // Only the first global user powers on: with two processes calling once each, the
            // first sees 1 and raises the pin, the second sees 2 and does nothing.
            if (globalUseCountOfType == 1) {
                pin.powerOn();
                Log.v(TAG, pin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localUseCountOfType + " globleCount:" + globalUseCountOfType + " powerOn");
            } else {
                Log.v(TAG, pin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localUseCountOfType + " globleCount:" + globalUseCountOfType + " do nothing");
            }
        } finally {
            if (copy > 0)
                counter.fileCounter().unlock();
        }
    }

    public synchronized void decreaseUse() {
        Preconditions.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");

        int copy = 0;
        try {
            copy = counter.fileCounter().lock();
            final int localUseCountOfType = counter.localCount();
            // A process cannot decrement below its own uses, so an extra decreaseUse here cannot
            // cancel another process's use.
            Preconditions.checkState(localUseCountOfType > 0, pin.getRelativePath() + " localCount should >0 ,but " + localUseCountOfType);
            counter.fileCounter().decrease();

            int localUseCountOfType2 = counter.fileCounter().localCount();

            int globleValue = counter.fileCounter().globalCount();
            // Powers off only when the last global use is gone; e.g. going from a global count of
            // 2, a decrease leaves 1 and the pin stays on.
            if (globleValue == 0) {
                pin.powerOff();
                Log.v(TAG, pin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localUseCountOfType2 + " globleValue:" + globleValue + " powerOff");
            } else {
                Log.v(TAG, pin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localUseCountOfType2 + " globleValue:" + globleValue + " do nothing");
            }
        } finally {
            if (copy > 0)
                counter.fileCounter().unlock();
        }
    }


    /**
     * 此类型插拔无计数
     */
    public void powerOn() {
        Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    /**
     * 此类型插拔无计数
     */
    public void powerOff() {
        Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }

    public void write(String s) {
        pin.write(s);
    }
}
