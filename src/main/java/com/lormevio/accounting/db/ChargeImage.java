/*
 * Maps one row of the charge-image table, holding an image's file names, the kind of record it
 * belongs to and its upload status. It has no Gson names, version or IForeign links, so its state
 * lives in ORMLite columns alone.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 流水图片上传状态Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_CHARGE_IMAGE)
public class ChargeImage {

    /**
     * The image id is the primary key, so two objects with the same id map to the same row.
     */
    public static final String C_IMAGE_ID = "cimgid";

    public static final String C_IMAGE_NAME = "cimgname";

    public static final String C_THUMB_IMAGE_NAME = "cthumbimgname";

    public static final String C_IMAGE_TYPE = "itype";

    public static final String C_STATUS = "istatus";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * 图片id
     */
    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    private String imageId;

    /**
     * 图片文件名
     */
    @DatabaseField(columnName = C_IMAGE_NAME)
    private String imageName;

    /**
     * 缩略图文件名
     */
    @DatabaseField(columnName = C_THUMB_IMAGE_NAME)
    private String thumbImageName;

    /**
     * 图片所属 0流水 1周期记账
     */
    @DatabaseField(columnName = C_IMAGE_TYPE)
    private int imageType;

    /**
     * 0未上传 1已上传
     */
    @DatabaseField(columnName = C_STATUS)
    private int status;

    /**
     * 数据修改时间
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public ChargeImage() {
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getThumbImageName() {
        return thumbImageName;
    }

    public void setThumbImageName(String thumbImageName) {
        this.thumbImageName = thumbImageName;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Nothing here checks the value, so any int is stored exactly as given.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Has a setter only. ORMLite reads the field directly and stores it as a string with
     * millisecond precision.
     */
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

}
