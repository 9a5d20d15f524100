/*
 * Wraps each SysfsPin and sets how it may be switched. Four pins (ldo_fb_en, switch_vbat_15a_en,
 * usb_dcdc_25a_en, ldo_bb_en) carry a persistent UseCounter and are switched only by
 * increaseUseCount and decreaseUseCount. Those power the pin on when the global count reaches 1
 * and off when it returns to 0. The remaining pins have no counter and are switched only by
 * powerOn and powerOff; each method checks which kind of pin it has and fails on the other kind.
 */
package com.ralvivan.iot.support.hardware;

import android.util.Log;

import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.support.device2.Preconditions;

enum CountedPin {
	gpio_bb2(SysfsPin.gpio_bb2, false),
	gpio_bb3(SysfsPin.gpio_bb3, false),
	gpio_fb2(SysfsPin.gpio_fb2, false),
	gpio_fb3(SysfsPin.gpio_fb3, false),
	gpio_ir2(SysfsPin.gpio_ir2, false),
	gpio_ir3(SysfsPin.gpio_ir3, false),
	scan_in_en(SysfsPin.scan_in_en, false),
	scan_trig(SysfsPin.scan_trig, false),
	ldo_ir_en(SysfsPin.ldo_ir_en, false),
	ldo_fb_en(SysfsPin.ldo_fb_en, true),
	switch_vbat_15a_en(SysfsPin.switch_vbat_15a_en, true),
	usb_dcdc_25a_en(SysfsPin.usb_dcdc_25a_en, true),
	ldo_bb_en(SysfsPin.ldo_bb_en, true),
	uart_sel1_en(SysfsPin.uart_sel1_en, false),
	stm8_enable(SysfsPin.stm8_enable, false),
	stm8_road_select(SysfsPin.stm8_road_select, false),
	stm8_baud_value(SysfsPin.stm8_baud_value, false),
	;
	private static final String PIN_TAG = "PinSDM450";
	/**
	 * Null exactly for pins built with countEnable false; every precondition below branches on
	 * this.
	 */
	private final UseCounter counter;
	private SysfsPin sysfsPin;

	CountedPin(SysfsPin pin, boolean countEnable) {
		sysfsPin = pin;
		if (countEnable) {
			// The counter is stored in Data2 under "pin_" plus the relative path, e.g.
			// "pin_class/senter_ctrl/LDO_FB_EN/value".
			counter = UseCounter.create(UseCounter.StorageLocation.Data2, "pin_" + pin.getRelativePath());
		} else {
			counter = null;
		}

	}

	public String getPath() {
		return sysfsPin.getPath();
	}

	/**
	 * Synchronized on the enum constant, while the counter's lock guards the shared count; the
	 * increase comes after lock, so the global count read back includes this call.
	 */
	public synchronized void increaseUseCount() {
		Preconditions.checkState(counter != null, "pin " + sysfsPin.getRelativePath() + " connot operate with counter ,because it has no counter");
		int globleValue_before = 0;
		try {
			globleValue_before = counter.fileCounter().lock();
			counter.fileCounter().increase();
			int localValue_after = counter.fileCounter().localCount();
			int globleValue_after = counter.fileCounter().globalCount();
			// Trace: global 0 becomes 1, so the pin powers on; 1 becomes 2 and the pin is left as
			// it is.
			if (globleValue_after == 1) {
				//仅当全局计数为1时上电
				sysfsPin.powerOn();
				Log.v(PIN_TAG, sysfsPin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localValue_after + " globleCount:" + globleValue_after + " powerOn");

			} else {
				Log.v(PIN_TAG, sysfsPin.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localValue_after + " globleCount:" + globleValue_after + " do nothing");
			}
		} finally {
			if (globleValue_before > 0)
				counter.fileCounter().unlock();
		}
	}

	public synchronized void decreaseUseCount() {
		Preconditions.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
		int globleValue_before = 0;
		try {
			globleValue_before = counter.fileCounter().lock();
			int localValue_before = counter.localCount();
			// Refuses to decrement when the local count is already 0, so a release without a
			// matching increase fails here before the global count changes.
			Preconditions.checkState(localValue_before > 0, sysfsPin.getRelativePath() + " localCount should >0 ,but " + localValue_before);
			counter.fileCounter().decrease();
			int localValue_after = counter.fileCounter().localCount();
			int globleValue_after = counter.fileCounter().globalCount();
			// Trace: global 2 becomes 1 and nothing happens; 1 becomes 0 and the pin powers off.
			if (globleValue_after == 0) {
				//仅当全局计数为0时下电
				sysfsPin.powerOff();
				Log.v(PIN_TAG, sysfsPin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localValue_after + " globleValue:" + globleValue_after + " powerOff");
			} else {
				Log.v(PIN_TAG, sysfsPin.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localValue_after + " globleValue:" + globleValue_after + " do nothing");
			}
		} finally {
			if (globleValue_before > 0)
				counter.fileCounter().unlock();
		}
	}

	public void powerOn() {
		// Counted pins fail this check, so direct switching cannot override other users' counts.
		Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
		sysfsPin.powerOn();
	}

	public void powerOff() {
		Preconditions.checkState(counter == null, "pin " + this + " connot operate directly");
		sysfsPin.powerOff();
	}

	/**
	 * 如果操作的较为底层,此方法不是推荐方法,应走本类定义的powerOn()和powerOff()方法
	 */
	public void write(String value) {
		sysfsPin.write(value);
	}
}
