/*
 * Holds a decoded feedback-list response. The status code and description have no getters of their
 * own and are read through Identifiable as getId and getName. A caller that treats the object as
 * Identifiable therefore gets the response code as its id. The results wrap a page whose data list
 * holds feedback items. No field in this file is annotated, so every JSON key must equal the Java
 * field name.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.Identifiable;

import java.util.List;

@JsonObject
public class FeedbackResult implements Identifiable {
    private int code;
    private String desc;
    /**
     * Bound to the JSON key "results" by name alone.
     */
    private FeedbackPage results;

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the response status code, not the id of any feedback record.
     */
    @Override
    public int getId() {
        return code;
    }

    /**
     * Returns the response description text.
     */
    @Override
    public String getName() {
        return desc;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public FeedbackPage getResults() {
        return results;
    }

    public void setResults(FeedbackPage results) {
        this.results = results;
    }

    @JsonObject
    public static class FeedbackPage {
        /**
         * Stays null if the page has no data key, so callers must check for null before iterating.
         */
        private List<FeedbackItem> data;

        public List<FeedbackItem> getData() {
            return data;
        }

        public void setData(List<FeedbackItem> data) {
            this.data = data;
        }

        /**
         * All eleven fields are Strings, so any date or number inside them is kept as raw text and
         * parsing is left to the caller.
         */
        @JsonObject
        public static class FeedbackItem {
            private String auditperson;
            private String cadddate;
            private String ccontact;
            private String ccontent;
            private String cmodel;
            private String creply;
            private String creplydate;
            private String cuserid;
            private String cversion;
            private String ipid;
            private String isystem;

            public String getAuditperson() {
                return auditperson;
            }

            public void setAuditperson(String auditperson) {
                this.auditperson = auditperson;
            }

            public String getCadddate() {
                return cadddate;
            }

            public void setCadddate(String cadddate) {
                this.cadddate = cadddate;
            }

            public String getCcontact() {
                return ccontact;
            }

            public void setCcontact(String ccontact) {
                this.ccontact = ccontact;
            }

            public String getCcontent() {
                return ccontent;
            }

            public void setCcontent(String ccontent) {
                this.ccontent = ccontent;
            }

            public String getCmodel() {
                return cmodel;
            }

            public void setCmodel(String cmodel) {
                this.cmodel = cmodel;
            }

            public String getCreply() {
                return creply;
            }

            public void setCreply(String creply) {
                this.creply = creply;
            }

            public String getCreplydate() {
                return creplydate;
            }

            public void setCreplydate(String creplydate) {
                this.creplydate = creplydate;
            }

            public String getCuserid() {
                return cuserid;
            }

            public void setCuserid(String cuserid) {
                this.cuserid = cuserid;
            }

            public String getCversion() {
                return cversion;
            }

            public void setCversion(String cversion) {
                this.cversion = cversion;
            }

            public String getIpid() {
                return ipid;
            }

            public void setIpid(String ipid) {
                this.ipid = ipid;
            }

            public String getIsystem() {
                return isystem;
            }

            public void setIsystem(String isystem) {
                this.isystem = isystem;
            }
        }
    }
}
