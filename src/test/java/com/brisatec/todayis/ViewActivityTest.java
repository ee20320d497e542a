/*
 * Robolectric tests of ViewActivity, the history screen. Before each test, setUp() empties the
 * "todayis" table and writes four rows: two on 03-15 and one on 07-10 of the current year, plus
 * one on 12-25 of last year. It then opens the activity. The tests use the year arrows, the month
 * buttons, the order toggle, search, and the ViewPopup actions. Each check reads the ListView
 * adapter's item texts. tapAndChoose plays out the full round trip: the popup started for a
 * result, a button pressed in it, and the result passed back.
 */
package com.brisatec.todayis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
    /**
     * Y and L prefix "MMdd" strings to form dates in this year and last year. ALL is the current
     * year's list in ascending order: 0315 0900, then 0315 1200, then 0710 2000.
     */
    private static final String Y = Util.getYear(0), L = Util.getYear(-1);
    private static final String ALL = "morning tea,spring walk,summer rain,";
    private SQLiteDatabase db;
    private ViewActivity act;
    private ListView list;
    /**
     * Row id of "summer rain", kept so the modify test can check that the entry passed to
     * WriteActivity is the same database row.
     */
    private long summerId;

    @Before
    public void setUp() {
        // Set before launch so opening ViewActivity does not bring up the lock screen.
        MainActivity.isPasswdSceen = false;
        db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication(), "todayis.db", null, 1).getWritableDatabase();
        // Clears any rows left in the database file, so every test sees only the four rows written
        // below.
        db.delete("todayis", null, null);
        row(Y + "0315", "1200", "spring walk");
        row(Y + "0315", "0900", "morning tea");
        summerId = row(Y + "0710", "2000", "summer rain");
        row(L + "1225", "1800", "winter walk");
        act = Robolectric.buildActivity(ViewActivity.class).setup().get();
        list = act.findViewById(R.id.listview);
    }

    private long row(String date, String time, String text) {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("time", time);
        v.put("contents", text);
        return db.insert("todayis", null, v);
    }

    /**
     * Each item's diary text followed by a comma. An empty adapter gives "", which is how an empty
     * month or search is checked.
     */
    private String texts() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(((IconTextItem) list.getAdapter().getItem(i)).getDiary()).append(',');
        return b.toString();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return act.findViewById(id).getVisibility();
    }

    private String year() {
        return ((TextView) act.findViewById(R.id.txv_date)).getText().toString();
    }

    /**
     * Tapping row pos must start ViewPopup with request code 250. The chosen button has to finish
     * the popup, and its result code and intent go back to ViewActivity. The return value is
     * whatever ViewActivity started next, which is null when nothing was started.
     */
    private IntentForResult tapAndChoose(int pos, int button) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        IntentForResult popup = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ViewPopup.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(250, popup.requestCode);
        ViewPopup p = Robolectric.buildActivity(ViewPopup.class, popup.intent).setup().get();
        p.findViewById(button).performClick();
        assertTrue(p.isFinishing());
        shadowOf(act).receiveResult(popup.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return shadowOf(act).getNextStartedActivityForResult();
    }

    @Test
    public void yearArrowsAndMonthButtonsPickEntries() {
        assertEquals(Y, year());
        assertEquals(ALL, texts());
        // March has both 03-15 rows, still ordered by time, while January has none, so the empty
        // text appears.
        click(R.id.btn_mon_3);
        assertEquals("morning tea,spring walk,", texts());
        click(R.id.btn_mon_1);
        assertEquals("", texts());
        assertEquals(View.VISIBLE, visibility(R.id.txv_view_empty));
        click(R.id.btn_mon_all);
        assertEquals(ALL, texts());
        assertEquals(View.GONE, visibility(R.id.txv_view_empty));

        // Moving to last year shows only its December row. After December is picked there, going
        // back two years later still shows every month, so the year arrows clear the month filter.
        click(R.id.imgb_date_left);
        assertEquals(L, year());
        assertEquals("winter walk,", texts());
        click(R.id.btn_mon_12);
        assertEquals("winter walk,", texts());
        click(R.id.imgb_date_left);
        assertEquals(Util.getYear(-2), year());
        assertEquals("", texts());
        assertEquals(View.VISIBLE, visibility(R.id.txv_view_empty));
        click(R.id.imgb_date_right);
        click(R.id.imgb_date_right);
        assertEquals(Y, year());
        assertEquals(ALL, texts());
        assertEquals(View.GONE, visibility(R.id.txv_view_empty));
    }

    @Test
    public void alignFlipsOrderAndRowDateFollowsFormatSetting() {
        // The order toggle reverses the list and keeps working inside a month filter. A second
        // press restores ascending order.
        click(R.id.imgbtn_view_align);
        assertEquals("summer rain,spring walk,morning tea,", texts());
        click(R.id.btn_mon_3);
        assertEquals("spring walk,morning tea,", texts());
        click(R.id.imgbtn_view_align);
        assertEquals("morning tea,spring walk,", texts());

        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.txv_view_date);
        assertEquals("03-15", date.getText().toString());
        // No reload happens after the preference changes, yet the next row built shows 15-03. So
        // getView reads the date format setting each time it builds a row.
        act.getSharedPreferences("brisatec_medicine", 0).edit().putInt(Define.SPF_DATA_FORMAT_KEY, 272).commit();
        date = list.getAdapter().getView(0, null, list).findViewById(R.id.txv_view_date);
        assertEquals("15-03", date.getText().toString());
    }

    @Test
    public void searchListsAnyYearAndClosingRestoresYear() {
        click(R.id.imgbtn_search);
        assertEquals(View.VISIBLE, visibility(R.id.ll_search));
        assertEquals(View.GONE, visibility(R.id.ll_date));
        EditText edt = act.findViewById(R.id.edt_search);
        // A query of only spaces lists the current year, like the normal view, and not all years.
        edt.setText("   ");
        click(R.id.btn_search);
        assertEquals(ALL, texts());
        edt.setText("walk");
        click(R.id.btn_search);
        // The search covers every year: last year's 12-25 row comes before this year's 03-15 row.
        assertEquals("winter walk,spring walk,", texts());
        edt.setText("nothing like it");
        click(R.id.btn_search);
        assertEquals(View.VISIBLE, visibility(R.id.txv_view_empty));

        // Closing search swaps the bars back and restores the current year's full list.
        click(R.id.imgbtn_search);
        assertEquals(View.GONE, visibility(R.id.ll_search));
        assertEquals(View.VISIBLE, visibility(R.id.ll_date));
        assertEquals(ALL, texts());
    }

    @Test
    public void popupDeleteRemovesEntryAndCancelKeepsIt() {
        // Cancel leaves both the list and the activity's own result unchanged, still
        // RESULT_CANCELED.
        tapAndChoose(1, R.id.btn_cancel_viewlist);
        assertEquals(ALL, texts());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());

        tapAndChoose(1, R.id.btn_delete_viewlist);
        assertEquals("morning tea,summer rain,", texts());
        // Delete removes the row from the table, leaving 3 of 4, and from the adapter. It also
        // sets RESULT_OK with result 40 for whoever started this screen.
        assertEquals(0, db.query("todayis", null, "contents='spring walk'", null, null, null, null).getCount());
        assertEquals(3, db.query("todayis", null, null, null, null, null, null).getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(40, shadowOf(act).getResultIntent().getIntExtra("result", 0));
        // Re-sorting after the delete keeps the row out, so it was removed from the backing list,
        // not only hidden.
        click(R.id.imgbtn_view_align);
        assertEquals("summer rain,morning tea,", texts());
    }

    @Test
    public void popupModifyOpensWriteWithTheEntry() {
        // Position 2 in ascending order is "summer rain". Modify must open WriteActivity for
        // result 21, with mode 21, the view_to_modify flag, and that row's id and text.
        IntentForResult write = tapAndChoose(2, R.id.btn_modify_viewlist);
        assertEquals(WriteActivity.class.getName(), write.intent.getComponent().getClassName());
        assertEquals(21, write.requestCode);
        assertEquals(21, write.intent.getIntExtra("mode", 0));
        assertTrue(write.intent.getBooleanExtra("view_to_modify", false));
        CustomView data = (CustomView) write.intent.getSerializableExtra("data");
        assertEquals(summerId, data.getDbId());
        assertEquals("summer rain", data.getContents());
    }
}
