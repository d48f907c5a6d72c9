/*
 * Holds a patch reply: a result code, a description and a PatchResult with the strings patch_id,
 * tinker_id and url. The outer class has a getter and a setter for each of its three fields. The
 * nested fields are package-private with snake_case names, while their accessors use camelCase
 * names such as getPatchId.
 */
package com.lormevio.accounting.data;

@JsonObject
public class PatchResultData {
    private int code;
    private String desc;
    private PatchResult results;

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

    public PatchResult getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "TinkerPatchResultData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                '}';
    }

    /**
     * results stays null until this setter is called.
     */
    public void setResults(PatchResult results) {
        this.results = results;
    }

    /**
     * Its toString prints the three strings under the label "Result".
     */
    @JsonObject
    public static class PatchResult {
        String patch_id;
        String tinker_id;
        String url;

        @Override
        public String toString() {
            return "Result{" +
                    "patch_id='" + patch_id + '\'' +
                    ", tinker_id='" + tinker_id + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }

        public String getPatchId() {
            return patch_id;
        }

        public void setPatchId(String patch_id) {
            this.patch_id = patch_id;
        }

        public String getTinkerId() {
            return tinker_id;
        }

        public void setTinkerId(String tinker_id) {
            this.tinker_id = tinker_id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
