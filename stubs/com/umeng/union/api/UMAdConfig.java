// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): the settings of one ad load.
package com.umeng.union.api;

public class UMAdConfig {

    private String slotId;
    private String userId;
    private String customData;

    public static class Builder {

        private final UMAdConfig config = new UMAdConfig();

        public Builder setSlotId(String slotId) {
            config.slotId = slotId;
            return this;
        }

        public Builder setUserId(String userId) {
            config.userId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            config.customData = customData;
            return this;
        }

        public UMAdConfig build() {
            return config;
        }
    }
}
