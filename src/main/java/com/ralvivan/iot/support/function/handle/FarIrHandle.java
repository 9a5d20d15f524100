/*
 * Runs the far-IR function as an Rs485Port on ttyHSL1 at 1200 baud. open and close route the port
 * and switch pin power by the Rs485 mode read from ProductManager's reader settings, and both hold
 * the global FunctionLock.LOCK while they do. Exclusive use goes through FunctionLock.FarIr. The
 * settings hold no state and pass every call to DeviceAccess.rs485Access.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.Components.Rs485Port;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator;

import java.io.IOException;
import java.util.Set;

final class FarIrHandle extends Rs485Port {


    @Override
    public SerialPort.PortConfig getPort() {
        // Eight data bits, one stop bit and the parity setting named Event; the path is shared
        // with the other handles.
        return SerialPort.PortConfig.create(TtyPort.ttyHSL1.getPath(), 1200, 386,
                TermiosConfigurator.DataBits.CSize8, TermiosConfigurator.Parity.Event, TermiosConfigurator.StopBits.StopBits1);
    }

    @Override
    synchronized public void open() {
        // Holding LOCK keeps these pin changes from interleaving with FunctionLock's own guarded
        // work; the finally releases it even when an unknown mode throws.
        FunctionLock.LOCK.acquire();
        try {
            // DefaultAsBuildIn uses the Inner placement and the LF enable pin;
            // JacketAsFarIrWithRs485 uses the Out placement and raises three pins; any other mode
            // throws and changes nothing.
            switch(ProductManager.getInstance().getReaderSettings().getRs485Port().getSettings().getSetting().getMode()){
                case DefaultAsBuildIn:
                    TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Inner);
                    SysfsPin.xt_lf_en.setPower(true);
                    break;
                case JacketAsFarIrWithRs485:
                	TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Out);
                	SysfsPin.xt_uhf_en.setPower(true);
                	SysfsPin.xt_reserved_rfid_io1.setPower(true);
                	SysfsPin.xt_reserved_io_3v3_en.setPower(true);
                    break;
            		default:throw  new IllegalStateException();
            }
        } finally {
            FunctionLock.LOCK.release();
        }
    }

    @Override
    synchronized public void close() {
        FunctionLock.LOCK.acquire();
        try {
        	// The mode is read again here, so it must match the mode used by open: each branch
        	// lowers exactly the pins its open branch raised and returns the port to Top.
        	switch(ProductManager.getInstance().getReaderSettings().getRs485Port().getSettings().getSetting().getMode()){
            case DefaultAsBuildIn:
                TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
                SysfsPin.xt_lf_en.setPower(false);
                break;
            case JacketAsFarIrWithRs485:
            	TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
            	SysfsPin.xt_uhf_en.setPower(false);
            	SysfsPin.xt_reserved_rfid_io1.setPower(false);
            	SysfsPin.xt_reserved_io_3v3_en.setPower(false);
                break;
        		default:throw  new IllegalStateException();
        }
        } finally {
            FunctionLock.LOCK.release();
        }
    }

    @Override
    synchronized public Set<DeviceType> getDeviceTypes() {
        // An empty set means FarIr is held by this caller; otherwise it holds the conflicting
        // device types.
        return FunctionLock.FarIr.tryObtain();
    }

    @Override
    synchronized public void reset() {
        // Releasing only when held here makes reset a no-op on an unowned lock.
        if (FunctionLock.FarIr.isLocked()) {
            FunctionLock.FarIr.release();
        }
    }

    @Override
    synchronized public boolean isEnabled() {
        return FunctionLock.FarIr.isLocked();
    }

    @Override
    public Rs485Settings getSettings() {
        return portHolder;
    }

    /**
     * Fields are initialised at construction, so getSettings above never sees null; portHolder
     * reads portState only when called.
     */
    private final Rs485Port.Rs485Settings portHolder = new Rs485Settings() {

        @Override
        public Rs485Setting getSetting() {
            return portState;
        }
    };
    /**
     * Holds no state; each call reads or writes the mode kept by DeviceAccess.rs485Access.
     */
    private final Rs485Settings.Rs485Setting portState = new Rs485Settings.Rs485Setting() {

        @Override
        public Rs485Mode getMode() {
            return DeviceAccess.rs485Access.getMode();
        }

        @Override
        public void setMode(Rs485Mode mode) throws IOException {
            DeviceAccess.rs485Access.setMode(mode);
        }

        @Override
        public boolean isValid() {
            return DeviceAccess.rs485Access.isAvailable();
        }
    };

}
