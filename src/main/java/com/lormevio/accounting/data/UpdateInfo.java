/*
 * Holds one update's version name, version code, download url, md5 string and local save path,
 * each written and read through plain accessors with no checks. Only the default constructor
 * exists, so string fields start null and versionCode starts at 0.
 */
package com.lormevio.accounting.data;

public class UpdateInfo {
    private String versionName;
    private int versionCode;
    private String url;
    private String md5;
    private String savePath;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5() {
        return md5;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSavePath(String path) {
        this.savePath = path;
    }

    public String getSavePath() {
        return savePath;
    }
}
