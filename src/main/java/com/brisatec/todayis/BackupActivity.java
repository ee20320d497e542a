/*
 * Backs up and restores the app's database file, together with the top-level .jpg files of the
 * app's files folder, as one zip. Below API 29 it reads and writes a fixed folder on external
 * storage directly. From API 29 the backup is written through MediaStore into Documents, and the
 * restore reads a file the user picks in the system document picker, whose result arrives in
 * onActivityResult. Four AsyncTasks do the work: each shows the loading panel in onPreExecute,
 * sets backupSuccess or restoreSuccess in doInBackground, and reports in onPostExecute. The zip is
 * always staged in getFilesDir before it is copied out or unzipped. The static
 * MainActivity.isPasswdSceen flag is set in onStop and cleared on entry, and it decides whether
 * onResume sends the user to the password confirmation screen.
 */
package com.brisatec.todayis;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BackupActivity extends Activity {
    TextView txvLastBackupDate;
    ImageButton ibtnBackKey;
    TextView txvBackupLocation;
    LinearLayout llLoading;
    LinearLayout llBackup, llRestore;
    boolean restoreFlag = false;
    TextView txvLoading;

    Toolbar toolbar;

    /**
     * saveFolder, dbName and packageName build the legacy paths and the file names. The folder
     * name is also written out literally in onCreate, backupDB, getBackupUri and
     * AppBackupApi29Task, so renaming saveFolder alone leaves those places unchanged.
     */
    String saveFolder = "brisatecTodayIs";
    String dbName = "todayis";
    String packageName = "com.brisatec.todayis";

    /**
     * Each flag is written by doInBackground on the worker thread and read in onPostExecute on the
     * main thread. AsyncTask orders those two steps, so no locking is added. Every task sets its
     * flag before reading it.
     */
    Boolean backupSuccess = false;
    Boolean restoreSuccess = false;


    @Override
    protected void onStop() {
        super.onStop();
        // Marking the screen as left means the next onResume asks for the password again when one
        // is set.
        MainActivity.isPasswdSceen = true;
        Log.i("sinwhod", "BackupActivity onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("sinwhod", "BackupActivity  onResume");

        SharedPreferences sharedPreferences = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);

        // The check runs only when isPassword is exactly 241; with the default 0 no password
        // screen opens. The stored password is copied into MainActivity.password before
        // PasswdConfirmActivity starts.
        int i = sharedPreferences.getInt("isPassword", 0);

        if (i == 241) {
            if (MainActivity.isPasswdSceen) {
                MainActivity.password = sharedPreferences.getString("password", "0");
                Intent intent = new Intent(getApplicationContext(), PasswdConfirmActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back and the toolbar back button share pressBackButton, so both close this
        // screen the same way.
        pressBackButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("sinwhod", "BackupActivity onCreate");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로고정
        setContentView(R.layout.activity_backup);

        // Clearing the flag on entry keeps the first onResume after opening this screen from
        // asking for the password.
        MainActivity.isPasswdSceen = false;

        llBackup = findViewById(R.id.ll_backup);
        llRestore = findViewById(R.id.ll_restore);
        txvLastBackupDate = findViewById(R.id.txv_last_back_date);
        ibtnBackKey = findViewById(R.id.imgbtn_back);
        txvBackupLocation = findViewById(R.id.txv_backup_location);
        toolbar = findViewById(R.id.toolbar);

        llLoading = findViewById(R.id.ll_loading);
        txvLoading = findViewById(R.id.txv_loading);

        // This call only asks for permission; the buttons work either way. A legacy backup or
        // restore without the permission fails inside its task's try block and shows the failure
        // toast.
        checkPermission();

        SharedPreferences sharedPreferences = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        int theme = sharedPreferences.getInt("saveTheme", 11);

        // Theme codes 11 to 15 select theme1 to theme5. The default 11 applies when nothing is
        // saved, and any other value keeps the layout's own toolbar background.
        switch (theme) {
            case 11:
                toolbar.setBackgroundResource(R.color.theme1);
                break;
            case 12:
                toolbar.setBackgroundResource(R.color.theme2);
                break;
            case 13:
                toolbar.setBackgroundResource(R.color.theme3);
                break;
            case 14:
                toolbar.setBackgroundResource(R.color.theme4);
                break;
            case 15:
                toolbar.setBackgroundResource(R.color.theme5);
                break;
        }

        // The folder is made at each start on every API level. mkdir creates only this last level,
        // and its result is not looked at.
        File file = new File(Environment.getExternalStorageDirectory(), "brisatecTodayIs");
        if (!file.exists()) {
            file.mkdir(); // 폴더가 없으면 생성
            Log.i("sinwhod", "폴더 만듦" + file);
        } else {
            Log.i("sinwhod", "폴더 있음" + file);
        }

        // Only the label depends on the API level. The legacy tasks use the external root, while
        // AppBackupApi29Task stores its zip with a RELATIVE_PATH under Documents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            txvBackupLocation.setText("Backup Location : /Documents/brisatecTodayIs/");
        } else {
            txvBackupLocation.setText("Backup Location : /storage/brisatecTodayIs/");
        }

        sharedPreferences = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        String lastBackupDate = sharedPreferences.getString("lastBackupDate", "");
        // The empty default leaves the label blank until a successful backup saves lastBackupDate
        // in onPostExecute.
        txvLastBackupDate.setText(lastBackupDate);

        llBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // SDK API 29이상일때는 MediaStore 방식으로 백업
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i("sinwhod", "q");
                    // API 29 and above needs no folder on disk, so the task starts at once. The
                    // legacy branch goes through backupDB, which makes the folder first.
                    new AppBackupApi29Task().execute();
                }
                // 그외 버전일때
                else {
                    backupDB();
                }

            }
        });

        llRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("sinwhod", "복원하기 클릭");

                // The legacy restore reads the fixed zip path directly. From API 29 the user picks
                // the file first, and the restore task starts only in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    restoreDBApi29();
                } else {
                    restoreDB();
                }
            }
        });

        ibtnBackKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressBackButton();
            }
        });

    }

    void restoreDBApi29() {

        // 백업파일 선택 화면 열기, 결과는 onActivityResult 로 받음
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 500);
    }


    void restoreDB() {
        // sd카드에서 db 복원하기
        new AppRestoreTask().execute();
    }

    /**
     * backupDB runs on the main thread before the task starts, so the folder exists when
     * AppBackupTask opens its output file inside it.
     */
    void backupDB() {

        // 백업경로 설정
        File file = new File(Environment.getExternalStorageDirectory(), "brisatecTodayIs");
        if (!file.exists()) {
            file.mkdir(); // 폴더가 없으면 생성
            Log.i("sinwhod", "폴더 만듦" + file);
        } else {
            Log.i("sinwhod", "폴더 있음" + file);
        }

        new AppBackupTask().execute();
    }

    void pressBackButton() {
        Log.i("sinwhod", "백버튼 클릭");
        MainActivity.isPasswdSceen = false;

        // The caller gets RESULT_OK with result 150 only when restoreFlag is set; otherwise the
        // default result goes back.
        if (restoreFlag) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", 150);
            setResult(RESULT_OK, returnIntent);
        }
        finish();
        // The slide-out animation is set right after finish so that it applies to this close.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

    }

    public boolean checkPermission() {
        int apiVer = Build.VERSION.SDK_INT;
        Log.i("sinwhod", "APIVersion = " + apiVer);

        String[] perList =
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        int writePermissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The method returns true only when neither permission is denied. If either one is denied,
        // both are requested together under code 80, the code onRequestPermissionsResult checks.
        if (!(writePermissionCheck == PackageManager.PERMISSION_DENIED || readPermissionCheck == PackageManager.PERMISSION_DENIED)) {
            Log.i("sinwhod", "Permission is granted");
            return true;
        } else {
            Log.i("sinwhod", "Permission is revoked");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                    .READ_EXTERNAL_STORAGE}, 80);
            return false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 80: {
                // If request is cancelled, the result arrays are empty.
                // grantResults 길이 1이상이고 첫번째가 PackageManager.PERMISSION_GRANTED 이면 권한이 허용됨
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Index 0 is WRITE_EXTERNAL_STORAGE because of the order used in
                    // checkPermission, and the read result is not looked at. Both branches clear
                    // the flag so the onResume after the dialog does not open the password screen.
                    MainActivity.isPasswdSceen = false;
                    Log.i("sinwhod", "퍼미션 권한 얻음 = " + grantResults.length);
                } else {
                    MainActivity.isPasswdSceen = false;
                    Log.i("sinwhod", "퍼미션 권한 얻지 못함");
                    // The toast appears only on refusal; the activity stays open and the buttons
                    // stay usable.
                    Toast.makeText(getApplicationContext(), getString(R.string.permission_backup), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Looks in MediaStore for a file under Documents/brisatecTodayIs/ named todayis.zip and returns
     * its content Uri, or null when none matches or the query throws.
     */
    Uri getBackupUri() {
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            // This folder string, including the trailing slash, must equal the RELATIVE_PATH that
            // AppBackupApi29Task stores. Otherwise an existing backup is not found and a new entry
            // is inserted instead of the old one being reused.
            String[] arg = {Environment.DIRECTORY_DOCUMENTS + "/brisatecTodayIs/"};
            String sel = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?";

            Cursor cursor = getContentResolver().query(uri, null, sel, arg, null);
            // An empty result returns null early, which tells AppBackupApi29Task to insert a new
            // entry.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            // Several files can share the folder, so each row's DISPLAY_NAME is compared with
            // dbName + ".zip" and the first match wins. For example, with the rows a.txt and
            // todayis.zip, the second row's id is used.
            while (cursor.moveToNext()) {
                String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                Log.i("sinwhod", "filename = " + filename);
                if (filename.equals(dbName + ".zip")) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    // Appending the row id to the files collection Uri gives that item's own Uri.
                    // For example, id 42 adds /42 to the collection Uri.
                    uri = ContentUris.withAppendedId(uri, id);
                    cursor.close();
                    return uri;
                }
            }
            cursor.close();

        } catch (Exception e) {
            // A failed query is treated like a miss, so the backup falls back to inserting a new
            // entry.
            return null;
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("sinwhod", "onActivityResult");

        // A cancelled picker or any other request code does nothing. data.getData() is the picked
        // document's Uri, which becomes the task's only argument.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            Log.i("sinwhod", "onActivityResult ok");

            new AppRestoreApi29Task().execute(data.getData());
        }
    }

    /**
     * Restores from the legacy location below API 29: copies brisatecTodayIs/todayis.zip from
     * external storage into the app's files folder, unzips it there, then copies the extracted
     * todayis.db over the live database.
     */
    class AppRestoreTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling both rows until onPostExecute keeps a second backup or restore from
            // starting while this one runs.
            llLoading.setVisibility(View.VISIBLE);
            llBackup.setEnabled(false);
            llRestore.setEnabled(false);
            txvLoading.setText(getString(R.string.setting_Restoring));

            Log.i("sinwhod", "onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                File sd = Environment.getExternalStorageDirectory();
                Environment.getDataDirectory();

                // If external storage is not writable nothing is copied, and the restore fails.
                restoreSuccess = false;
                if (sd.canWrite()) {

                    // java.io.File collapses the doubled slashes, so this resolves to
                    // /data/data/com.brisatec.todayis/databases/todayis.db; packageName must match
                    // the installed package or the path points nowhere.
                    String currentDBPath = "//data//data//" + packageName + "//databases//" + dbName + ".db";
                    // This path is resolved against the external root, so it becomes
                    // root/saveFolder/dbName.zip, the same file AppBackupTask writes.
                    String backupDBPath = "//" + saveFolder + "//" + dbName + ".zip";

                    // The archive is first copied into the private files folder, so unzip works on
                    // a local copy and the external file is only read.
                    File zipFile = new File(getFilesDir().toString() + "/" + dbName + ".zip");
                    File backupDB = new File(sd, backupDBPath);

                    Log.i("sinwhod", "db = " + backupDBPath);

                    // When no backup exists at that path, FileInputStream throws
                    // FileNotFoundException. The catch turns that into a failed restore and the
                    // failure toast.
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(zipFile).getChannel();
                    // transferFrom copies up to src.size() bytes from the start of the backup into
                    // the freshly created local file at offset 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    String unzipfile = getFilesDir() + "/" + dbName + ".zip";

                    Log.i("sinwhod", "unzipfile = " + unzipfile);
                    Log.i("sinwhod", "getFilesDir() = " + getFilesDir());
                    // A todayis.db left by an earlier restore must not stand in for one this archive lacks.
                    new File(getFilesDir(), dbName + ".db").delete();
                    // Extraction goes into the files folder itself, the folder the backup tasks
                    // scan for .jpg files. Afterwards only dbName.db is read back from it.
                    Util.unzip(unzipfile, getFilesDir().getAbsolutePath(), true);

                    String restoredDBPath = getFilesDir().getAbsolutePath() + "/" + dbName + ".db";

                    Log.i("sinwhod", "restoredDBPath = " + restoredDBPath);
                    Log.i("sinwhod", "currentDBPath = " + currentDBPath);
                    Util.copy(new File(restoredDBPath), new File(currentDBPath));

                    // restoreSuccess becomes true only after every step above returns without
                    // throwing.
                    restoreSuccess = true;

                }
            } catch (Exception e) {
                restoreSuccess = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i("sinwhod", "onPostExecute");

            if (restoreSuccess) {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_restore_success), Toast.LENGTH_SHORT).show();
                // The outcome is stored in the static MainActivity.isRestore in both branches, so
                // a failed restore clears an earlier true.
                MainActivity.isRestore = true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_restore_failed), Toast.LENGTH_SHORT).show();
                MainActivity.isRestore = false;
            }

            llLoading.setVisibility(View.GONE);
            llBackup.setEnabled(true);
            llRestore.setEnabled(true);


        }
    }


    /**
     * Legacy backup below API 29: zips the top-level .jpg files of the files folder together with
     * the database, then copies the zip to brisatecTodayIs/todayis.zip on external storage.
     */
    class AppBackupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llLoading.setVisibility(View.VISIBLE);
            llBackup.setEnabled(false);
            llRestore.setEnabled(false);
            txvLoading.setText(getString(R.string.setting_backing_up));

            Log.i("sinwhod", "onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // This is a raw list of path strings: first the images, and the database path is
            // appended last.
            final ArrayList fileList = new ArrayList();

            File file = new File(getFilesDir().toString());

            // jpg 파일 목록 수집
            file.listFiles(new FileFilter() {
                // The filter is used for its side effect: each accepted file's path goes into
                // fileList, and the array that listFiles returns is dropped. Names are lowercased
                // first, so photo.JPG matches. Only direct children are seen, not files in
                // subfolders.
                public boolean accept(final File pathname) {
                    final String path = pathname.getName().toLowerCase(Locale.getDefault());
                    if (path.endsWith(".jpg")) {
                        fileList.add(pathname.toString());
                    }
                    return path.endsWith(".jpg");
                }
            });

            // The database is zipped from its live path. The zip is written into the folder that
            // was just scanned, but its .zip name keeps it out of the image list.
            String backupDBFile = "/data/data/" + packageName + "/databases/" + dbName + ".db";
            Log.i("sinwhod", "백업db 위치 = " + backupDBFile);
            fileList.add(backupDBFile);

            try {
                Util.arrayZip(fileList, getFilesDir() + "/" + dbName + ".zip");

                File sd = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();

                Log.i("sinwhod", "sd = " + sd);
                Log.i("sinwhod", "data = " + data);

                // Resetting the flag before the writability check means an unwritable external
                // root leaves the backup marked as failed, even though the zip was built.
                backupSuccess = false;
                if (sd.canWrite()) {
                    String currentDBPath = "//data//" + packageName + "//databases//" + dbName + ".db";

                    String backupDBPath = "//" + saveFolder + "//" + dbName + ".zip";

                    File zipFile = new File(getFilesDir().toString() + "/" + dbName + ".zip");
                    File backupDB = new File(sd, backupDBPath);

                    Log.i("sinwhod", "currentDB = " + zipFile.getAbsolutePath());
                    Log.i("sinwhod", "backupDB = " + backupDB.getAbsolutePath());
                    Log.i("sinwhod", "backupDBPath = " + backupDBPath);

                    FileChannel src = new FileInputStream(zipFile.getAbsolutePath()).getChannel();
                    // FileOutputStream creates or truncates saveFolder/dbName.zip, so each legacy
                    // backup replaces the previous one. The open throws if the folder is missing.
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();


                    Log.i("sinwhod", "file = file://" + sd + "/brisatecDiary.db");
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + backupDB)));

                    backupSuccess = true;
                }
            } catch (Exception e) {
                backupSuccess = false;
                Log.i("sinwhod", "btnBackup 실패 " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i("sinwhod", "onPostExecute");

            // 백업시간 저장
            if (backupSuccess) {
                long time = System.currentTimeMillis();
                Date date = new Date(time);
                // The kk pattern gives hours 1 to 24, so five past midnight formats as 24:05:00.
                // The same string is shown now and saved as lastBackupDate for onCreate to read
                // next time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
                String formatted = sdf.format(date);

                txvLastBackupDate.setText(formatted);

                SharedPreferences sharedPreferences = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("lastBackupDate", formatted);
                // commit writes synchronously on the main thread before the toast appears.
                editor.commit();
            }

            File path = new File(getFilesDir() + "/" + dbName + ".zip");
            Log.i("sinwhod", "delete path1 = " + path);
            // The staged zip is deleted whether or not the backup succeeded; only the external
            // copy remains.
            path.delete();


            if (backupSuccess) {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_backup_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_backup_failed), Toast.LENGTH_SHORT).show();
            }

            llLoading.setVisibility(View.GONE);
            llBackup.setEnabled(true);
            llRestore.setEnabled(true);


        }
    }


    /**
     * Restores on API 29 and above. It copies the picked document into the files folder as
     * dbName.zip, unzips it there and copies the extracted database over the live one. The picker
     * grants read access to that one Uri, so no storage path is built.
     */
    class AppRestoreApi29Task extends AsyncTask<Uri, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llLoading.setVisibility(View.VISIBLE);
            llBackup.setEnabled(false);
            llRestore.setEnabled(false);
            txvLoading.setText(getString(R.string.setting_Restoring));

            Log.i("sinwhod", "onPreExecute");
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            try {

                // The doubled slashes collapse just as in AppRestoreTask, giving the same live
                // database path.
                String currentDBPath = "//data//data//" + packageName + "//databases//" + dbName + ".db";

                File zipFile = new File(getFilesDir().getAbsolutePath() + "/" + dbName + ".zip");

                Log.i("sinwhod", "1");

                // uris[0] is the document Uri that onActivityResult passes in; it is opened
                // read-only.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uris[0], "r", null);
                Log.i("sinwhod", "2 = " + uris[0]);

                // The picked document is read through its file descriptor into the local zip, so
                // the unzip step works on a plain file.
                FileChannel src = new FileInputStream(parcelFileDescriptor.getFileDescriptor()).getChannel();
                FileChannel dst = new FileOutputStream(zipFile).getChannel();
                dst.transferFrom(src, 0, src.size());

                Log.i("sinwhod", "3");

                dst.transferFrom(src, 0, src.size());
                Log.i("sinwhod", "4");

                src.close();
                dst.close();
                // The descriptor is closed only after both channels built on it are closed.
                parcelFileDescriptor.close();

                String unzipfile = getFilesDir() + "/" + dbName + ".zip";

                Log.i("sinwhod", "unzipfile = " + unzipfile);
                Log.i("sinwhod", "getFilesDir() = " + getFilesDir());
                // A todayis.db left by an earlier restore must not stand in for one this archive lacks.
                new File(getFilesDir(), dbName + ".db").delete();
                // Extraction and the database copy match the legacy restore from this point on.
                Util.unzip(unzipfile, getFilesDir().getAbsolutePath(), true);

                String restoredDBPath = getFilesDir().getAbsolutePath() + "/" + dbName + ".db";

                Log.i("sinwhod", "restoredDBPath = " + restoredDBPath);
                Log.i("sinwhod", "currentDBPath = " + currentDBPath);

                Util.copy(new File(restoredDBPath), new File(currentDBPath));

                // restoreSuccess becomes true only after the final copy returns without throwing.
                restoreSuccess = true;

            } catch (Exception e) {
                Log.i("sinwhod", "restore api29 = " + e);

                restoreSuccess = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i("sinwhod", "onPostExecute");

            if (restoreSuccess) {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_restore_success), Toast.LENGTH_SHORT).show();
                MainActivity.isRestore = true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_restore_failed), Toast.LENGTH_SHORT).show();
                // Failure also clears MainActivity.isRestore, so the flag always reflects the
                // latest attempt.
                MainActivity.isRestore = false;
            }

            llLoading.setVisibility(View.GONE);
            llBackup.setEnabled(true);
            llRestore.setEnabled(true);


        }
    }

    /**
     * Backup for API 29 and above: builds the same zip as AppBackupTask, then writes it through
     * MediaStore into Documents/brisatecTodayIs/.
     */
    class AppBackupApi29Task extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llLoading.setVisibility(View.VISIBLE);
            llBackup.setEnabled(false);
            llRestore.setEnabled(false);
            txvLoading.setText(getString(R.string.setting_backing_up));

            Log.i("sinwhod", "onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // The zip contents are built exactly as in AppBackupTask: the top-level .jpg files,
            // then the live database.
            final ArrayList fileList = new ArrayList();

            File file = new File(getFilesDir().toString());

            // jpg 파일 목록 수집
            file.listFiles(new FileFilter() {
                public boolean accept(final File pathname) {
                    final String path = pathname.getName().toLowerCase(Locale.getDefault());
                    if (path.endsWith(".jpg")) {
                        fileList.add(pathname.toString());
                    }
                    return path.endsWith(".jpg");
                }
            });

            String backupDB = "/data/data/" + packageName + "/databases/" + dbName + ".db";
            Log.i("sinwhod", "백업db 위치 = " + backupDB);
            fileList.add(backupDB);

            try {
                Util.arrayZip(fileList, getFilesDir() + "/" + dbName + ".zip");

                // These values are used only when a new entry is inserted; a reused entry keeps
                // its own name and path.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, dbName + ".zip");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/brisatecTodayIs/");

                Uri uri = null;
                Uri backupUri = getBackupUri();

                // On the first backup the lookup finds nothing and a new row is inserted. Later
                // backups find that row and write over it, so the folder keeps a single
                // dbName.zip.
                if (backupUri == null) {
                    uri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                } else {
                    uri = backupUri;
                }

                File zipFile = new File(getFilesDir().toString() + "/" + dbName + ".zip");


                // "wt" opens the entry for writing and truncates it; an existing entry found above
                // is written over rather than duplicated, and a longer old archive leaves no tail.
                ParcelFileDescriptor parcelFile = getContentResolver().openFileDescriptor(uri, "wt", null);

                // The staged zip is copied from offset 0 into the MediaStore entry opened above.
                FileChannel src = new FileInputStream(zipFile).getChannel();
                FileChannel dst = new FileOutputStream(parcelFile.getFileDescriptor()).getChannel();
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();
                parcelFile.close();


                // backupSuccess becomes true only after the copy and all three closes finish. Any
                // exception on the way, from the zip step through the copy, lands in the catch.
                backupSuccess = true;
            } catch (Exception e) {
                backupSuccess = false;
                Log.i("sinwhod", "btnBackup 실패 " + e);
            }


            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i("sinwhod", "onPostExecute");

            // 백업시간 저장
            if (backupSuccess) {
                long time = System.currentTimeMillis();
                Date date = new Date(time);
                // The date pattern matches the legacy backup, so lastBackupDate reads the same on
                // every API level.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
                String formatted = sdf.format(date);

                txvLastBackupDate.setText(formatted);

                SharedPreferences sharedPreferences = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("lastBackupDate", formatted);
                editor.commit();
            }

            File path = new File(getFilesDir() + "/" + dbName + ".zip");
            Log.i("sinwhod", "delete path1 = " + path);
            // The staged zip is removed on success and on failure, leaving only the MediaStore
            // copy.
            path.delete();


            if (backupSuccess) {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_backup_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_backup_failed), Toast.LENGTH_SHORT).show();
            }

            llLoading.setVisibility(View.GONE);
            llBackup.setEnabled(true);
            llRestore.setEnabled(true);


        }
    }


}
