/*
 * Runs the infrared thermometer as an IrSensor on ttyHSL1. The FunctionLock.InfraredThermometer
 * constant gives exclusive use; all its pins are ALWAYS, so it drives nothing. start and stop
 * sequence the pins with fixed delays, but only for mode
 * DefaultAsJacketAsInfraredThermometerInRs485Place, and throw for any other mode. Unlike
 * FarIrHandle, they do not take FunctionLock.LOCK. Settings pass every call to
 * DeviceAccess.irAccess.
 */
package com.ralvivan.iot.support.function.handle;

import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.Components.IrSensor;

import java.io.IOException;
import java.util.Set;

final class InfraredThermometerHandle extends IrSensor {

    /**
     * Release happens only when this holder owns the lock, so reset is harmless otherwise.
     */
    @Override
    public void reset() {
        if (FunctionLock.InfraredThermometer.isLocked()) {
            FunctionLock.InfraredThermometer.release();
        }
    }

    @Override
    public Set<DeviceType> getDeviceTypes() {
        // An empty set means the lock is held; a non-empty set names the conflicting device types.
        return FunctionLock.InfraredThermometer.tryObtain();
    }

    @Override
    public boolean isEnabled() {
        return FunctionLock.InfraredThermometer.isLocked();
    }

    @Override
    public String getName() {
        return TtyPort.ttyHSL1.getPath();
    }

    @Override
    public void start() {
    	// Port goes Out, RFID IO1 low, IO2 high, then 3V3 and UHF power on; after 100 ms IO2 drops
    	// and 15 ms more pass, blocking the calling thread about 115 ms.
    	switch(ProductManager.getInstance().getReaderSettings().getIrSensor().getSettings().getSetting().getMode()){	
		    	case DefaultAsJacketAsInfraredThermometerInRs485Place:
		    		TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Out);
		    		SysfsPin.xt_reserved_rfid_io1.setPower(false);
		    		
		    		SysfsPin.xt_reserved_rfid_io2.setPower(true);
		    		SysfsPin.xt_reserved_io_3v3_en.setPower(true);

		    		// 上电后延时, 再拉低 RfidIO2
		    		SysfsPin.xt_uhf_en.setPower(true);
		    		SystemClock.sleep(100);
		    		SysfsPin.xt_reserved_rfid_io2.setPower(false);
		    		SystemClock.sleep(15);
		    		break;
		    	default:throw  new IllegalStateException();
    	}	
    }

    @Override
    public void stop() {
    	switch(ProductManager.getInstance().getReaderSettings().getIrSensor().getSettings().getSetting().getMode()){	
		    	case DefaultAsJacketAsInfraredThermometerInRs485Place:
		    		// After a 20 ms wait the port returns to Top; IO2 is raised briefly while
		    		// power is cut, and both reserved RFID lines end low.
		    		SystemClock.sleep(20);
		    		TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
		    		
		    		SysfsPin.xt_reserved_rfid_io2.setPower(true);
		    		
		    		SysfsPin.xt_uhf_en.setPower(false);
		    		SysfsPin.xt_reserved_io_3v3_en.setPower(false);
		    		
		    		SysfsPin.xt_reserved_rfid_io1.setPower(false);
		    		SysfsPin.xt_reserved_rfid_io2.setPower(false);
		    		break;
		    	default:throw  new IllegalStateException();
    		}
    }

    @Override
    public IrSettings getSettings() {
        return accessHolder;
    }

    /**
     * Reads accessState only when called, so its later declaration is fine.
     */
    IrSettings accessHolder = new IrSettings() {

        @Override
        public IrSetting getSetting() {
            return accessState;
        }
    };

    /**
     * Holds no state; each call reads or writes the mode kept by DeviceAccess.irAccess.
     */
    private final IrSettings.IrSetting accessState = new IrSettings.IrSetting() {


        @Override
        public IrMode getMode() {
            return DeviceAccess.irAccess.getMode();
        }

        @Override
        public void setMode(IrMode irMode) throws IOException {
            DeviceAccess.irAccess.setMode(irMode);
        }

        @Override
        public boolean isValid() {
            return DeviceAccess.irAccess.isAvailable();
        }
    };
}
