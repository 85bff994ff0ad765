/*
 * The Builder keeps only the tag, and build() checks nothing, while the SDK rejects a missing tag
 * or service.
 */
package com.google.android.gms.gcm;

// Stand-in for the GCM Network Manager's one-off task; the builder keeps only the tag.
public class OneoffTask extends Task {

    private OneoffTask(String tag) {
        super(tag);
    }

    public static class Builder {

        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(tag);
        }
    }
}
