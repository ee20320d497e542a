/*
 * Home screen listing today's entries in a RecyclerView with drag support, plus an ad banner
 * unless ads are removed in the preferences. onCreate opens the SQLite database into the static
 * db, wires the list and starts the other screens with distinct request codes: 10 Settings, 20 a
 * new entry, 21 editing a row, 30 history. onActivityResult dispatches on those codes and reloads
 * through loadTodayData, the one place that rebuilds mItems and refreshes the adapter. Static
 * flags carry state between activities: isPasswdSceen is set on stop and cleared by screens moving
 * within the app, and isRestore makes onResume reopen the database.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatec.todayis.helper.OnStartDragListener;
import com.brisatec.todayis.helper.SimpleItemTouchHelperCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Today's entries. The other screens share the database, the lock flag and the row animation
 * through the static members here.
 */
public class MainActivity extends Activity implements OnStartDragListener, DataPassListener {
	/**
	 * Static connection opened in onCreate and replaced in onResume after a restore.
	 */
	public static SQLiteDatabase db;
	public static int displaySizeWidth;
	// True at start, so a locked diary asks for the password at launch.
	public static boolean isPasswdSceen = true;
	public static String password;
	// Set by BackupActivity's restore tasks: the database file was replaced.
	public static boolean isRestore = false;
	/**
	 * Set when an edit returns, together with selectPosition; this class only sets them.
	 */
	public static boolean isCompleteAnimation = false;
	public static boolean isCompleteCancleAnimation = false;
	public static int selectPosition;

	Toolbar toolbar;
	TextView txvDate, txvEmptyText;
	ImageButton imgbWrite, imgbView, imgbSetting;
	RecyclerView recyclerView;
	AdView mAdView;

	MySQLiteOpenHelper helper;
	RecyclerListAdapter adapter;
	ArrayList<CustomView> mItems = new ArrayList<CustomView>();
	ItemTouchHelper mItemTouchHelper;

	/**
	 * Adapter position of the last tapped row, copied into selectPosition when its edit returns.
	 */
	int clickedPosition;

