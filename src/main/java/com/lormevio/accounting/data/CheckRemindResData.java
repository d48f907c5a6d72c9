/*
 * Holds a reply made of a result code, a description and a RemindResult with creplydate and
 * themeVersion strings. Through Identifiable it returns the code from getId() and the description
 * from getName(). None of its fields has a setter.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.Identifiable;

@JsonObject
public class CheckRemindResData implements Identifiable {

    private int code;
    private String desc;
    private RemindResult results;

    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return desc;
    }

    public RemindResult getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "CheckRemindResData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                '}';
    }

    /**
     * Nested result with two string fields that are read only through getters; its toString labels
     * it "Result".
     */
    @JsonObject
    public static class RemindResult {
        private String creplydate;
        private String themeVersion;

        public String getCreplydate() {
            return creplydate;
        }

        public String getThemeVersion() {
            return themeVersion;
        }

        @Override
        public String toString() {
            return "Result{"
                    + "creplydate='" + creplydate + '\'' +
                    ", themeVersion='" + themeVersion + '\'' +
                    '}';
        }
    }
}
