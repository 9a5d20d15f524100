package com.google.android.gms.gcm;

/**
 * Stand-in for GCM's PeriodicTask: a task run every period seconds, within the last flex seconds
 * of each period.
 */
public class PeriodicTask extends Task {
    final long periodSecs;
    final long flexSecs;

    PeriodicTask(Builder b) {
        super(b.service != null ? b.service.getName() : null, b.tag, b.updateCurrent, b.requiredNetwork, b.requiresCharging);
        periodSecs = b.period;
        flexSecs = b.flex;
    }

    public static class Builder {
        Class<? extends GcmTaskService> service;
        String tag;
        long period = -1;
        long flex = -1;
        boolean updateCurrent;
        int requiredNetwork = NETWORK_STATE_CONNECTED;
        boolean requiresCharging;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long periodSecs) {
            this.period = periodSecs;
            return this;
        }

        public Builder setFlex(long flexSecs) {
            this.flex = flexSecs;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /** Tasks do not outlive a reboot here, so this is not kept. */
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        /**
         * Throws IllegalArgumentException without a service, a tag or a positive period, as a
         * task that cannot run is refused when it is built.
         */
        public PeriodicTask build() {
            if (service == null) throw new IllegalArgumentException("no service");
            if (tag == null || tag.isEmpty()) throw new IllegalArgumentException("no tag");
            if (period <= 0) throw new IllegalArgumentException("no period");
            if (flex < 0 || flex > period) flex = period;
            return new PeriodicTask(this);
        }
    }
}