	@Override
	protected void onStop() {
		super.onStop();
		MainActivity.isPasswdSceen = true;
		Log.i("sinwhod", "MainActivity onStop");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("sinwhod", "MainActivity onCreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		toolbar = findViewById(R.id.toolbar);
		txvDate = findViewById(R.id.txv_main_date);
		txvEmptyText = findViewById(R.id.txv_main_empty);
		imgbWrite = findViewById(R.id.imgbtn_write);
		imgbView = findViewById(R.id.imgbtn_view);
		imgbSetting = findViewById(R.id.imgbtn_setting);
		recyclerView = findViewById(R.id.recyclerview_main);
		mAdView = findViewById(R.id.adView);

		displaySizeWidth = getResources().getDisplayMetrics().widthPixels;

		// Version 1 of todayis.db; WriteActivity opens the same file under the same name and
		// version.
		helper = new MySQLiteOpenHelper(this, "todayis.db", null, 1);
		openDatabase();

		// mItems is passed in here and refilled in place by loadTodayData, never replaced.
		adapter = new RecyclerListAdapter(this, this, mItems);
		adapter.setDataPassListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
		recyclerView.setAdapter(adapter);
		// Attaching the helper lets rows be dragged; onStartDrag below forwards drag requests to
		// it.
		mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(adapter));
		mItemTouchHelper.attachToRecyclerView(recyclerView);

		// A tapped row opens WriteActivity to modify it.
		recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(final View view) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looked up at click time rather than at attach time, because a row's
						// position changes as rows move or are recycled.
						clickedPosition = recyclerView.getChildAdapterPosition(view);
						Intent intent = new Intent(getApplicationContext(), WriteActivity.class);
						intent.putExtra("data", mItems.get(clickedPosition));
						// Mode and request code 21 mark an edit of an existing entry, unlike
						// request 20 for a new one.
						intent.putExtra("mode", 21);
						startActivityForResult(intent, 21);
						overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_slide_out_up);
					}
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});

		// With ads removed the SDK is never initialised and no ad request is made.
		if (isRemoveAd()) {
			mAdView.setVisibility(View.GONE);
		} else {
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.setBackgroundColor(Color.TRANSPARENT);
			mAdView.loadAd(adRequest);
		}

		Util.setToolbarTheme(this, toolbar);
		// The weekday shows by default; Settings can turn it off through saveDisp.
		setDateText(isDispDay());
		loadTodayData();

		imgbWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), WriteActivity.class), 20);
				overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_slide_out_up);
			}
		});

		imgbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewActivity's changes are picked up only through the result extra 40, checked
				// at the end of onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), ViewActivity.class), 30);
				overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
			}
		});

		imgbSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), SettingActivity.class), 10);
				overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("sinwhod", "MainActivity onResume");

		// A restore replaced the database file, so the open connection is stale.
		if (isRestore) {
			// Closed before reopening so the handle on the replaced file is released; the flag is
			// cleared afterwards so later resumes keep the new connection.
			db.close();
			openDatabase();
			loadTodayData();
			isRestore = false;
		}

		Util.openLockIfNeeded(this);
	}

	void openDatabase() {
		try {
			// On failure db keeps its previous value, which is null on the first open.
			db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the entries dated today, earliest first.
	 */
	public void loadTodayData() {
		// Cleared first so that each reload replaces the rows instead of appending to them.
		mItems.clear();
		// Util.getDate gives today in the yyyyMMdd form WriteActivity stores, so only entries
		// written today match; equal times put the lower _id first.
		Cursor cursor = db.rawQuery("SELECT _id, date, time, contents, img_path FROM todayis WHERE date = ? ORDER BY time, _id",
				new String[]{Util.getDate()});
		while (cursor.moveToNext()) {
			CustomView item = new CustomView();
			item.setDbId(cursor.getInt(0));
			item.setDate(cursor.getString(1));
			item.setTime(cursor.getString(2));
			item.setContents(cursor.getString(3));
			item.setImgPath(cursor.getString(4));
			mItems.add(item);
		}
		cursor.close();

		adapter.setFontSize();
		adapter.refreshItem();
		onIsEmptyTextShow(mItems.size() == 0);
	}

	/**
	 * Today's date in the format chosen in Settings, followed by the day of the week when isDisp.
	 */
	public void setDateText(boolean isDisp) {
		String date = Util.getDate();
		// The substrings split yyyyMMdd into yyyy.MM.dd before Util.dateConvert applies the order
		// chosen in Settings.
		String text = Util.dateConvert(date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8), this);
		if (isDisp) {
			// EEEE is the full weekday name in the device language.
			text = text + " " + new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
		}
		txvDate.setText(text);
	}

	public boolean isDispDay() {
		// A missing key counts as true, so the weekday shows until it is turned off.
		return getSharedPreferences("brisatec_medicine", MODE_PRIVATE).getBoolean("saveDisp", true);
	}

	public boolean isRemoveAd() {
		SharedPreferences sp = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);

		// Defaults to false, so ads show unless the flag was stored.
		return sp.getBoolean("remove_ad", false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("sinwhod", "MainActivity requestCode = " + requestCode + ", resultCode = " + resultCode);

		// The modified row plays ani1 on its AM/PM label, whether it was saved or cancelled.
		if (requestCode == 21) {
			// Records the row tapped before the edit as the one to animate.
			selectPosition = clickedPosition;
			if (resultCode == RESULT_OK) isCompleteAnimation = true;
			else isCompleteCancleAnimation = true;
			// Runs for saves, deletions and cancels alike, so the list always matches the
			// database.
			loadTodayData();
			return;
		}
		// All other requests act only on RESULT_OK; a new entry or a Settings visit that was
		// backed out of changes nothing.
		if (resultCode != RESULT_OK) return;
		if (requestCode == 20) {
			loadTodayData();
			return;
		}
		// Settings replies with its last change only, so every setting is applied again from the preferences.
		if (requestCode == 10) {
			Util.setToolbarTheme(this, toolbar);
			setDateText(isDispDay());
			loadTodayData();
			if (isRemoveAd()) mAdView.setVisibility(View.GONE);
			return;
		}
		// Any other OK result, such as one from ViewActivity (30), reloads only when it carries
		// result 40.
		if (data != null && data.getIntExtra("result", 0) == 40) loadTodayData();
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// Hands a drag the adapter asked for to the ItemTouchHelper created in onCreate.
		mItemTouchHelper.startDrag(viewHolder);
	}

	@Override
	public void onIsEmptyTextShow(boolean isShow) {
		// Driven by loadTodayData and by the adapter through DataPassListener.
		txvEmptyText.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
}
