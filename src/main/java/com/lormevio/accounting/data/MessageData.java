/*
 * Models a reply that lists announcements: a result code, a description, three integers pn, tp and
 * tr, and an AnnouncementList holding an int new_announcement and the announcements themselves.
 * Every class here is a plain getter and setter holder marked @JsonObject. Announcements are equal
 * by aid alone, so lists or hash-based sets of them match and de-duplicate by id.
 */
package com.lormevio.accounting.data;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@JsonObject
public class MessageData {
    private int code;
    private String desc;
    private int pn;
    private int tp;
    private int tr;
    /**
     * Stays null until it is set, so reaching the announcements goes through two levels that start
     * out null.
     */
    private AnnouncementList results;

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

    public AnnouncementList getResults() {
        return results;
    }

    public void setResults(AnnouncementList results) {
        this.results = results;
    }

    public int getPn() {
        return pn;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public int getTr() {
        return tr;
    }

    public void setTr(int tr) {
        this.tr = tr;
    }

    @Override
    public String toString() {
        return "MessageData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                ", pn=" + pn +
                ", tp=" + tp +
                ", tr=" + tr +
                '}';
    }

    @JsonObject
    public static class AnnouncementList{
        /**
         * The field keeps its snake_case name, while its accessors are named getNewAnnouncement
         * and setNewAnnouncement.
         */
        private int new_announcement;
        private List<Announcement> announcements;

        public int getNewAnnouncement() {
            return new_announcement;
        }

        public void setNewAnnouncement(int new_announcement) {
            this.new_announcement = new_announcement;
        }

        public List<Announcement> getAnnouncements() {
            return announcements;
        }

        public void setAnnouncements(List<Announcement> announcements) {
            this.announcements = announcements;
        }
    }

    @JsonObject
    public static class Announcement {
        /**
         * These three values are the ones the AnnouncementType annotation below allows.
         */
        public static final int TYPE_NORMAL = 0;//公告
        public static final int TYPE_NEW = 1;//新增
        public static final int TYPE_HOT = 2;//热点


        /**
         * Has source retention, so it serves only static checks of annotated ints and does not
         * exist at runtime.
         */
        @IntDef({TYPE_NORMAL, TYPE_NEW, TYPE_HOT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface AnnouncementType {
        }

        private int aid;
        private String announcementContent;
        private String announcementDate;
        private String announcementTitle;
        private int announcementType;
        private String announcementUrl;

        public int getAid() {
            return aid;
        }

        public void setAid(int aid) {
            this.aid = aid;
        }

        public String getAnnouncementContent() {
            return announcementContent;
        }

        public void setAnnouncementContent(String announcementContent) {
            this.announcementContent = announcementContent;
        }

        public String getAnnouncementDate() {
            return announcementDate;
        }

        public void setAnnouncementDate(String announcementDate) {
            this.announcementDate = announcementDate;
        }

        public String getAnnouncementTitle() {
            return announcementTitle;
        }

        public void setAnnouncementTitle(String announcementTitle) {
            this.announcementTitle = announcementTitle;
        }

        public int getAnnouncementType() {
            return announcementType;
        }

        public void setAnnouncementType(int announcementType) {
            this.announcementType = announcementType;
        }

        public String getAnnouncementUrl() {
            return announcementUrl;
        }

        public void setAnnouncementUrl(String announcementUrl) {
            this.announcementUrl = announcementUrl;
        }

        @Override
        public String toString() {
            return "MessageData{" +
                    "aid=" + aid +
                    ", announcementContent='" + announcementContent + '\'' +
                    ", announcementDate='" + announcementDate + '\'' +
                    ", announcementTitle='" + announcementTitle + '\'' +
                    ", announcementType=" + announcementType +
                    ", announcementUrl='" + announcementUrl + '\'' +
                    '}';
        }

        /**
         * Equality rests on aid alone. Two announcements with aid 7 are equal even if their
         * titles, dates or URLs differ, and a null or non-Announcement argument gives false.
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof Announcement) {
                return ((Announcement) o).getAid() == aid;
            }
            return false;
        }

        /**
         * Returns aid itself, so equal announcements always share a hash code and hash-based
         * collections stay consistent with equals.
         */
        @Override
        public int hashCode() {
            return aid;
        }
    }
}
