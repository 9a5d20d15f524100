package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.handle.LfGunModule;

/**
 * The LF (RFID) gun module on its own port, ttyXRM0: powered through rfid_on, then enabled through
 * its controller's enable node.
 */
final class GunModuleHandle extends LfGunModule {

    @Override
    public String getPortName() {
        return TtyDevice.ttyXRM0_Rfid.getPath();
    }

    @Override
    public synchronized void setModel(GunModel aModel) {
        // Power comes on before the enable node is set, and release undoes the two in reverse. The
        // model is not used.
        CountedPin.rfid_on.powerOn();
        CountedPin.rfid_on_enable.powerOn();
    }

    @Override
    public synchronized void release() {
        CountedPin.rfid_on_enable.powerOff();
        CountedPin.rfid_on.powerOff();
    }
}
