/*
 * Immutable entry with no setters, set once in the constructor; Compare orders these by date and
 * then time, and imgPath names a .jpg in the files folder or is null.
 */
package com.brisatec.todayis;

/**
 * One entry of the history list.
 */
public class IconTextItem {
    int id;
    String date, time, diary, imgPath;

    public IconTextItem(int id, String date, String time, String diary, String imgPath) {
        this.id = id;
        this.date = date;
        this.time = time;
        this.diary = diary;
        this.imgPath = imgPath;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getDiary() {
        return diary;
    }

    public String getImgPath() {
        return imgPath;
    }
}
