/*
 * Robolectric tests of WriteActivity. The activity is started from MainActivity, from
 * ViewActivity's modify path, or directly with an entry. Pictures are real 40×30 JPEG files,
 * returned by answering the activity's ACTION_PICK request with their file Uri. The results are
 * checked with SQL through the same helper, and saved pictures are expected under the files
 * directory as img_path plus ".jpg". The helper is opened before each test and closed after it.
 */
package com.brisatec.todayis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {
    Context context;
    MySQLiteOpenHelper helper;
    SQLiteDatabase db;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        // Cleared before any activity is built so no test is redirected to the lock screen.
        MainActivity.isPasswdSceen = false;
        helper = new MySQLiteOpenHelper(context, "todayis.db", null, 1);
        db = helper.getWritableDatabase();
    }

    @After
    public void close() {
        helper.close();
    }

    /**
     * Writes a small JPEG at quality 90 to the given file and returns its file Uri, which is what
     * the picker reply carries.
     */
    Uri picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Returns the first column of the first row as text, or "none" when there is no row. This
     * keeps a missing row apart from a row whose column is SQL NULL, which comes back as null.
     */
    String column(String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "none";
        }
    }

    void pick(WriteActivity write, int button, Uri uri) {
        write.findViewById(button).performClick();
        pickAgain(write, uri);
    }

    /**
     * Tapping the picture opens ModifyImagePopup. The pressed button's result is passed back to
     * WriteActivity as the popup would on finishing.
     */
    void imagePopup(WriteActivity write, int button) {
        write.imgvImage.performClick();
        Intent intent = shadowOf(write).getNextStartedActivityForResult().intent;
        ModifyImagePopup popup = Robolectric.buildActivity(ModifyImagePopup.class, intent).setup().get();
        popup.findViewById(button).performClick();
        shadowOf(write).receiveResult(intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    /**
     * A full new-entry round trip from MainActivity. Save must finish WriteActivity, and its
     * result then reaches MainActivity, which the item count later shows.
     */
    void writeFromMain(MainActivity main, String text, Uri uri) {
        main.findViewById(R.id.imgbtn_write).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
        write.edtContents.setText(text);
        if (uri != null) pick(write, R.id.imgbtn_write_image, uri);
        write.findViewById(R.id.imgbtn_write_save).performClick();
        assertTrue(write.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
    }

    @Test
    public void newEntriesAreSavedWithTheirPicture() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        writeFromMain(main, "no picture", null);
        writeFromMain(main, "with picture", picture(new File(context.getCacheDir(), "a.jpg")));

        assertEquals(2, main.adapter.getItemCount());
        assertEquals(Util.getDate(), column("SELECT date FROM todayis WHERE contents = ?", "with picture"));
        // An entry saved without a picture keeps img_path NULL. The picture is copied into the
        // files directory under a new name.
        assertNull(column("SELECT img_path FROM todayis WHERE contents = ?", "no picture"));
        String path = column("SELECT img_path FROM todayis WHERE contents = ?", "with picture");
        assertTrue(new File(context.getFilesDir(), path + ".jpg").exists());
    }

    @Test
    public void blankTextSavesNothing() {
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class).setup().get();
        // Text of only spaces and a newline counts as blank. Save keeps the screen open and writes
        // no row, and the count query returns "0" as text.
        write.edtContents.setText("  \n ");
        write.findViewById(R.id.imgbtn_write_save).performClick();
        assertFalse(write.isFinishing());
        assertEquals("0", column("SELECT count(*) FROM todayis"));
    }

    WriteActivity modifyFromView(ViewActivity view, int position) {
        // The click is passed with a null view and id 0, so the list's item handler only uses the
        // position.
        view.listView.performItemClick(null, position, 0);
        Intent popupIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        ViewPopup popup = Robolectric.buildActivity(ViewPopup.class, popupIntent).setup().get();
        popup.findViewById(R.id.btn_modify_viewlist).performClick();
        shadowOf(view).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Intent writeIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WriteActivity.class, writeIntent).setup().get();
    }

    @Test
    public void modifyAndDeleteFromHistory() {
        ContentValues values = new ContentValues();
        // Both rows fall on January 1 of this year. In ascending order row 0 is "first" at 0900.
        values.put("date", Util.getYear(0) + "0101");
        values.put("time", "0900");
        values.put("contents", "first");
        db.insert("todayis", null, values);
        values.put("time", "1000");
        values.put("contents", "second");
        db.insert("todayis", null, values);
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class).setup().get();

        WriteActivity write = modifyFromView(view, 0);
        assertEquals("first", write.edtContents.getText().toString());
        write.edtContents.setText("changed");
        write.findViewById(R.id.imgbtn_write_save).performClick();
        // Modify is a result to ViewActivity: the adapter item changes in place, the table holds
        // the new text once, and ViewActivity sets result 40.
        shadowOf(view).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        assertEquals("changed", ((IconTextItem) view.adapter.getItem(0)).getDiary());
        assertEquals("1", column("SELECT count(*) FROM todayis WHERE contents = 'changed'"));
        assertEquals(40, shadowOf(view).getResultIntent().getIntExtra("result", 0));
        // After reversing, the edited entry moves to index 1, so the edit changed the backing list
        // and not only the view.
        view.findViewById(R.id.imgbtn_view_align).performClick();
        assertEquals("changed", ((IconTextItem) view.adapter.getItem(1)).getDiary());

        // After the reversal, position 0 is "second". Deleting from WriteActivity removes it from
        // the table and the list, and re-sorting does not bring it back.
        write = modifyFromView(view, 0);
        write.findViewById(R.id.imgbtn_write_delete).performClick();
        shadowOf(view).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        assertEquals(1, view.adapter.getCount());
        assertEquals("0", column("SELECT count(*) FROM todayis WHERE contents = 'second'"));
        view.findViewById(R.id.imgbtn_view_align).performClick();
        assertEquals(1, view.adapter.getCount());
    }

    @Test
    public void picturePopupExpandsReplacesAndDeletes() throws Exception {
        // The file "old.jpg" and a row with _id 1 and img_path "old" match the entry in the
        // intent, so the picture shows at launch.
        picture(new File(context.getFilesDir(), "old.jpg"));
        CustomView entry = new CustomView();
        entry.setDbId(1);
        entry.setContents("entry");
        entry.setImgPath("old");
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("img_path", "old");
        db.insert("todayis", null, values);
        Intent intent = new Intent(context, WriteActivity.class).putExtra("data", entry);

        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, write.imgvImage.getVisibility());
        imagePopup(write, R.id.btn_expand_viewlist);
        assertEquals(View.VISIBLE, write.imgvExpand.getVisibility());
        // The expanded view closes on a tap, and the popup's cancel button does not reopen it.
        write.imgvExpand.performClick();
        assertEquals(View.GONE, write.imgvExpand.getVisibility());
        imagePopup(write, R.id.btn_cancel_viewlist);
        assertEquals(View.GONE, write.imgvExpand.getVisibility());

        // Choosing modify leads to a new pick. Saving stores a new name, not "old", and its JPEG
        // exists in the files directory.
        imagePopup(write, R.id.btn_modify_viewlist);
        pickAgain(write, picture(new File(context.getCacheDir(), "b.jpg")));
        write.findViewById(R.id.imgbtn_write_save).performClick();
        String path = column("SELECT img_path FROM todayis WHERE _id = 1");
        assertNotEquals("old", path);
        assertTrue(new File(context.getFilesDir(), path + ".jpg").exists());

        // A fresh WriteActivity is started from the same intent, whose entry still names "old".
        // Delete hides the picture, and saving sets img_path back to NULL.
        write = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
        imagePopup(write, R.id.btn_delete_viewlist);
        assertEquals(View.GONE, write.imgvImage.getVisibility());
        write.findViewById(R.id.imgbtn_write_save).performClick();
        assertNull(column("SELECT img_path FROM todayis WHERE _id = 1"));
    }

    /**
     * The next activity WriteActivity started must be an ACTION_PICK. It is answered with
     * RESULT_OK and the Uri as data.
     */
    void pickAgain(WriteActivity write, Uri uri) {
        Intent picker = shadowOf(write).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(write).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
