/*
 * Holds a decoded theme-configuration response. The code and description are exposed only through
 * Identifiable. The results hold a list of SkinDetailData, bound to the JSON key "themeconfig",
 * and a version string. Neither class has setters, so the values arrive only through reflective
 * decoding, and any missing key leaves its getter returning null.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.Identifiable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class ThemeConfigResult implements Identifiable {

    private int code;
    private String desc;

    private ThemeConfigData results;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return desc;
    }

    @JsonObject
    public static class ThemeConfigData {
        @SerializedName("themeconfig")
        private List<SkinDetailData> skins;
        /**
         * Unannotated, so it binds to the JSON key "version" by name and is kept as raw text.
         */
        private String version;

        public List<SkinDetailData> getSkins() {
            return skins;
        }

        public String getVersion() {
            return version;
        }
    }

    public ThemeConfigData getResults() {
        return results;
    }
}
