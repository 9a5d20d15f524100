package com.ralvivan.iot.common.config.option;

/**
 * Shared shapes of the configuration options.
 */
public final class ConfigOptions {

    /**
     * Only a holder of nested types; never instantiated.
     */
    private ConfigOptions() {
    }

    /**
     * An option value stored by its numeric id.
     */
    public interface Identifiable {
        /**
         * The number StoredSetting writes to its file; id 0 marks the default.
         */
        int getId();
    }
}
