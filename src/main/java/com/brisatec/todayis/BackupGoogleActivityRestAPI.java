/*
 * Backs up and restores the diary against Google Drive's v3 REST API using plain HttpURLConnection
 * requests. onCreate asks the user to pick a Google account. A tap on backup or restore then
 * fetches an OAuth token for that account through AccountManager and hands it to one of two
 * AsyncTasks, which keeps the network and file work off the main thread. Both tasks first look up
 * the archive's Drive id with findBackup. Backup zips the pictures and database and creates or
 * overwrites the Drive file; restore downloads and unpacks it and tells MainActivity through
 * isRestore.
 */
package com.brisatec.todayis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Backs the diary up to the user's Google Drive through Drive's v3 REST API and restores it from
 * there. The archive is BackupActivity's: the pictures and the database zipped into todayis.zip.
 */
public class BackupGoogleActivityRestAPI extends Activity {
    TextView txvLastBackupDate;
    ImageButton ibtnBackKey;
    TextView txvBackupLocation;
    LinearLayout llLoading;
    LinearLayout llBackup, llRestore;
    TextView txvLoading;

    Toolbar toolbar;

    /**
     * Base name shared by the archive (todayis.zip), the Drive file it is stored as, and the
     * database file todayis.db.
     */
    String dbName = "todayis";
    /**
     * Used only to build the absolute /data/data/<package>/databases path of the database in both
     * tasks.
     */
    String packageName = "com.brisatec.todayis";
    // Preference key of the API root, so that tests and runs can point it at this machine.
    static final String SPF_DRIVE_API_KEY = "driveApiRoot";
    /**
     * The drive.file scope, prefixed with oauth2: as AccountManager's token type for Google
     * accounts; it limits the token to Drive files the app itself created or was given, so
     * findBackup only sees those.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    /**
     * Root URL that every request path is appended to; the default has no trailing slash because
     * each path passed to openDrive begins with one.
     */
    String apiRoot;
    /**
     * Null until the account chooser returns RESULT_OK; requestToken refuses to go on without it.
     */
    Account account;

    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the main thread,
     * which AsyncTask runs only after the background step has finished.
     */
    Boolean backupSuccess = false;
    Boolean restoreSuccess = false;

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping this screen sets the shared lock flag again; onCreate and pressBackButton clear
        // it while moving within the app.
        MainActivity.isPasswdSceen = true;
        Log.i("sinwhod", "BackupGoogleActivityRestAPI onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.openLockIfNeeded(this);
    }

    @Override
    public void onBackPressed() {
        pressBackButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_backup);

        MainActivity.isPasswdSceen = false;

        llBackup = findViewById(R.id.ll_backup);
        llRestore = findViewById(R.id.ll_restore);
        txvLastBackupDate = findViewById(R.id.txv_last_back_date);
        ibtnBackKey = findViewById(R.id.imgbtn_back);
        txvBackupLocation = findViewById(R.id.txv_backup_location);
        toolbar = findViewById(R.id.toolbar);
        llLoading = findViewById(R.id.ll_loading);
        txvLoading = findViewById(R.id.txv_loading);

        // The same preference file the other screens use; here it holds the API root override and
        // the last backup time.
        SharedPreferences sharedPreferences = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        Util.setToolbarTheme(this, toolbar);

        // Falls back to Google's public API host when no override is stored under
        // SPF_DRIVE_API_KEY.
        apiRoot = sharedPreferences.getString(SPF_DRIVE_API_KEY, "https://www.googleapis.com");
        // Empty until a backup succeeds; DriveBackupTask.onPostExecute stores the time under this
        // key.
        txvLastBackupDate.setText(sharedPreferences.getString("lastGoogleBackupDate", ""));
        txvBackupLocation.setText("Backup Location : Google Drive");

