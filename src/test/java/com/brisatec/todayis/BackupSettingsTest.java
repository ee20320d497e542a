/*
 * Robolectric tests for the local backup in BackupActivity and for SettingActivity's export,
 * purchase results and link buttons. Backups are checked through MediaStore: docs lists files
 * under Documents/brisatecTodayIs/ by display name, and restore drives the document picker by
 * answering its request with a chosen Uri. sql runs a statement on todayis.db and returns all
 * contents joined, which shows whether a restore replaced the database. waitFor idles the main
 * looper between short sleeps until a condition holds. setUp links the app's fixed data path to
 * Robolectric's data folder and resets MainActivity's static flags.
 */
package com.brisatec.todayis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingsTest {
    static final String DIR = "Documents/brisatecTodayIs/";
    /**
     * Collection Uri for external files, used both to insert test documents and to query for
     * backups.
     */
    static final Uri FILES = MediaStore.Files.getContentUri("external");
    Context ctx = RuntimeEnvironment.getApplication();
    ContentResolver cr = ctx.getContentResolver();

    @Before
    public void setUp() throws Exception {
        MainActivity.isRestore = false;
        MainActivity.isPasswdSceen = false;
        File link = new File("/data/data/com.brisatec.todayis");
        link.getParentFile().mkdirs();
        link.delete();
        // createSymbolicLink throws if the path exists, which is why the old link is deleted just
        // before.
        Files.createSymbolicLink(link.toPath(), ctx.getDataDir().toPath());
    }

    @Test
    public void backupTwiceThenRestore() throws Exception {
        sql("INSERT INTO todayis (date,time,contents) VALUES ('20240305','1430','first')");
        File jpg = new File(ctx.getFilesDir(), "a.jpg");
        Files.write(jpg.toPath(), new byte[]{1, 2, 3});
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // Two backups in a row must still leave exactly one todayis.zip, which is checked below.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.ll_backup).performClick();
            waitFor(() -> a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
            assertEquals(a.getString(R.string.setting_backup_success), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(((TextView) a.findViewById(R.id.txv_last_back_date)).length() > 0);
        List<Uri> zips = docs("todayis.zip");
        assertEquals(1, zips.size());
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(cr.openInputStream(zips.get(0)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The archive holds the database and the picture, both under their bare file names.
        assertEquals(Set.of("a.jpg", "todayis.db"), names);

        // The row is changed and the picture deleted, so a successful restore shows in both.
        sql("UPDATE todayis SET contents = 'changed'");
        jpg.delete();
        restore(a, zips.get(0), R.string.setting_restore_success);
        assertTrue(MainActivity.isRestore);
        // group_concat over the single row: the restored database brings back first.
        assertEquals("first", sql(null));
        assertTrue(jpg.exists());

        sql("UPDATE todayis SET contents = 'later'");
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "note.txt");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, DIR);
        // A plain text file in the same folder is offered as a restore source and must be refused.
        Uri txt = cr.insert(FILES, v);
        try (OutputStream out = cr.openOutputStream(txt)) {
            out.write("not a backup".getBytes());
        }
        restore(a, txt, R.string.setting_restore_failed);
        assertFalse(MainActivity.isRestore);
        // The refused restore left the database as it was.
        assertEquals("later", sql(null));

        // An archive cut off inside a picture after its database entry is not restored.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // Builds a valid archive with the current database first and 8000 seeded random bytes as a
        // picture. Deflate cannot shrink random data much, so the picture entry stays near 8000
        // bytes. Cutting 4000 bytes off the end therefore lands inside it, after the complete
        // database entry.
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("todayis.db"));
            z.write(Files.readAllBytes(ctx.getDatabasePath("todayis.db").toPath()));
            z.putNextEntry(new ZipEntry("b.jpg"));
            byte[] picture = new byte[8000];
            new Random(1).nextBytes(picture);
            z.write(picture);
        }
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "cut.zip");
        Uri cut = cr.insert(FILES, v);
        try (OutputStream out = cr.openOutputStream(cut)) {
            out.write(Arrays.copyOf(zip.toByteArray(), zip.size() - 4000));
        }
        // The archive's database holds later. Setting latest afterwards means a restore that
        // applied that entry would show later here instead of latest.
        sql("UPDATE todayis SET contents = 'latest'");
        restore(a, cut, R.string.setting_restore_failed);
        // Still latest, so the database entry was not applied even though it came complete before
        // the broken picture.
        assertEquals("latest", sql(null));
    }

    @Test
    public void backupThatCannotReadTheDatabaseFailsAndKeepsTheLastDate() throws Exception {
        // Removing the link makes the database path unreadable for this test.
        new File("/data/data/com.brisatec.todayis").delete();
        SharedPreferences p = ctx.getSharedPreferences("brisatec_medicine", 0);
        // A known earlier date lets the test show that a failed backup leaves it both in
        // preferences and on screen.
        p.edit().putString("lastBackupDate", "2024-01-01 10:00:00").commit();
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        a.findViewById(R.id.ll_backup).performClick();
        waitFor(() -> a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.setting_backup_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(docs("todayis.zip").isEmpty());
        // Calling backupDB directly must fail the same way the button does.
        a.backupDB();
        waitFor(() -> a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.setting_backup_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("2024-01-01 10:00:00", p.getString("lastBackupDate", ""));
        assertEquals("2024-01-01 10:00:00", ((TextView) a.findViewById(R.id.txv_last_back_date)).getText().toString());
    }

    @Test
    public void exportWritesDatedEntries() throws Exception {
        sql("INSERT INTO todayis (date,time,contents) VALUES ('20240305','1430','hello')");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.txv_export).performClick();
        // Export has no loading view to watch, so the test waits for any toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        List<Uri> txt = docs("todayis.txt");
        assertEquals(1, txt.size());
        // Date 20240305 and time 1430 come out as 2024/03/05 PM 02:30. The entry text follows,
        // then three newlines.
        assertEquals("2024/03/05 PM 02:30\nhello\n\n\n", new String(cr.openInputStream(txt.get(0)).readAllBytes()));
    }

    @Test
    public void removeAdsOnlyWhenPurchasedOrOwned() throws Exception {
        SharedPreferences p = ctx.getSharedPreferences("brisatec_medicine", 0);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clicking the button by itself stores nothing and sets no activity result.
        s.findViewById(R.id.ll_remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.getBoolean("remove_ad", false));
        assertNull(shadowOf(s).getResultIntent());
        // A purchase with purchaseState 4 does not set remove_ad. The one with state 1 below does.
        s.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(4)));
        assertFalse(p.getBoolean("remove_ad", false));
        s.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(1)));
        assertTrue(p.getBoolean("remove_ad", false));
        assert300(s);

        // The flag is cleared and a new activity is built, so ITEM_ALREADY_OWNED alone, with a
        // null purchase list, has to set it.
        p.edit().putBoolean("remove_ad", false).commit();
        s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(p.getBoolean("remove_ad", false));
        assert300(s);
    }

    @Test
    public void reviewLicenseAndPrivacyOpenTheirPages() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each row pairs a view id with the exact data string of the ACTION_VIEW intent its click
        // must start.
        for (Object[] c : new Object[][]{{R.id.txv_review, "market://details?id=com.brisatec.todayis"},
                {R.id.txv_license, "https://creativecommons.org/licenses/by/3.0/"},
                {R.id.txv_privacy, "https://blog.example/privacy/todayis"}}) {
            s.findViewById((int) c[0]).performClick();
            Intent it = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(c[1], it.getDataString());
        }
    }

    /**
     * Clicks restore and checks that the picker is an ACTION_OPEN_DOCUMENT request with code 500.
     * It answers RESULT_OK with picked as the data Uri, waits for loading to hide, then compares
     * the latest toast with the given string resource.
     */
    void restore(BackupActivity a, Uri picked, int toast) throws Exception {
        a.findViewById(R.id.ll_restore).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(500, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both purchase paths must leave RESULT_OK with a result extra of 300. The getIntExtra default
     * of 0 means a missing extra cannot pass.
     */
    static void assert300(Activity s) {
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(300, shadowOf(s).getResultIntent().getIntExtra("result", 0));
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a Purchase from JSON with productId removeads, acknowledged true and the given
     * purchaseState.
     */
    static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"productId\":\"removeads\",\"purchaseToken\":\"t\",\"purchaseState\":"
                + state + ",\"acknowledged\":true}", "sig");
    }

    /**
     * Opens todayis.db and runs q when it is non-null. It returns every contents value joined by
     * commas via group_concat. Passing null only reads. Each call opens and closes its own helper,
     * so no connection stays open between steps.
     */
    String sql(String q) {
        MySQLiteOpenHelper h = new MySQLiteOpenHelper(ctx, "todayis.db", null, 1);
        SQLiteDatabase d = h.getWritableDatabase();
        if (q != null) d.execSQL(q);
        String all = DatabaseUtils.stringForQuery(d, "SELECT group_concat(contents) FROM todayis", null);
        h.close();
        return all;
    }

    List<Uri> docs(String name) {
        List<Uri> out = new ArrayList<>();
        // Filters by relative_path in the query and by display name in Java, then builds each item
        // Uri by appending its _id.
        try (Cursor c = cr.query(FILES, new String[]{"_id", "_display_name"}, "relative_path=?", new String[]{DIR}, null)) {
            while (c.moveToNext()) if (name.equals(c.getString(1))) out.add(Uri.withAppendedPath(FILES, c.getString(0)));
        }
        return out;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Runs up to 300 rounds of 20 ms, about 6 seconds, idling the main looper after each sleep
        // so posted callbacks run. The final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
