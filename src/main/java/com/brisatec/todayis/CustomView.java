/*
 * Plain mutable holder with a getter and setter per column; being Serializable is what lets
 * Intent.putExtra carry it between activities.
 */
package com.brisatec.todayis;

import java.io.Serializable;

/**
 * One row of the todayis table, passed between screens as the "data" and "modify_data" extras.
 */
public class CustomView implements Serializable {
    /**
     * The row's _id, the key WriteActivity uses to update or delete it.
     */
    int dbId;
    /**
     * date is the yyyyMMdd text from Util.getDate; imgPath is a file name in the files folder
     * without its .jpg suffix, or null when there is no picture.
     */
    String date, time, contents, imgPath;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
