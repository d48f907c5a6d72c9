/*
 * Describes a skin and passes it between Android components as a Parcelable; it carries an id,
 * name, size, download url, description, cover, thumbnail, preview images, download flag and save
 * position. createDefault builds the built-in skin from bundled drawables, and Gson
 * @SerializedName maps "ANDROIDHREF" to url and "imgs" to images. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them.
 */
package com.lormevio.accounting.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.google.gson.annotations.SerializedName;

@JsonObject
public class SkinDetailData implements Parcelable {

    private int id;//皮肤ID
    private String name;//皮肤名称
    private String size;//皮肤大小
    @SerializedName("ANDROIDHREF")
    private String url;//下载链接
    private String desc;//皮肤描述
    private String imgUrl;//皮肤封面
    private String thumbUrl;//皮肤缩略图
    @SerializedName("imgs")
    private Images[] images;//预览图集合
    private boolean hasDownload;//是否下载保存
    private String savePos;//数据存放地址

    public SkinDetailData() {

    }

    /**
     * Builds the built-in skin with id 0, marks it as downloaded, and sets "--" as both its save
     * position and url. The cover, thumbnail and previews are resource URIs from
     * AppUtils.getResourceUri, using the context returned by JZApp.getAppContext().
     */
    public static SkinDetailData createDefault(){
        SkinDetailData skinDetailData = new SkinDetailData();
        skinDetailData.setId(0);//皮肤ID
        skinDetailData.setHasDownload(true);//是否下载保存
        skinDetailData.setSavePos("--");//数据存放地址
        skinDetailData.name = "官方白";//皮肤名称
        skinDetailData.size = "0M";//皮肤大小
        skinDetailData.setUrl("--");//下载链接
        skinDetailData.desc = "官方默认皮肤，羞羞萌萌的小猫伴你走过记账囧途，简约的初心设计与你一路相随。";//皮肤描述
        Uri skinUri1 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_img1);
        Uri skinUri2 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_img2);
        skinDetailData.imgUrl = skinUri1 != null ? skinUri1.toString() : null;//皮肤封面
        skinDetailData.thumbUrl = skinUri2 != null ? skinUri2.toString() : null;//皮肤缩略图
        Uri uri1 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_preview_1);
        Uri uri2 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_preview_2);
        Uri uri3 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_preview_3);
        Uri uri4 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_preview_4);
        Uri uri5 = AppUtils.getResourceUri(JZApp.getAppContext(), R.drawable.defskin_preview_5);

        Uri[] uries = new Uri[]{uri1, uri2, uri3, uri4, uri5};
        // The array always has five slots. A preview whose URI came back null leaves its slot null
        // rather than shrinking the array, so code reading getImages() must skip null entries.
        Images[] images = new Images[uries.length];
        for (int i = 0; i < uries.length; i++) {
            if(uries[i] != null){
                images[i] = new Images(uries[i].toString());
            }
        }

        skinDetailData.images = images;//预览图
        return skinDetailData;
    }

    /**
     * Reads in the exact order of writeToParcel: id, name, size, url, desc, imgUrl, thumbUrl, the
     * images array, hasDownload as an int, then savePos. Adding or moving a field on only one side
     * shifts every read after it.
     */
    protected SkinDetailData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        size = in.readString();
        url = in.readString();
        desc = in.readString();
        imgUrl = in.readString();
        thumbUrl = in.readString();
        Parcelable[] pas = in.readParcelableArray(Images.class.getClassLoader());
        // 写入时 images 为 null 会读回 null
        if (pas != null) {
            // readParcelableArray returns a Parcelable[], which cannot be cast to Images[], so the
            // elements are copied into a new Images[]. System.arraycopy checks the type of each
            // element at runtime.
            images = new Images[pas.length];
            System.arraycopy(pas,0,images,0,pas.length);
        }
        // The boolean travels as 1 or 0, and any value other than 1 reads back as false.
        hasDownload = in.readInt() == 1;
        savePos = in.readString();
    }

    public static final Creator<SkinDetailData> CREATOR = new Creator<SkinDetailData>() {
        @Override
        public SkinDetailData createFromParcel(Parcel in) {
            return new SkinDetailData(in);
        }

        @Override
        public SkinDetailData[] newArray(int size) {
            return new SkinDetailData[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public Images[] getImages() {
        return images;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public void setHasDownload(boolean hasDownload) {
        this.hasDownload = hasDownload;
    }

    public String getSavePos() {
        return savePos;
    }

    public void setSavePos(String savePos) {
        this.savePos = savePos;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(url);
        dest.writeString(desc);
        dest.writeString(imgUrl);
        dest.writeString(thumbUrl);
        dest.writeParcelableArray(images,flags);
        dest.writeInt(hasDownload ? 1 : 0);
        dest.writeString(savePos);
    }

    /**
     * One preview image, with a name and an image URL. The single-argument constructor leaves name
     * null, and the object is parceled as name first, then imgUrl.
     */
    @JsonObject
    public static class Images implements Parcelable{
        private String name;
        private String imgUrl;

        public Images(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        /**
         * Must read name and then imgUrl, matching writeToParcel.
         */
        protected Images(Parcel in) {
            name = in.readString();
            imgUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(imgUrl);
        }

        public static final Creator<Images> CREATOR = new Creator<Images>() {
            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            @Override
            public Images[] newArray(int size) {
                return new Images[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public String getName() {
            return name;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }
}
