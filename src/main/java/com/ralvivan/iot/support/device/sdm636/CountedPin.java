/*
 * Wraps each SysPin power node so that several handles can share a rail. Pins built with a counter
 * are switched only through increaseUseCount and decreaseUseCount. These take the counter's file
 * lock, change the count, and write the node only on the first use or the last release. Pins
 * without a counter are written directly by powerOn and powerOff, and each path refuses the other
 * kind of pin.
 */
package com.ralvivan.iot.support.device.sdm636;

import android.util.Log;

import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.File;

public enum CountedPin {
    encrypt_on(SysPin.encrypt_on, false),
    xt_ldo_bb_en(SysPin.xt_ldo_bb_en, true),
    xt_gpio_bb2(SysPin.xt_gpio_bb2, false),
    xt_gpio_bb3(SysPin.xt_gpio_bb3, false),
    xt_switch_vbat_1A5_en(SysPin.xt_switch_vbat_1A5_en, true),
    rfid_on(SysPin.rfid_on, false),
    rfid_on_enable(SysPin.rfid_on_enable, false),
    xt_usb_dcdc_2A5_en(SysPin.xt_usb_dcdc_2A5_en, false),
    xt_usb_switch(SysPin.xt_usb_switch, false),
    xt_demo_otg_en(SysPin.xt_demo_otg_en, false),
    ;
    private static final String TAG = "PinSDM636";
    private SysPin pin;
    /**
     * Null for pins switched directly; the counted methods check this first.
     */
    private final UseCounter counter;

    /**
     * The counter name is "pin_" plus the SysPin relative path, so it changes if that path
     * changes.
     */
    CountedPin(SysPin pin, boolean isCounted) {
        this.pin = pin;

        // The two rails that several handles share are counted; the rest are switched directly.
        if (isCounted)
            this.counter = UseCounter.create(UseCounter.StorageLocation.Data2, "pin_" + pin.getRelativePath());
        else
            this.counter = null;
    }

    public String getPath() {
        return pin.getPath();
    }


    public synchronized void increaseUseCount() {
        Preconditions.checkState(counter != null, "pin " + pin.getRelativePath() + " connot operate with counter ,because it has no counter");
        int changedCount = 0;

        try {
            // The lock's return value decides the finally block: unlock runs only when it is above
            // zero.
            changedCount = this.counter.fileCounter().lock();//暂时阻塞进程间同步锁

            final int localCount;
            final int globleCount;

            this.counter.fileCounter().increase();

            localCount = this.counter.fileCounter().localCount();
            globleCount = this.counter.fileCounter().globalCount();

            // Only the change from 0 to 1 writes the node. Example: a barcode refresh then a uhf
            // start take xt_ldo_bb_en to 1, which powers it on, then to 2, which does nothing.
            if (globleCount == 1) {//开启电
                pin.powerOn();
                Log.v(TAG, pin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " powerOn");
            } else {
                Log.v(TAG, pin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " do nothing");
            }
        } finally {
            if (changedCount > 0) {
                this.counter.fileCounter().unlock();//取消暂时阻塞进程间的同步锁
            }
        }
    }

    public synchronized void decreaseUseCount() {
        Preconditions.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int changedCount = 0;
        try {
            changedCount = this.counter.fileCounter().lock();//暂时阻塞进程间同步锁
            final int countBefore = this.counter.localCount();
            // Decreasing when this holder owns no use fails here, before the count can go
            // negative.
            Preconditions.checkState(countBefore > 0, pin.getRelativePath() + " localCount should >0 ,but " + countBefore);

            final int localCount;
            final int globleValue;
            this.counter.fileCounter().decrease();

            localCount = this.counter.fileCounter().localCount();
            globleValue = this.counter.fileCounter().globalCount();
            // Only the drop to 0 writes the node. Continuing the example, the barcode close takes
            // the count to 1 and leaves the rail on; the uhf stop takes it to 0 and powers it off.
            if (globleValue == 0) {
                pin.powerOff();
                Log.v(TAG, pin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " powerOff");
            } else {
                Log.v(TAG, pin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " do nothing");
            }
        } finally {
            if (changedCount > 0) {
                this.counter.fileCounter().unlock();//取消暂时阻塞进程间的同步锁
            }
        }

    }

    public void powerOn() {
        // Counted pins refuse direct writes, which would bypass the counts of other holders.
        Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    public void powerOff() {
        Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }

    public boolean isPoweredOn() {
        // Reports whether the node's file exists; it does not read the value written to it.
        return (new File(pin.getPath())).exists();
    }
}
