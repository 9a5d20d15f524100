/*
 * Gives seven types from ProductManager.Components one inert behaviour: getPort, and for the laser
 * meter also getSettings, return null, open throws the IllegalAccessError made by unsupported,
 * close and reset return without effect, isEnabled is false and getDeviceTypes is empty. Callers
 * can list these components but must check isEnabled or a null port before opening, and since the
 * failure is an Error, a catch of Exception does not stop it.
 */
package com.ralvivan.iot.support.device;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.support.util.SerialPort;

import java.util.Collections;
import java.util.Set;

/**
 * Components a driver lists whose port and pins nothing in the SDK tells: each has no port, claims
 * nothing, and opening it fails as unsupported, as PlatformControlStub's calls do.
 */
public final class AbsentHandles {
    private AbsentHandles() {
    }

    /**
     * The message ends with the class's simple name, for example "platform error: invalid call
     * open PrinterDriverHandle", with two spaces before open.
     */
    private static IllegalAccessError unsupported(Object component) {
        return new IllegalAccessError("platform error: invalid call  open " + component.getClass().getSimpleName());
    }

    public static final class PrinterDriverHandle extends Components.PrinterDriver {
        @Override
        public SerialPort.PortConfig getPort() {
            // No port: code that reads the port config must check for null first.
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        /**
         * Doing nothing here lets cleanup call close even after open has thrown.
         */
        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            // Collections.emptySet is immutable, so adding to the returned set throws
            // UnsupportedOperationException.
            return Collections.emptySet();
        }
    }

    /**
     * The LF reader behaves the same: null port, failing open, never enabled.
     */
    public static final class LfReaderHandle extends Components.LfReader {
        @Override
        public SerialPort.PortConfig getPort() {
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            return Collections.emptySet();
        }
    }

    /**
     * The UHF reader follows the same pattern as the printer driver.
     */
    public static final class UhfReaderHandle extends Components.UhfReader {
        @Override
        public SerialPort.PortConfig getPort() {
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            return Collections.emptySet();
        }
    }

    /**
     * The barcode reader is likewise inert here, with open failing as unsupported.
     */
    public static final class BarcodeReaderHandle extends Components.BarcodeReader {
        @Override
        public SerialPort.PortConfig getPort() {
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            return Collections.emptySet();
        }
    }

    /**
     * The RFID reader has the same inert members.
     */
    public static final class RfidReaderHandle extends Components.RfidReader {
        @Override
        public SerialPort.PortConfig getPort() {
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            return Collections.emptySet();
        }
    }

    /**
     * The fingerprint reader has the same inert members.
     */
    public static final class FingerprintReaderHandle extends Components.FingerprintReader {
        @Override
        public SerialPort.PortConfig getPort() {
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            return Collections.emptySet();
        }
    }

    public static final class LaserIrMeterHandle extends Components.LaserIrMeter {
        @Override
        public LaserIrConfig getSettings() {
            // The laser meter adds settings, which are absent too: callers get null, not a default
            // LaserIrConfig.
            return null;
        }

        @Override
        public SerialPort.PortConfig getPort() {
            return null;
        }

        @Override
        public void open() {
            throw unsupported(this);
        }

        @Override
        public void close() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isEnabled() {
            // isEnabled is false on every handle, so code that checks it first never reaches open.
            return false;
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            return Collections.emptySet();
        }
    }
}
