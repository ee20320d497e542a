/*
 * Robolectric tests for BackupGoogleActivityRestAPI. Each test seeds the diary table and one
 * picture file, opens the activity through a simulated account chooser, clicks backup or restore,
 * and waits for the loading view to hide. It then checks the last toast, the rows, the picture
 * bytes and the file count held by the DriveStandIn object. setUp links the app's fixed data path
 * to Robolectric's data folder and stores drive.root() under driveApiRoot, so the activity talks
 * to that object. MainActivity's static flags are reset before each test because restore sets
 * isRestore.
 */
package com.brisatec.todayis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drive.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupGoogleTest {
    private Context ctx;
    private DriveStandIn drive;
    /**
     * This is the one picture the tests write and read back. setDiary puts pic1 in img_path only
     * when a picture is given.
     */
    private File pic;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        link();
        drive = new DriveStandIn();
        // The value is written with commit, which is synchronous, so the activity built later in
        // the test already sees driveApiRoot.
        ctx.getSharedPreferences("brisatec_medicine", 0).edit().putString("driveApiRoot", drive.root()).commit();
        pic = new File(ctx.getFilesDir(), "pic1.jpg");
        // Static fields keep their values between tests in the same JVM. The isRestore assertions
        // rely on the flag starting false.
        MainActivity.isRestore = false;
        MainActivity.isPasswdSceen = false;
    }

    @After
    public void tearDown() {
        // Shuts down the drive object created in setUp for this test.
        drive.stop();
    }

    @Test
    public void backupThenRestoreBringsBackEntriesAndPicture() throws Exception {
        setDiary("PIC", "day one", "day two");
        BackupGoogleActivityRestAPI a = open("me@gmail.com", "tok");
        assertEquals("Backup completed.", run(a, R.id.ll_backup));
        // One backup leaves exactly one file on the drive. The local todayis.zip used to build it
        // is gone afterwards.
        assertEquals(1, drive.fileCount());
        assertFalse(new File(ctx.getFilesDir(), "todayis.zip").exists());
        assertFalse(((TextView) a.findViewById(R.id.txv_last_back_date)).getText().toString().isEmpty());

        // The diary is replaced with a different row and no picture, so matching data after the
        // restore can only come from the backup.
        setDiary(null, "day three");
        assertEquals("Restore completed.", run(a, R.id.ll_restore));
        assertTrue(MainActivity.isRestore);
        // rows() orders by contents, so the expected list is alphabetical, not insertion order.
        assertEquals(Arrays.asList("day one", "day two"), rows());
        assertEquals("PIC", new String(Files.readAllBytes(pic.toPath())));
    }

    @Test
    public void secondBackupReplacesFirstOnDrive() throws Exception {
        setDiary("OLD", "old entry");
        BackupGoogleActivityRestAPI a = open("me@gmail.com", "tok");
        assertEquals("Backup completed.", run(a, R.id.ll_backup));
        setDiary("NEW", "new entry", "another");
        assertEquals("Backup completed.", run(a, R.id.ll_backup));
        // The second upload replaces the first instead of adding a second file.
        assertEquals(1, drive.fileCount());

        // With no entries, the table is emptied and pic1.jpg is deleted, so everything checked
        // below comes from the second backup.
        setDiary(null);
        assertEquals("Restore completed.", run(a, R.id.ll_restore));
        // The backup holds the second diary, in alphabetical order: another sorts before new
        // entry.
        assertEquals(Arrays.asList("another", "new entry"), rows());
        assertEquals("NEW", new String(Files.readAllBytes(pic.toPath())));
    }

    @Test
    public void failsWithoutBackupAccountTokenOrDatabase() throws Exception {
        setDiary("PIC", "kept");
        BackupGoogleActivityRestAPI a = open("me@gmail.com", "tok");
        // No backup exists on the drive yet, so restore fails and leaves the one local row
        // untouched.
        assertEquals("Restore failed.", run(a, R.id.ll_restore));
        assertFalse(MainActivity.isRestore);
        assertEquals(Arrays.asList("kept"), rows());
        // Deleting the symbolic link made in link() leaves the database path unreadable, and the
        // backup then fails.
        Files.delete(Paths.get("/data/data/com.brisatec.todayis"));
        assertEquals("Backup failed.", run(a, R.id.ll_backup));

        // A cancelled chooser leaves the activity with no account, so both actions fail.
        BackupGoogleActivityRestAPI cancelled = open(null, null);
        assertEquals("Backup failed.", run(cancelled, R.id.ll_backup));
        assertEquals("Restore failed.", run(cancelled, R.id.ll_restore));

        // The account exists but has no token stored for SCOPE, and both actions fail.
        BackupGoogleActivityRestAPI noToken = open("other@gmail.com", null);
        assertEquals("Backup failed.", run(noToken, R.id.ll_backup));
        assertEquals("Restore failed.", run(noToken, R.id.ll_restore));
        // No attempt in this test may have put a file on the drive or marked a restore.
        assertEquals(0, drive.fileCount());
        assertFalse(MainActivity.isRestore);
    }

    // The code names the device's database path: point it at this test's data folder.
    private void link() throws Exception {
        // createSymbolicLink throws if the path already exists. deleteIfExists clears a link left
        // by an earlier test before the new one is pointed at this run's data folder.
        Path link = Paths.get("/data/data/com.brisatec.todayis");
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, ctx.getDataDir().toPath());
    }

    /**
     * Builds the activity and answers the account picker it starts during setup with request code
     * 1000. A null name cancels the picker. Otherwise the account is added to the shadow
     * AccountManager, and a token for SCOPE is stored only when token is non-null. The chosen name
     * and the type com.google are then returned as the result.
     */
    private BackupGoogleActivityRestAPI open(String name, String token) {
        BackupGoogleActivityRestAPI a = Robolectric.buildActivity(BackupGoogleActivityRestAPI.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        if (name == null) {
            shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            return a;
        }
        Account account = new Account(name, "com.google");
        AccountManager am = AccountManager.get(ctx);
        shadowOf(am).addAccount(account);
        if (token != null) am.setAuthToken(account, BackupGoogleActivityRestAPI.SCOPE, token);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        return a;
    }

    /**
     * Clicks the button, then idles the main looper and sleeps 25 ms, for up to 400 rounds (about
     * 10 seconds of sleep), until ll_loading is GONE. It returns the latest toast. The toast
     * record is reset first, so a toast from an earlier click cannot be returned.
     */
    private String run(Activity a, int button) throws Exception {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        View loading = a.findViewById(R.id.ll_loading);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (loading.getVisibility() == View.GONE) break;
            Thread.sleep(25);
        }
        // Fails the test if loading never hid within the loop.
        assertEquals(View.GONE, loading.getVisibility());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Rewrites the todayis table with one row per entry, each dated Util.getDate() at time 1200.
     * It writes the picture text as the bytes of pic1.jpg, or deletes that file when picture is
     * null.
     */
    private void setDiary(String picture, String... entries) throws Exception {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(ctx, "todayis.db", null, 1);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("todayis", null, null);
            for (String e : entries) {
                ContentValues v = new ContentValues();
                v.put("date", Util.getDate());
                v.put("time", "1200");
                v.put("contents", e);
                v.put("img_path", picture == null ? "" : "pic1");
                db.insert("todayis", null, v);
            }
        } finally {
            // The helper is closed in finally, so its connection is released even if an insert
            // throws.
            helper.close();
        }
        if (picture == null) pic.delete();
        else Files.write(pic.toPath(), picture.getBytes());
    }

    private List<String> rows() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(ctx, "todayis.db", null, 1);
        List<String> out = new ArrayList<>();
        // The query orders by contents, so the returned list is sorted whatever order the rows
        // were inserted in.
        try (Cursor c = helper.getReadableDatabase().query("todayis", new String[]{"contents"}, null, null, null, null, "contents")) {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            helper.close();
        }
        return out;
    }
}
