/*
 * Static helpers shared across the app's screens. They read the clock into compact digit strings
 * (yyyyMMdd, HHmm) that are stored as values, and they turn those strings back into display or
 * export text. They also scale and save bitmaps as JPEG, pack and unpack zip files, copy files,
 * check fingerprint support, and apply the theme and lock settings. Several methods read the
 * "brisatec_medicine" preferences or static fields of MainActivity, so the values held there at
 * call time decide the result. Every string converter catches its own errors and returns an empty
 * string rather than throwing.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Util {
    /**
     * Chunk size in bytes for every stream copy here (zip, arrayZip, unzipEntry, copy); it is
     * static and not final, so a change affects all of them at once.
     */
    static int BUFFER = 1024;
     /**
      * Today's date as eight digits in yyyyMMdd form, the same form that viewDateConvert and
      * exportDateConvert parse back.
      */
     public static String getDate() {
        String txvDate;

        long time = System.currentTimeMillis();

        Date date = new Date(time);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        txvDate = dateFormat.format(date);
         Log.i("sinwhod", "txvDate = " + txvDate);

        return txvDate;
    }

    /**
     * Current year shifted by plus years, as digits; plus may be negative, so -1 gives the
     * previous year and 0 the current one.
     */
    public static String getYear(int plus) {
        DecimalFormat formatter = new DecimalFormat("00");
        Calendar now = Calendar.getInstance();
        now.add(Calendar.YEAR, plus);
        return String.valueOf(now.get(Calendar.YEAR));
    }

    /**
     * Current time of day as four 24-hour digits in HHmm form, e.g. 1430 for half past two in the
     * afternoon; the time converters below parse this form.
     */
    public static String getTime() {
        String txvDate;

        long time = System.currentTimeMillis();

        Date date = new Date(time);

        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());

        txvDate = dateFormat.format(date);
        Log.i("sinwhod", "txvDate = " + txvDate);

        return txvDate;
    }

    /**
     * Turns HHmm into 12-hour hh:mm with no AM/PM marker, e.g. 1430 gives 02:30, and
     * dateConvertAMPM supplies the marker separately; input that does not parse yields an empty
     * string.
     */
    public static String dateConvert(String modifyDate) {
        SimpleDateFormat oldFormatter = new SimpleDateFormat("HHmm");
        SimpleDateFormat newFormatter = new SimpleDateFormat("hh:mm");

        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Returns only the AM/PM marker for an HHmm time, in the default locale's wording; input that
     * does not parse yields an empty string.
     */
    public static String dateConvertAMPM(String modifyDate) {
        SimpleDateFormat oldFormatter = new SimpleDateFormat("HHmm");
        SimpleDateFormat newFormatter = new SimpleDateFormat("a");

        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {
        }

        return time;
    }


    /**
     * Writes the bitmap to dirName/name.jpg at JPEG quality 60, creating the file if needed;
     * failures are only logged, so the caller gets no signal when nothing was written.
     */
    public static void saveBitmaptoJpeg(Bitmap bitmap, String name, String dirName) {

        Log.i("sinwhod","path = "+dirName);


        File file = new File(dirName + "/" + name + ".jpg");
        // Only images wider than MainActivity.displaySizeWidth are scaled down, keeping the aspect
        // ratio: with a width of 1080, a 1440x2560 image becomes 1080x1920. Narrower images are
        // written at their own size.
        if (bitmap.getWidth() > MainActivity.displaySizeWidth) {
            int width = MainActivity.displaySizeWidth;

            Log.i("sinwhod", "bitmap width size = " + bitmap.getWidth());

            bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (width * ((double) bitmap.getHeight() / bitmap.getWidth())), true);
        }

       OutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

        } catch (Exception e) {
            Log.i("sinwhod","ex10 = " +e);
        } finally {
            // Closing in finally releases the file handle whether or not compress succeeded.
            try{
                if (out != null) {
                    out.close();
                }
            } catch(IOException e){
                Log.i("sinwhod","ex11 = " +e);
            }
        }
    }

    /**
     * Timestamp down to the second in yyyyMMdd_HHmmss form, used as a name stem; two calls within
     * the same second return the same string.
     */
    public static String getFileName() {
        String txvDate;

        long time = System.currentTimeMillis();

        Date date = new Date(time);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

        txvDate = dateFormat.format(date);
        Log.i("sinwhod", "txvDate = " + txvDate);

        return txvDate;
    }

    /**
     * Scales to the given width keeping the aspect ratio, e.g. 2000x1000 at width 500 gives
     * 500x250. Whenever a new bitmap is made the input is recycled, so the caller must use only
     * the returned bitmap afterwards.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width,
                (int) (width * ((double) bitmap.getHeight() / bitmap.getWidth())), false);
        // createScaledBitmap can hand back the same object when the size is unchanged, and
        // recycling it then would destroy the result being returned.
        if (resizedBitmap != bitmap) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Formats a stored yyyyMMdd date as day and month only, in the order set by the date-format
     * preference, which is read as 271 when unset.
     */
    public static String viewDateConvert(String modifyDate, Context context) {
        //yyyyMMdd 날짜를 설정된 형식으로 변환

        SharedPreferences spf = context.getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        // SPF에 저장된 날짜 형식 설정 값 불러오기

        int dataFormat = spf.getInt(Define.SPF_DATA_FORMAT_KEY, 271);

        SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat newFormatter = null;

        // 271 and 273 both give month first, 272 gives day first. Any other stored value leaves
        // newFormatter null, and the catch returns an empty string.
        if(dataFormat == 271){
            newFormatter = new SimpleDateFormat("MM-dd", Locale.getDefault());
        }else if(dataFormat == 272){
            newFormatter = new SimpleDateFormat("dd-MM", Locale.getDefault());
        }else if(dataFormat == 273){
            newFormatter = new SimpleDateFormat("MM-dd", Locale.getDefault());
        }

        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {

        }

        return time;
    }

    /**
     * HHmm to a 12-hour time led by the AM/PM marker, e.g. 1430 gives PM 02:30 in an English
     * locale; an empty string if it does not parse.
     */
    public static String viewTimeConvert(String modifyDate) {

        SimpleDateFormat oldFormatter = new SimpleDateFormat("HHmm");
        SimpleDateFormat newFormatter = new SimpleDateFormat("a hh:mm");

        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Packs the listed files into one zip at zipFileName, reading each in BUFFER-sized chunks.
     * Each entry is named by the text after the last slash, so two files with the same name in
     * different folders give a duplicate entry name, which ZipOutputStream rejects with an
     * exception. Errors are printed and rethrown.
     */
    public static void zip(String[] _files, String zipFileName) throws IOException {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                Log.i("sinwhod", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the zip stream writes the archive's central directory; the file is not a
            // readable zip until this runs.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Same steps as zip but takes a list of paths; entry naming, chunking and error handling are
     * identical.
     */
    public static void arrayZip(ArrayList<String> _files, String zipFileName) throws IOException
    {
        try
        {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for(int i = 0; i < _files.size(); i++)
            {
                Log.i("sinwhod", "Adding: " + _files.get(i));
                FileInputStream fi = new FileInputStream(_files.get(i));
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(_files.get(i).substring(_files.get(i).lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }

    }

    //압축 풀기
    protected static File unzipEntry(ZipInputStream zipfile, File targetFile) throws Exception {
        // Copies the current entry of zipfile into targetFile; read returns -1 at the end of that
        // entry, not of the whole archive, so unzip can call this once per entry. Only the output
        // file is closed here, and the zip stream stays open for the next entry.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(targetFile);

            int len;
            byte[] buffer = new byte[BUFFER];

            while ((len = zipfile.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            return targetFile;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Extracts each entry of zipFile under targetDirPath, lower-casing entry names first when
     * lower is true; missing folders are created and existing files are overwritten.
     */
    public static void unzip(String zipFile, String targetDirPath, boolean lower) throws Exception
    {
        ZipInputStream zipfile = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(zipFile);
            zipfile = new ZipInputStream(fis);
            ZipEntry zipentry = null;

            while ((zipentry = zipfile.getNextEntry()) != null) {
                String entryName = zipentry.getName();
                if (lower) {
                    entryName = entryName.toLowerCase();
                }

                File file = new File(targetDirPath, entryName);
                String filePath = null;
                filePath = file.getCanonicalPath();
                // The canonical path must lie strictly inside the target folder, so an entry such
                // as ../x that resolves outside it is skipped. The separator suffix also keeps a
                // sibling folder that shares the prefix, such as target2, from matching.
                if (!filePath.startsWith(new File(targetDirPath).getCanonicalPath() + File.separator)) {
                     //File is outside extraction target directory.
                    continue;
                }
                // entry 가 디렉토리인 경우 생성 후 다음 루프로
                if (zipentry.isDirectory()) {
                    file = new File(file.getAbsolutePath());
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive need not list directory
                // entries before the files inside them.
                File parentFile = new File(file.getParent());
                parentFile.mkdirs();

                unzipEntry(zipfile, file);
            }
        } catch (Exception e) {
            // Any failure stops extraction with the entries written so far left in place. It is
            // logged and rethrown, so the caller does not go on with a partial extraction.
            Log.i("sinwhod","압축 풀기 e = "+e);
            throw e;
        } finally {
            // Closing the zip stream also closes fis, so the later close of fis has no further
            // effect.
            if (zipfile != null) {
                zipfile.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

    }

    /**
     * Copies src to dst byte for byte, replacing dst's contents; the nested finally blocks close
     * the output and then the input even when a read or write throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[BUFFER];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * True only when the device has a fingerprint sensor and at least one fingerprint is enrolled;
     * either one alone is not enough.
     */
    public static boolean isFingerprintAuthAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public static FingerprintManagerCompat getFingerprintManagerCompat(Context context){
        return FingerprintManagerCompat.from(context);
    }

    /**
     * Same output as viewTimeConvert, e.g. 1430 gives PM 02:30 in an English locale, but kept
     * separate for export text.
     */
    public static String exportTimeConvert(String modifyDate) {
        SimpleDateFormat oldFormatter = new SimpleDateFormat("HHmm");
        SimpleDateFormat newFormatter = new SimpleDateFormat("a hh:mm");

        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Fixed yyyy/MM/dd output that ignores the date-format preference, so exported dates look the
     * same whatever the setting.
     */
    public static String exportDateConvert(String modifyDate) {
        //내보내기 날자 출력 포맷 변경
        SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat newFormatter = new SimpleDateFormat("yyyy/MM/dd");

        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {

        }

        return time;
    }

    /**
     * Converts a dotted yyyy.MM.dd date to a full date in the preferred order: 271 gives
     * year-month-day, 272 day-month-year, 273 month-day-year. Any other stored value, or input
     * that does not parse, gives an empty string and a log line.
     */
    public static String dateConvert(String modifyDate, Context context) {
        //yyyy.MM.dd 날짜를 설정된 형식으로 변환

        SharedPreferences spf = context.getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        // SPF에 저장된 날짜 형식 설정 값 불러오기

        int dataFormat = spf.getInt(Define.SPF_DATA_FORMAT_KEY, 271);

        SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy.MM.dd");
        SimpleDateFormat newFormatter = null;

        if(dataFormat == 271){
            newFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
          }else if(dataFormat == 272){
            newFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
          }else if(dataFormat == 273){
            newFormatter = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
          }
        String time = "";

        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {
            Log.i("sinwhod", "dateConvert e = "+e);
        }

        return time;
    }


    /**
     * Like the Context version of dateConvert but for a yyyy.MM month: 271 gives yyyy-MM, while
     * 272 and 273 both give MM-yyyy. Unknown settings or bad input give an empty string.
     */
    public static String calDateConvert(String modifyDate, Context context) {
        SharedPreferences spf = context.getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        // SPF에 저장된 날짜 형식 설정 값 불러오기
        int dataFormat = spf.getInt(Define.SPF_DATA_FORMAT_KEY, 271);

        Log.i("sinwhod", "calDateConvert = " + modifyDate);

        SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy.MM");
        SimpleDateFormat newFormatter = null;

        if(dataFormat == 271){
            newFormatter = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        }else if(dataFormat == 272){
            newFormatter = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
        }else if(dataFormat == 273){
            newFormatter = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
        }

        String time = "";
        try {
            time = newFormatter.format(oldFormatter.parse(modifyDate));
        } catch (Exception e) {
            Log.i("sinwhod", "dateConvert e = "+e);
        }
        return time;
    }

    /**
     * Colours a screen's toolbar by the "saveTheme" setting: 11 to 15 give theme1 to theme5, any
     * other value leaves it as it is.
     */
    public static void setToolbarTheme(Context context, View toolbar) {
        int[] themes = {R.color.theme1, R.color.theme2, R.color.theme3, R.color.theme4, R.color.theme5};
        int theme = context.getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE).getInt("saveTheme", 11);
        if (theme >= 11 && theme <= 15) {
            // The array index is the stored value minus 11, so a stored 13 selects theme3.
            toolbar.setBackgroundResource(themes[theme - 11]);
        }
    }

    /**
     * Opens the lock screen over a screen that comes back while a password is set (isPassword 241).
     */
    public static void openLockIfNeeded(Activity activity) {
        SharedPreferences spf = activity.getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        // Both the stored flag and MainActivity.isPasswdSceen must hold. The stored password, read
        // as "0" when absent, is copied into MainActivity.password before the lock screen starts.
        if (spf.getInt("isPassword", 0) == 241 && MainActivity.isPasswdSceen) {
            MainActivity.password = spf.getString("password", "0");
            activity.startActivity(new Intent(activity.getApplicationContext(), PasswdConfirmActivity.class));
        }
    }
}
