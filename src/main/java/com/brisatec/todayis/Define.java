package com.brisatec.todayis;

/**
 * Keys shared by the screens that read and write the "brisatec_medicine" preferences.
 */
public class Define {
    // Date format chosen in Settings: 271 yyyy-MM-dd, 272 dd-MM-yyyy, 273 MM-dd-yyyy.
    public static final String SPF_DATA_FORMAT_KEY = "dateFormat";
}
