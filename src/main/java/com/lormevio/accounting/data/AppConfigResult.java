/*
 * Holds a decoded app-configuration response: an integer status code, a description text and a
 * nested results object. Gson's @SerializedName binds the JSON keys to the fields. The results
 * carry an update descriptor, an invitation descriptor and three plain strings. ConfigResults has
 * only getters, so its fields can be filled only by reflection, as Gson does when decoding. The
 * other classes also expose setters.
 */
package com.lormevio.accounting.data;

import com.google.gson.annotations.SerializedName;

@JsonObject
public class AppConfigResult {

    private int code;
    private String desc;
    /**
     * The JSON key is the plural "results" while the field is singular; the annotation must keep
     * the key if the field is renamed.
     */
    @SerializedName("results")
    private ConfigResults result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ConfigResults getResult() {
        return result;
    }

    public void setResult(ConfigResults result) {
        this.result = result;
    }

    /**
     * A key missing from the JSON leaves its field null, so each getter here can return null.
     */
    public static class ConfigResults {
        @SerializedName("app")
        private AppUpdateInfo app;
        @SerializedName("mqgid")
        private String mqGroupId;
        @SerializedName("telephone")
        private String telephone;
        @SerializedName("homeheaderbg")
        private String homeHeaderBg;
        @SerializedName("invitation")
        private InviteInfo invitation;

        public AppUpdateInfo getApp() {
            return app;
        }

        public String getMqGroupId() {
            return mqGroupId;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getHomeHeaderBg() {
            return homeHeaderBg;
        }

        public InviteInfo getInvitation() {
            return invitation;
        }
    }

    @JsonObject
    public static class AppUpdateInfo {
        /**
         * An int that stays 0 when the key is absent.
         */
        private int type;
        private String content;
        private String url;
        private String appversion;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getAppversion() {
            return appversion;
        }

        public void setAppversion(String appversion) {
            this.appversion = appversion;
        }
    }

    @JsonObject
    public static class InviteInfo {
        /**
         * Stays 0 when the JSON has no state key.
         */
        private int state;
        private String url;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
