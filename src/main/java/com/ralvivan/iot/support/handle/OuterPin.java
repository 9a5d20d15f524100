/*
 * Wraps the board's sysfs control pins with two ways to switch them: enableOutput and
 * disableOutput write the pin at once, while powerOnIfNeeded and powerOffIfNeeded go through a
 * file-backed use counter so a shared pin changes only at the first and last user. Only constants
 * built with needCount true get a counter, and the counted calls fail a Preconditions check on the
 * others. Each counted call holds the counter's file lock across the count change, the reads and
 * the pin write.
 */
package com.ralvivan.iot.support.handle;

import android.util.Log;

import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.support.device2.Preconditions;

/**
 * 外设
 */

enum OuterPin {

    scan_in_en(SenterCtrlPin.scan_in_en, false),
    scan_trig(SenterCtrlPin.scan_trig, false),
    ldo_fb_en(SenterCtrlPin.ldo_fb_en, true),
    switch_05a_en3(SenterCtrlPin.switch_05a_en3, false),
    usb_dcdc_15a_en(SenterCtrlPin.usb_dcdc_15a_en, false);

    private final static String TAG = "PinOuter";
    private SenterCtrlPin pin;
    //外设引脚设备使用计数器
    private final UseCounter counter;


    OuterPin(SenterCtrlPin pin, boolean needCount) {
        this.pin = pin;
        if (needCount) {
            // The counter name comes from the pin's relative path, e.g.
            // pin_class/senter_ctrl/LDO_FB_EN/value for ldo_fb_en.
            counter = UseCounter.create(UseCounter.StorageLocation.MntSdcard, "pin_" + pin.getRelativePath());
        } else {
            counter = null;
        }

    }

    public String getPortPath() {
        return pin.getPath();
    }

    public void enableOutput() {
        pin.enable();
    }

    public void disableOutput() {
        pin.disable();
    }

    /**
     * 使用计数加一，全局计数变为1时打开引脚
     */
    public synchronized void powerOnIfNeeded() {
        Preconditions.checkState(counter != null, "pin " + this.pin.getRelativePath() + " connot operate with counter ,because it has no counter");
        int cl = 0;
        try {
            cl = counter.fileCounter().lock();
            //计数器加一
            counter.fileCounter().increase();
            int localValue = counter.fileCounter().localCount();
            int globleValue = counter.fileCounter().globalCount();
            // Starting from a global count of 0, the first caller moves it to 1 and powers the
            // pin; a second caller moves it to 2 and leaves the pin alone.
            if (globleValue == 1) {
                pin.enable();
                Log.v(TAG, pin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localValue + " globleCount:" + globleValue + " powerOn");
            } else {
                Log.v(TAG, pin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localValue + " globleCount:" + globleValue + " do nothing");
            }
        } finally {
            // A non-positive lock result is treated as not locked, so unlock is skipped.
            if (cl > 0) {
                counter.fileCounter().unlock();
            }
        }
    }

    /**
     * 使用计数减一，全局计数变为0时关闭引脚
     */
    public synchronized void powerOffIfNeeded() {
        Preconditions.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int cl = 0;
        try {
            cl = counter.fileCounter().lock();
            int localValue = counter.localCount();
            // Rejects a release with no matching acquire before the count is touched.
            Preconditions.checkState(localValue > 0, pin.getRelativePath() + " localCount should >0 ,but " + localValue);
            //释放计数器一个值
            counter.fileCounter().decrease();
            localValue = counter.fileCounter().localCount();
            int globleValue = counter.fileCounter().globalCount();
            // Mirrors powerOnIfNeeded: from 2 the count drops to 1 and the pin stays on; from 1 to
            // 0 the pin is switched off.
            if (globleValue == 0) {
                pin.disable();
                Log.v(TAG, pin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localValue + " globleValue:" + globleValue + " powerOff");
            } else {
                Log.v(TAG, pin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localValue + " globleValue:" + globleValue + " do nothing");
            }
        } finally {
            if (cl > 0) {
                counter.fileCounter().unlock();
            }
        }
    }

    public void writeValue(String pinPath) {
        pin.writeValue(pinPath);
    }
}
