/*
 * Holds a decoded sign-in response. The code and description are exposed only through
 * Identifiable's getId and getName. The results nest a SignResults object, which holds one
 * SignUserInfo under userTree. The fields are package-private and unannotated, so Gson binds them
 * by field name.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.Identifiable;

@JsonObject
public class SignResultObject implements Identifiable {
    int code;
    String desc;
    SignResults results;

    public void setCode(int code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public SignResults getResults() {
        return results;
    }

    public void setResults(SignResults results) {
        this.results = results;
    }


    /**
     * Returns the response status code as the Identifiable id.
     */
    @Override
    public int getId() {
        return code;
    }

    @Override
    public String getName() {
        return desc;
    }

    /**
     * SignResults does not override toString, so the results part prints in Object's default
     * class-and-hash form.
     */
    @Override
    public String toString() {
        return "SignResultObject{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                '}';
    }

    @JsonObject
    public static class SignResults {
        SignUserInfo userTree;

        public SignUserInfo getUserTree() {
            return userTree;
        }

        public void setUserTree(SignUserInfo userTree) {
            this.userTree = userTree;
        }
    }

    @JsonObject
    public static class SignUserInfo {
        String cuserid;
        /**
         * An int that defaults to 0 when the key is missing; isignindate, by contrast, is kept as
         * a raw string.
         */
        int isignin;
        String isignindate;
        String userTreeImg;
        String wateringImg;

        public String getCuserid() {
            return cuserid;
        }

        public void setCuserid(String cuserid) {
            this.cuserid = cuserid;
        }


        public int getIsignin() {
            return isignin;
        }

        public void setIsignin(int isignin) {
            this.isignin = isignin;
        }

        public String getIsignindate() {
            return isignindate;
        }

        public void setIsignindate(String isignindate) {
            this.isignindate = isignindate;
        }

        public String getUserTreeImg() {return userTreeImg;}

        public void setUserTreeImg(String userTreeImg) {this.userTreeImg = userTreeImg;}

        public String getWateringImg() {return wateringImg;}

        public void setWateringImg(String wateringImg) {this.wateringImg = wateringImg;}
    }


}