        // The Google account to back up to; the choice comes back under request code 1000.
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null), 1000);

        llBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true selects DriveBackupTask once a token arrives, false selects
                // DriveRestoreTask.
                requestToken(true);
            }
        });

        llRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestToken(false);
            }
        });

        ibtnBackKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressBackButton();
            }
        });
    }

    void pressBackButton() {
        // The single exit used by both the toolbar button and the system back key.
        MainActivity.isPasswdSceen = false;
        finish();
        // Must come right after finish() for the slide-out animation to replace the default
        // transition.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves account null, so each later tap only shows the failed toast.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // Built from the chosen account's name and type extras; com.google was the only type
            // offered to the chooser.
            account = new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                    data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
            txvBackupLocation.setText("Backup Location : Google Drive (" + account.name + ")");
        }
    }

    /**
     * Asks the account manager for a Drive token, then backs up or restores with it. Without an
     * account or a token the failed message shows.
     */
    void requestToken(final boolean isBackup) {
        // The message for any failure before a task starts, chosen by direction.
        final int failed = isBackup ? R.string.setting_backup_failed : R.string.setting_restore_failed;
        if (account == null) {
            Toast.makeText(getApplicationContext(), getString(failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Passing the activity lets the account manager show its own permission screen when the
        // scope is not yet granted; the null handler makes the callback run on the main thread,
        // where toasts and AsyncTask.execute are allowed.
        AccountManager.get(this).getAuthToken(account, SCOPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                try {
                    // getResult throws when the user declines, authentication fails or the request
                    // errors; each case is logged and leaves token null.
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    Log.i("sinwhod", "token e = " + e);
                }
                if (token == null) {
                    Toast.makeText(getApplicationContext(), getString(failed), Toast.LENGTH_SHORT).show();
                } else if (isBackup) {
                    new DriveBackupTask().execute(token);
                } else {
                    new DriveRestoreTask().execute(token);
                }
            }
        }, null);
    }

    HttpURLConnection openDrive(String path, String method, String token) throws IOException {
        // The full URL is apiRoot followed by a path that carries its own query string, e.g.
        // apiRoot + /drive/v3/files?q=... for a listing.
        HttpURLConnection conn = (HttpURLConnection) new URL(apiRoot + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // Only POST requests send a body here; enabling output on a GET would make
        // HttpURLConnection send it as a POST.
        conn.setDoOutput(method.equals("POST"));
        return conn;
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read reports end of stream; only the input is closed here,
        // so callers close or keep using the output themselves.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
    }

    /**
     * The id of todayis.zip on the Drive, or null when there is none.
     */
    String findBackup(String token) throws Exception {
        // The Drive search expression name = 'todayis.zip' and trashed = false, URL-encoded
        // because it holds spaces and quotes; trashed copies never match.
        String q = URLEncoder.encode("name = '" + dbName + ".zip' and trashed = false", "UTF-8");
        HttpURLConnection conn = openDrive("/drive/v3/files?q=" + q, "GET", token);
        // Any status but 200 becomes an IOException, so both tasks end in their catch block and
        // report failure.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("list " + conn.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copyStream(conn.getInputStream(), body);
        // The list response is a JSON object whose files array holds the matches; when there are
        // several, only the first id is used.
        JSONArray files = new JSONObject(body.toString("UTF-8")).getJSONArray("files");
        return files.length() == 0 ? null : files.getJSONObject(0).getString("id");
    }

    void showLoading(int text) {
        llLoading.setVisibility(View.VISIBLE);
        // Both rows stay disabled while a task runs, so a second backup or restore cannot start
        // before hideLoading in onPostExecute.
        llBackup.setEnabled(false);
        llRestore.setEnabled(false);
        txvLoading.setText(getString(text));
    }

    void hideLoading() {
        llLoading.setVisibility(View.GONE);
        llBackup.setEnabled(true);
        llRestore.setEnabled(true);
    }

    /**
     * Zips the .jpg files of the files folder and the database, then uploads the zip: a new file
     * when the Drive has none, else new content for the one found.
     */
    class DriveBackupTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the loading panel is up before any
            // network work begins.
            showLoading(R.string.setting_backing_up);
        }

        @Override
        protected Void doInBackground(String... token) {
            ArrayList<String> fileList = new ArrayList<String>();
            // Lowercasing first makes the suffix check case-insensitive, so photo.JPG is packed as
            // well; other files in the folder are left out.
            for (File file : getFilesDir().listFiles()) {
                if (file.getName().toLowerCase(Locale.getDefault()).endsWith(".jpg")) {
                    fileList.add(file.toString());
                }
            }
            // The live database is appended last by absolute path; it is not in the files folder,
            // so the .jpg scan cannot pick it up.
            fileList.add("/data/data/" + packageName + "/databases/" + dbName + ".db");

            // The archive is built in the files folder and removed again after the upload, whether
            // the upload succeeded or not.
            File zipFile = new File(getFilesDir(), dbName + ".zip");
            try {
                Util.arrayZip(fileList, zipFile.toString());
                // Null means no todayis.zip is on the Drive yet, so a new file is created;
                // otherwise the found file's content is replaced and its id kept.
                String fileId = findBackup(token[0]);
                HttpURLConnection conn;
                OutputStream out;
                if (fileId == null) {
                    // Delimiter of the multipart/related body; the same string goes in the
                    // Content-Type header and between the parts.
                    String boundary = "todayis_backup_boundary";
                    conn = openDrive("/upload/drive/v3/files?uploadType=multipart", "POST", token[0]);
                    conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
                    out = conn.getOutputStream();
                    // The first part is JSON metadata naming the file todayis.zip; the second
                    // part's header announces the zip bytes written next.
                    out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                            + new JSONObject().put("name", dbName + ".zip") + "\r\n--" + boundary
                            + "\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
                    copyStream(new FileInputStream(zipFile), out);
                    // The closing delimiter ends with -- to mark the last part.
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                } else {
                    // HttpURLConnection has no PATCH; Google's APIs take it as an override of POST.
                    conn = openDrive("/upload/drive/v3/files/" + fileId + "?uploadType=media", "POST", token[0]);
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                    // The content type describes the raw body, because uploadType=media carries
                    // only the file bytes and leaves the Drive file's name unchanged.
                    conn.setRequestProperty("Content-Type", "application/zip");
                    out = conn.getOutputStream();
                    copyStream(new FileInputStream(zipFile), out);
                }
                // Closing the body before getResponseCode ends the request; getResponseCode then
                // waits for Drive's answer.
                out.close();
                // Only status 200 counts as success, for both the create and the update request.
                backupSuccess = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                backupSuccess = false;
                Log.i("sinwhod", "google backup e = " + e);
            }
            // Reached after either outcome, since the catch block does not return.
            zipFile.delete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (backupSuccess) {
                // kk is the hour of day from 1 to 24, so times in the first hour print as 24.
                String formatted = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault()).format(new Date());
                txvLastBackupDate.setText(formatted);
                // commit writes synchronously; the saved text is what onCreate shows on the next
                // visit.
                getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE).edit()
                        .putString("lastGoogleBackupDate", formatted).commit();
                Toast.makeText(getApplicationContext(), getString(R.string.setting_backup_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_backup_failed), Toast.LENGTH_SHORT).show();
            }
            // Re-enables the rows after success and failure alike.
            hideLoading();
        }
    }

    /**
     * Downloads todayis.zip, unzips it into the files folder and copies the database over the live
     * one.
     */
    class DriveRestoreTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.setting_Restoring);
        }

        @Override
        protected Void doInBackground(String... token) {
            try {
                // Restore needs the same lookup as backup; a missing archive is raised as an error
                // so the catch reports failure.
                String fileId = findBackup(token[0]);
                if (fileId == null) {
                    throw new IOException("no backup on the Drive");
                }
                // alt=media returns the file's bytes rather than its metadata.
                HttpURLConnection conn = openDrive("/drive/v3/files/" + fileId + "?alt=media", "GET", token[0]);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("download " + conn.getResponseCode());
                }
                File zipFile = new File(getFilesDir(), dbName + ".zip");
                // Overwrites any todayis.zip already in the files folder.
                OutputStream out = new FileOutputStream(zipFile);
                copyStream(conn.getInputStream(), out);
                out.close();

                // A todayis.db left by an earlier restore must not stand in for one this archive lacks.
                new File(getFilesDir(), dbName + ".db").delete();
                // The next step expects the extracted database at filesDir/todayis.db, next to the
                // pictures.
                Util.unzip(zipFile.getAbsolutePath(), getFilesDir().getAbsolutePath(), true);
                // Copies the extracted database over the live file while MainActivity still holds
                // its connection, which is why isRestore later makes it reopen.
                Util.copy(new File(getFilesDir(), dbName + ".db"),
                        new File("/data/data/" + packageName + "/databases/" + dbName + ".db"));
                // Reached only when every step above returned without throwing.
                restoreSuccess = true;
            } catch (Exception e) {
                restoreSuccess = false;
                Log.i("sinwhod", "google restore e = " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (restoreSuccess) {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_restore_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.setting_restore_failed), Toast.LENGTH_SHORT).show();
            }
            // MainActivity.onResume checks this flag to close its database and reload today's
            // list; a failed restore leaves it false.
            MainActivity.isRestore = restoreSuccess;
            hideLoading();
        }
    }
}
