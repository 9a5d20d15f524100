/*
 * Builds am start and am broadcast command lines from an IntentBuilder, runs them through
 * ShellCommander and discards the output. IntentBuilder collects an action, a component and string
 * extras, and toArgs renders each part that is set as a single-quoted argument.
 */
package com.ralvivan.iot.support.device2;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动Android的Activity or Broadcast
 */
public final class IntentCommands {
    /**
     * 启动Android的Activity
     */
    public static void startActivity(IntentBuilder intent) {
        ShellCommander.runDeviceCommand("am start " + intent.toArgs());
    }

    /**
     * 发送Broadcast
     */
    public static void sendBroadcast(IntentBuilder intent) {
        ShellCommander.runDeviceCommand("am broadcast " + intent.toArgs());
    }

    private static String shellQuote(final String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * 定义用于启动Activity/Broadcast的Intent
     */
    public final static class IntentBuilder {
        String action = null;
        HashMap<String, String> extras = null;
        String component = null;

        /**
         * Emits -a, -n and one --es key/value pair per extra, each quoted, and leaves out any part
         * that is unset. The extras appear in HashMap iteration order, not insertion order.
         */
        private String toArgs() {
            final StringBuilder args = new StringBuilder();
            if (action != null) {
                args.append(" -a "+ shellQuote(action)+" ");
            }
            if (component != null) {
                args.append(" -n "+ shellQuote(component)+" ");
            }

            if (extras != null) {
                for (final Map.Entry<String, String> m : extras.entrySet()) {
                    args.append(" --es "+ shellQuote(m.getKey()) +" "+ shellQuote(m.getValue())+" ");
                }
            }
            return args.toString();
        }

        /**
         * The action can be set only once, and a second call throws IllegalStateException, whereas
         * setComponent simply overwrites.
         */
        public IntentBuilder setAction(final String action) throws IllegalArgumentException {
            if (action == null || action.trim().length() == 0)
                throw new IllegalArgumentException("无效的action");
            if (this.action != null)
                throw new IllegalStateException();
            this.action = action;
            return this;
        }

        public IntentBuilder setComponent(final String component) throws IllegalArgumentException {
            if (component == null || component.trim().length() == 0)
                throw new IllegalArgumentException("无效的component");
            this.component = component;
            return this;
        }

        /**
         * The key and value are trimmed before they are stored, and a key that is blank after
         * trimming is rejected. Putting an existing key again replaces its earlier value.
         */
        public IntentBuilder putExtra(String key, final String value) throws IllegalArgumentException {
            if (key == null || value == null)
                throw new IllegalArgumentException();
            key = key.trim();
            String value1 = value.trim();
            if (key.isEmpty())
                throw new IllegalArgumentException();
            if (extras == null) {
                extras = new HashMap<String, String>();
            }
            extras.put(key, value1);
            return this;
        }

    }
}
