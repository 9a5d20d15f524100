/*
 * Each Option binds one enum type to one file named setting_<name> in the data folder, which is
 * prefixed by the device.root Java property when that property is set. getMode maps the stored
 * integer back to the constant with that getId, and setMode writes it. clearMode deletes the file,
 * after which the option reads as id 0.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.common.config.option.ConfigOptions;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The board's stored settings (how each module is built in or out, which scanner is fitted), one
 * file under /data/ each holding the chosen option's id. Unset, an option reads as its id 0.
 */
final class DeviceAccess {
    static final Option<ProductManager.Components.GunModule.GunMode> lfAccess = new Option<>("lf", ProductManager.Components.GunModule.GunMode.class);
    static final Option<ProductManager.Components.RfModule.RfBuildMode> uhfAccess = new Option<>("uhf", ProductManager.Components.RfModule.RfBuildMode.class);
    static final Option<ProductManager.ReaderBase.ScanModel> scanAccess = new Option<>("scan", ProductManager.ReaderBase.ScanModel.class);
    static final Option<ProductManager.Components.Rs485Port.Rs485Mode> rs485Access = new Option<>("rs485", ProductManager.Components.Rs485Port.Rs485Mode.class);
    static final Option<ProductManager.Components.FarIrSensor.FarIrMode> farIrAccess = new Option<>("farIr", ProductManager.Components.FarIrSensor.FarIrMode.class);
    static final Option<ProductManager.Components.IrSensor.IrMode> irAccess = new Option<>("ir", ProductManager.Components.IrSensor.IrMode.class);

    private DeviceAccess() {
    }

    static final class Option<E extends Enum<E> & ConfigOptions.Identifiable> {
        private final File file;
        private final Class<E> type;

        private Option(String name, Class<E> type) {
            // For the name lf the file is /data/setting_lf, or <device.root>/data/setting_lf when
            // that property is set.
            this.file = new File(SystemProperties.devicePath("/data/"), "setting_" + name);
            this.type = type;
        }

        synchronized E getMode() {
            int id = 0;
            try {
                // A file holding "2\n" trims to "2" and gives id 2; a missing, unreadable or
                // non-numeric file leaves id at 0, after a stack trace in the last two cases.
                if (file.exists()) id = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            for (E option : type.getEnumConstants()) {
                if (option.getId() == id) return option;
            }
            // Reached when no constant's getId matches, including id 0 when the enum has no
            // constant with that id.
            throw new IllegalStateException(file + " holds an unknown id " + id);
        }

        synchronized void setMode(E option) throws IOException {
            // Creates the data folder if needed; Files.write then creates or truncates the file
            // and stores the id as bare ASCII digits.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Integer.toString(option.getId()).getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Whether an option has been chosen.
         */
        synchronized boolean isAvailable() {
            // Checks only that the file exists, so a file with unparseable contents still counts
            // as chosen.
            return file.exists();
        }

        synchronized void clearMode() {
            file.delete();
        }

        /**
         * Lists every enum constant, not only the stored one; it touches no file, so it takes no
         * lock.
         */
        Set<E> getModes() {
            return Collections.unmodifiableSet(EnumSet.allOf(type));
        }
    }
}
