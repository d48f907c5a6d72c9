/*
 * Builder setters each store one string and return the same Builder for chaining; build copies all
 * seven values into a new StatEvent and does not use its Application argument.
 */
package com.youyu.yystat.event;

import android.app.Application;

/**
 * STAND-IN for the yystat statistics SDK's start event (not served by any registry): a plain holder
 * of the app facts given to its Builder.
 */
public class StatEvent {
    final String appKey;
    final String appName;
    final String channel;
    final String releaseVersion;
    final String versionCode;
    final String versionName;
    final String userId;

    StatEvent(Builder b) {
        appKey = b.appKey;
        appName = b.appName;
        channel = b.channel;
        releaseVersion = b.releaseVersion;
        versionCode = b.versionCode;
        versionName = b.versionName;
        userId = b.userId;
    }

    public static class Builder {
        String appKey;
        String appName;
        String channel;
        String releaseVersion;
        String versionCode;
        String versionName;
        String userId;

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder releaseVersion(String releaseVersion) {
            this.releaseVersion = releaseVersion;
            return this;
        }

        public Builder versionCode(String versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public StatEvent build(Application application) {
            return new StatEvent(this);
        }
    }
}
