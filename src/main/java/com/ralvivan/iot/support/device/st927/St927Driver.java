/*
 * Exposes one gun module whose installed model is kept in a StoredSetting under the key
 * installedGunModel, while every call that would touch hardware throws IllegalAccessError. Callers
 * read and set the installed model through getSettings().getConfig(). The Components object and
 * its module are created once per driver and returned on each call.
 */
package com.ralvivan.iot.support.device.st927;

import com.ralvivan.iot.core.config.store.StoredSetting;
import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.SystemControl;

import java.io.IOException;
import java.util.Set;

/**
 * Driver of the ST927: the shell network calls, and the LF gun module known by the model set as
 * installed, which is the one model its LF readers offer. Nothing in the SDK tells the module's
 * serial port or power pins, so using it fails as unsupported, as PlatformControlStub's calls do.
 */
public class St927Driver extends SystemControl {

    private final Components components = new Components() {
        // Created along with the Components object, so getRfidModule returns the same module every
        // time.
        private final GunModule gunModule = new InstalledGunModule();

        @Override
        public GunModule getRfidModule() {
            return gunModule;
        }
    };

    @Override
    public Components getIotHandle() {
        return components;
    }

    private static final class InstalledGunModule extends Components.GunModule {
        /**
         * Belongs to this module; the config below reads and writes nothing else.
         */
        private final StoredSetting<GunModel> installed = StoredSetting.create(GunModel.class, "installedGunModel");

        private final GunSettings.GunConfig config = new GunSettings.GunConfig() {
            @Override
            public GunModel getModel() {
                return installed.get();
            }

            @Override
            public void setModel(GunModel aModel) throws IOException {
                // Stores the choice; unlike the module's own setModel, which throws, this path
                // succeeds.
                installed.set(aModel);
            }

            @Override
            public Set<GunModel> getModels() {
                // The offered models come from the StoredSetting's options, not from the GunModel
                // constants directly.
                return installed.getOptions();
            }

            @Override
            public boolean isValid() {
                // Valid once any model has been stored.
                return installed.isSet();
            }
        };

        private final GunSettings settings = new GunSettings() {
            @Override
            public GunSetting getSetting() {
                // There is no per-model setting object, so callers get null here.
                return null;
            }

            @Override
            public GunConfig getConfig() {
                return config;
            }
        };

        @Override
        public GunSettings getSettings() {
            return settings;
        }

        @Override
        public String getPortName() {
            throw unsupported("getPortName");
        }

        @Override
        public void setModel(GunModel aModel) {
            throw unsupported("setModel");
        }

        @Override
        public void release() {
            throw unsupported("release");
        }

        @Override
        public void reset() {
            throw unsupported("reset");
        }

        @Override
        public boolean isEnabled() {
            throw unsupported("isEnabled");
        }

        @Override
        public Set<DeviceType> getDeviceTypes() {
            throw unsupported("getDeviceTypes");
        }

        /**
         * Returns the error rather than throwing it, so each caller writes throw unsupported(...)
         * and needs no return value; the message names the call, as in "platform error: invalid
         * call  reset".
         */
        private static IllegalAccessError unsupported(String call) {
            return new IllegalAccessError("platform error: invalid call  " + call);
        }
    }
}
