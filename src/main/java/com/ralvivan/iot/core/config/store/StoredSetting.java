package com.ralvivan.iot.core.config.store;

import com.ralvivan.iot.common.config.option.ConfigOptions;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A device option kept by its id in a file that every process reads, so a value set in one app is
 * seen by the others. Unset, it reads as the option's default: its constant with id 0, or null
 * where it has none.
 */
public final class StoredSetting<T extends Enum<T> & ConfigOptions.Identifiable> {
    /**
     * Passed through SystemProperties.devicePath, as the other device paths are.
     */
    private static final String FOLDER = "/data/local/iot/settings/";
    private final Class<T> type;
    private final File file;
    private final Set<T> options;

    private StoredSetting(Class<T> type, String key, Set<T> options) {
        this.type = type;
        this.file = new File(SystemProperties.devicePath(FOLDER), key);
        // Every constant of the type is an option.
        this.options = Collections.unmodifiableSet(options);
    }

    public static <T extends Enum<T> & ConfigOptions.Identifiable> StoredSetting<T> create(Class<T> type, String key) {
        return new StoredSetting<>(type, key, EnumSet.allOf(type));
    }

    public synchronized T get() {
        // A missing file, or content that is not a number, reads as unset.
        Integer id = isSet() ? readId() : null;
        for (T option : type.getEnumConstants()) {
            // An id that no constant has gives null. So does an unset value in a type without id
            // 0.
            if (id == null ? option.getId() == 0 : option.getId() == id) return option;
        }
        return null;
    }

    public synchronized void set(T value) throws IOException {
        // null is refused here as well, since no option equals it.
        if (!options.contains(value)) throw new IllegalArgumentException(value + " is not an option of " + file.getName());
        file.getParentFile().mkdirs();
        // The id is written as decimal ASCII with no newline: id 12 becomes the two bytes "12".
        Files.write(file.toPath(), Integer.toString(value.getId()).getBytes(StandardCharsets.US_ASCII));
    }

    public synchronized boolean isSet() {
        return file.isFile();
    }

    public synchronized void reset() {
        // Afterwards get returns the default; deleting a missing file is not an error.
        file.delete();
    }

    public Set<T> getOptions() {
        return options;
    }

    private Integer readId() {
        try {
            // Whitespace around the number, such as a trailing newline, is ignored.
            return Integer.valueOf(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
