/*
 * Fills the IrSensor slot with a handle that does nothing: every getter returns null or false and
 * every command is ignored.
 */
package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;

import java.io.IOException;
import java.util.Set;

public final class NullHandle extends ProductManager.Components.IrSensor{
    @Override
    public IrSettings getSettings() {
        return provider;
    }
    IrSettings provider=new IrSettings() {
        @Override
        public IrSetting getSetting() {
            return nullDelegate;
        }
    };

    private final IrSettings.IrSetting nullDelegate = new IrSettings.IrSetting() {
        @Override
        public IrMode getMode() {
            return null;
        }

        @Override
        public void setMode(IrMode irMode) throws IOException {

        }

        // The setting always reports itself unset, and setMode drops its argument, so getMode
        // stays null.
        @Override
        public boolean isValid() {
            return false;
        }
    };
    @Override
    public String getName() {
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Returns null rather than an empty set, so callers that read an empty set as a successful
     * claim must check for null first.
     */
    @Override
    public Set<DeviceType> getDeviceTypes() {
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
