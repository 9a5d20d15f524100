package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.sdm636.SysPin;

/**
 * The jacket's power pins, under the names this family gives them. The board is the SDM636 one
 * (the jacket port is its ttyMSM2, and the barcode and far-IR handles switch the same pins in the
 * same order as device/handles does), so each is that board's pin: the back-board select lines,
 * its LDO, the 1.5 A battery switch and the USB 5 V converter. They are switched directly; the
 * handles keep shared pins on while a colliding function is held.
 */
enum PowerPin {
    /**
     * Each name maps to exactly one SysPin and switches it directly. Keeping a shared pin on while
     * a colliding function is held is left to the handles.
     */
    gpio_bb2(SysPin.xt_gpio_bb2),
    gpio_bb3(SysPin.xt_gpio_bb3),
    bb_ctrl_on(SysPin.xt_ldo_bb_en),
    switch_vbat(SysPin.xt_switch_vbat_1A5_en),
    bb_5v_on(SysPin.xt_usb_dcdc_2A5_en);

    private final SysPin pin;

    PowerPin(SysPin pin) {
        this.pin = pin;
    }

    public void enable() {
        pin.powerOn();
    }

    public void disable() {
        pin.powerOff();
    }
}
