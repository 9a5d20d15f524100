package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.support.util.SerialPort;

import java.util.Collections;
import java.util.Set;

/**
 * The SAM card reader of this board. Nothing in the tree tells its port or pins, so it has no port
 * and cannot be opened.
 */
final class RfidHandle extends ProductManager.Components.SamCardReader {

    @Override
    public SerialPort.PortConfig getPort() {
        // Callers get null here, not an exception.
        return null;
    }

    @Override
    public void open() {
        // Only opening fails. close and reset do nothing, so they are harmless without an open.
        throw new UnsupportedOperationException("the SAM card reader's wiring is not known");
    }

    @Override
    public void close() {
    }

    @Override
    public Set<ProductManager.DeviceType> getDeviceTypes() {
        // Claims nothing and always reports itself disabled.
        return Collections.emptySet();
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
