/*
 * Robolectric tests of MainActivity's list of today's entries. Each test seeds the "todayis" table
 * through MySQLiteOpenHelper, launches the activity and then checks several things: the rows,
 * swipe deletion, one settings round trip, reloading on resume after a restore, a tapped row
 * handed to WriteActivity, and the lock screen at launch. MainActivity keeps its state in static
 * fields such as isPasswdSceen, isRestore, selectPosition and the animation flags. Those fields
 * outlive a single test, so reset() sets them before each one. start() drains the main looper so
 * posted work has run before any assertion.
 */
package com.brisatec.todayis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context from Robolectric; it opens the same database file the activity uses and
     * reads resources for the expected colour and text size.
     */
    Context context;

    @Before
    public void reset() {
        context = RuntimeEnvironment.getApplication();
        // Static flags keep the value the previous test left, so they are put back to a known
        // state before every test.
        MainActivity.isPasswdSceen = true;
        MainActivity.isRestore = false;
    }

    /**
     * Writes one row through a fresh helper and closes it before the activity opens the file. The
     * date is a yyyyMMdd string such as "20000101" and the time is an HHmm string such as "1415".
     * It returns the row id, or -1 if SQLiteDatabase.insert fails.
     */
    long insert(String date, String time, String contents) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("time", time);
        values.put("contents", contents);
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context, "todayis.db", null, 1);
        long id = helper.getWritableDatabase().insert("todayis", null, values);
        helper.close();
        return id;
    }

    ActivityController<MainActivity> start() {
        // setup() runs create, start, postCreate and resume, and idling afterwards runs whatever
        // those callbacks posted to the main thread.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    TextView rowView(MainActivity main, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so
        // this helper only works for rows on screen.
        RecyclerView.ViewHolder holder = main.recyclerView.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(id);
    }

    @Test
    public void listsOnlyTodaysEntriesWithTheirTimes() {
        // The rows are inserted out of time order, and the row from 2000 must be filtered out. The
        // assertions then show the list sorts by time and keeps only today's date.
        insert(Util.getDate(), "1415", "afternoon");
        insert(Util.getDate(), "0930", "morning");
        insert("20000101", "1000", "long ago");
        MainActivity main = start().get();

        assertEquals(2, main.adapter.getItemCount());
        // "0930" becomes "AM" plus "09:30", while "1415" becomes "PM" plus "02:15", so hours after
        // noon are shown on a 12-hour clock.
        assertEquals("AM", rowView(main, 0, R.id.txv_time_ampm).getText().toString());
        assertEquals("09:30", rowView(main, 0, R.id.txv_time).getText().toString());
        assertEquals("morning", rowView(main, 0, R.id.txv_contents).getText().toString());
        assertEquals("PM", rowView(main, 1, R.id.txv_time_ampm).getText().toString());
        assertEquals("02:15", rowView(main, 1, R.id.txv_time).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.txv_main_empty).getVisibility());
    }

    /**
     * Drags from x=10 across the whole list width at the row's vertical centre. With a 720 px
     * list, the ten moves land at x=82, 154, … 730, spaced 10 ms apart, and the up event comes at
     * t+110. Idling for 2 s lets the swipe animation and the removal it triggers finish.
     */
    void swipe(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipeDeletesTheRowAndShowsEmptyTextAfterTheLast() {
        insert(Util.getDate(), "0800", "first");
        insert(Util.getDate(), "0900", "second");
        MainActivity main = start().get();

        // The first swipe removes the 0800 row. Because a row is still left, the empty text must
        // stay hidden.
        swipe(main.recyclerView, main.recyclerView.getChildAt(0));
        assertEquals(1, main.adapter.getItemCount());
        assertEquals("second", main.mItems.get(0).getContents());
        assertEquals(View.GONE, main.findViewById(R.id.txv_main_empty).getVisibility());

        swipe(main.recyclerView, main.recyclerView.getChildAt(0));
        assertEquals(0, main.adapter.getItemCount());
        // Swiping away the last row must delete it from the table as well, not only from the
        // adapter.
        assertEquals(0, MainActivity.db.rawQuery("SELECT _id FROM todayis", null).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txv_main_empty).getVisibility());
    }

    @Test
    public void everyChangeInOneSettingsVisitShowsOnReturn() {
        insert(Util.getDate(), "0800", "entry");
        MainActivity main = start().get();
        TextView date = main.findViewById(R.id.txv_main_date);
        String today = Util.getDate();
        // Before any settings change, the date reads yyyy-MM-dd followed by a space and more text,
        // which the later exact match shows is dropped once the day-of-week switch is toggled.
        assertTrue(date.getText().toString().startsWith(today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6) + " "));

        main.findViewById(R.id.imgbtn_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        setting.findViewById(R.id.btn_theme4).performClick();
        setting.findViewById(R.id.rb_date_format2).performClick();
        setting.findViewById(R.id.sw_day_of_week_disp).performClick();
        setting.findViewById(R.id.rb_fontsize_large).performClick();
        // A purchase result of ITEM_ALREADY_OWNED with a null purchase list is enough for the ad
        // view to end up hidden, as the last assertion checks.
        setting.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        // All the changes from this one settings visit reach MainActivity through a single result
        // delivery.
        shadowOf(main).receiveResult(intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ContextCompat.getColor(context, R.color.theme4), ((ColorDrawable) main.toolbar.getBackground()).getColor());
        // The second date format gives dd-MM-yyyy with nothing after it. For example, 20240315
        // would read "15-03-2024".
        assertEquals(today.substring(6) + "-" + today.substring(4, 6) + "-" + today.substring(0, 4), date.getText().toString());
        TextView contents = rowView(main, 0, R.id.txv_contents);
        // The large font size is 17 sp, so the expected pixel size is 17 times scaledDensity. At a
        // scaledDensity of 2 that is 34 px.
        assertEquals(17f * context.getResources().getDisplayMetrics().scaledDensity, contents.getTextSize(), 0.01f);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void restoredDatabaseIsReloadedOnResume() {
        ActivityController<MainActivity> controller = start();
        assertEquals(0, controller.get().adapter.getItemCount());
        insert(Util.getDate(), "0700", "restored");
        // The row is inserted after launch, so the list stays empty until the isRestore flag makes
        // onResume reload from the table. onResume then clears the flag.
        MainActivity.isRestore = true;
        controller.pause().resume();
        assertEquals(1, controller.get().adapter.getItemCount());
        assertFalse(MainActivity.isRestore);
    }

    @Test
    public void tappedRowOpensWriteAndAnimatesOnReturn() {
        insert(Util.getDate(), "0800", "first");
        insert(Util.getDate(), "0900", "second");
        MainActivity main = start().get();

        // Child 1 is the 0900 "second" row, so the started intent must carry that entry and mode
        // 21.
        main.recyclerView.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WriteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("second", ((CustomView) intent.getSerializableExtra("data")).getContents());
        assertEquals(21, intent.getIntExtra("mode", 0));

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        // Delivering RESULT_OK records the tapped position and raises isCompleteAnimation, which
        // stays true until the looper runs the posted animation step.
        assertEquals(1, MainActivity.selectPosition);
        assertTrue(MainActivity.isCompleteAnimation);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.isCompleteAnimation);

        // selectPosition is set to 0 first, so the check shows the canceled result sets it back to
        // the tapped row itself.
        MainActivity.selectPosition = 0;
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, MainActivity.selectPosition);
        assertTrue(MainActivity.isCompleteCancleAnimation);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.isCompleteCancleAnimation);
    }

    @Test
    public void lockOpensAtLaunchOnlyWhenAPasswordIsSet() {
        // The preferences file "brisatec_medicine" with isPassword 241 and a stored password makes
        // launch open PasswdConfirmActivity and load the password into the static field.
        context.getSharedPreferences("brisatec_medicine", 0).edit().putInt("isPassword", 241).putString("password", "1234").commit();
        MainActivity main = start().get();
        assertEquals(PasswdConfirmActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1234", MainActivity.password);

        context.getSharedPreferences("brisatec_medicine", 0).edit().putInt("isPassword", 242).commit();
        // Restored as in reset(), so the second launch differs from the first only in isPassword
        // being 242, and then no activity may be started.
        MainActivity.isPasswdSceen = true;
        assertNull(shadowOf(start().get()).getNextStartedActivity());
    }
}
