/*
 * Shows saved diary rows from the todayis table in a list, filtered to the selected year, to one
 * month of that year, or to rows whose contents contain a search text. Each loader scans the whole
 * table, keeps the matching rows in sortedData, sorts them in the order chosen by alignFlag, and
 * rebuilds the adapter from that list, so a list position is also an index into sortedData.
 * Tapping a row copies it into selectedItem and opens ViewPopup. The popup's result either deletes
 * the row from the database and from both lists, or opens WriteActivity, whose result replaces or
 * removes the row in both lists; both paths report a result with extra 40 to the caller. The
 * static MainActivity.isPasswdSceen flag is set in onStop and cleared on create and on explicit
 * exits, and onResume reads it to decide whether to start PasswdConfirmActivity.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;

public class ViewActivity extends Activity
{
	ImageButton imgbYearLeft, imgbYearRight, imgbAlign, imgbSearch, imgbSearchCancel;
	LinearLayout llMonthUpDown, llMonth, llSearch, llDate;
	TextView txvDate, txvDateUpDown, txvEmptyText;
	EditText edtSearch;
	Button btnSearch, btnMonth1, btnMonth2, btnMonth3, btnMonth4, btnMonth5, btnMonth6, btnMonth7;
	Button btnMonth8, btnMonth9, btnMonth10, btnMonth11, btnMonth12, btnMonthAll;
	Toolbar toolbar;
	
	/**
	 * helper opens the database once in onCreate; db is then used by every loader and by the
	 * delete in onActivityResult. cursor is reassigned by each loader and closed at the end of
	 * each scan.
	 */
	MySQLiteOpenHelper helper;
	SQLiteDatabase db;
	Cursor cursor;
	
	ArrayAdapter<String> mAdapter;
	InputMethodManager imm;
	
	/**
	 * Year text from Util.getYear(dateIndex), compared with the first four characters of each
	 * row's date; loadMonthData appends a two-digit month to it.
	 */
	String currentYear;
	
	/**
	 * Offset passed to Util.getYear. It starts at 0, and the year arrows move it down or up by one
	 * per tap.
	 */
	int dateIndex = 0;
	/**
	 * Selects the comparator: true uses Compare.sortByDiaryDownToUp and false uses
	 * sortByDiaryUpToDown. Every loader reads it, so a reload keeps the order last picked with the
	 * align button.
	 */
	boolean alignFlag = false;
	
	AdView mAdView;
	
	IconTextListAdapter adapter;
	ListView listView;
	ImageButton ibtnBackKey;
	/**
	 * Filtered and sorted rows currently shown. addItem copies them into the adapter in the same
	 * order, which is what lets selectedPosition index both lists.
	 */
	ArrayList<IconTextItem> sortedData = new ArrayList<IconTextItem>();
	
	/**
	 * Set by searchLoadData. When the search bar is closed while this is set, the year list is
	 * reloaded to replace the search results, and the flag is cleared.
	 */
	boolean wasSearch; 
	
	/**
	 * Copy of the tapped row, kept across the ViewPopup round trip so onActivityResult knows which
	 * database id to delete or which data to hand to WriteActivity.
	 */
	CustomView selectedItem = new CustomView();
	/**
	 * Entry returned by WriteActivity under "modify_data". A null value makes the result handler
	 * remove the row from the list instead of replacing it.
	 */
	CustomView tmpDataSet;
	
	/**
	 * List position of the tapped row. It is used as an index into both the adapter and sortedData
	 * when the popup or editor returns, so both must still hold the same rows at that point.
	 */
	int selectedPosition;
	
	/**
	 * Setting the shared flag on stop makes the next onResume start the password screen, provided
	 * a password setting is stored.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		MainActivity.isPasswdSceen = true;
		Log.i("sinwhod", "ViewActivity onStop");
	}
	
	/**
	 * Binds the views, shows or hides the ad, applies the theme, opens the database, loads the
	 * starting year and wires every listener. The database and the adapter must both be ready
	 * before the first loadYearData call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i("sinwhod", "ViewActivity onCreate");
		setContentView(R.layout.activity_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Cleared on entry; onStop sets it again.
		MainActivity.isPasswdSceen = false;
		
		toolbar = findViewById(R.id.toolbar);
		txvDate = findViewById(R.id.txv_date);
		txvDateUpDown = findViewById(R.id.txv_date_up_down);
		imgbYearLeft = findViewById(R.id.imgb_date_left);
		imgbYearRight = findViewById(R.id.imgb_date_right);
		imgbAlign = findViewById(R.id.imgbtn_view_align);
		imgbSearch = findViewById(R.id.imgbtn_search);
		imgbSearchCancel = findViewById(R.id.imgb_search_cancel);
		txvEmptyText = findViewById(R.id.txv_view_empty);
		
		edtSearch = findViewById(R.id.edt_search);
		llSearch = findViewById(R.id.ll_search);
		llDate = findViewById(R.id.ll_date);
		llMonth = findViewById(R.id.ll_month);
		llMonthUpDown = findViewById(R.id.ll_view_month_updown);
		btnSearch = findViewById(R.id.btn_search);
		
		btnMonth1 = findViewById(R.id.btn_mon_1);
		btnMonth2 = findViewById(R.id.btn_mon_2);
		btnMonth3 = findViewById(R.id.btn_mon_3);
		btnMonth4 = findViewById(R.id.btn_mon_4);
		btnMonth5 = findViewById(R.id.btn_mon_5);
		btnMonth6 = findViewById(R.id.btn_mon_6);
		btnMonth7 = findViewById(R.id.btn_mon_7);
		btnMonth8 = findViewById(R.id.btn_mon_8);
		btnMonth9 = findViewById(R.id.btn_mon_9);
		btnMonth10 = findViewById(R.id.btn_mon_10);
		btnMonth11 = findViewById(R.id.btn_mon_11);
		btnMonth12 = findViewById(R.id.btn_mon_12);
		btnMonthAll = findViewById(R.id.btn_mon_all);
		
		ibtnBackKey = findViewById(R.id.imgbtn_back);
		
		// Used only to hide the soft keyboard once a search has run.
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		listView = findViewById(R.id.listview);
		adapter = new IconTextListAdapter(this);
		
		wasSearch = false;
		
		mAdView = findViewById(R.id.adView);
		// A stored remove_ad value of true hides the banner and skips all ad setup.
		if(isRemoveAd())
		{
			mAdView.setVisibility(View.GONE);
		}
		else
		{
			// The completion callback is empty, and the ad request below is issued without waiting
			// for it.
			MobileAds.initialize(this, new OnInitializationCompleteListener()
	        {
	            @Override
	            public void onInitializationComplete(InitializationStatus initializationStatus)
	            {
	            }
	        });
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.setBackgroundColor(Color.TRANSPARENT);
			mAdView.loadAd(adRequest);
		}
			
		// The asset font is applied only to the year label.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/louis_george_cafe.ttf");
		txvDate.setTypeface(font);
		// Must run after the toolbar is bound, because it sets the toolbar's background.
		setViewThemeSetting();
		
		// With dateIndex still 0, this gives the year that is shown first.
		currentYear = Util.getYear(dateIndex);
		txvDate.setText(currentYear);
		
		// Opened writable because the same handle serves the delete in onActivityResult as well as
		// the reads. On SQLiteException only the stack trace is printed.
		helper = new MySQLiteOpenHelper(this, "todayis.db", null, 1);
		try
		{
			db = helper.getWritableDatabase();
		} 
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		
		listView.setAdapter(adapter);
		
		// Fills the list for currentYear. This needs db opened and the adapter already attached to
		// listView.
		loadYearData();
		
		//리스너 설정
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				String inputText = edtSearch.getText().toString();
				
				// Only the keyboard's search action is handled. Returning false for any other
				// action leaves it to the default handling.
				switch (actionId) 
				{
					case EditorInfo.IME_ACTION_SEARCH: 
					
						String str = edtSearch.getText().toString();
						
						// Text that is only whitespace is consumed without searching, so "   "
						// leaves the current list unchanged. Otherwise the untrimmed text is
						// searched, so " rain" matches only contents that contain the leading
						// space.
						if(str.trim().length() <= 0)
						{
							Log.i("sinwhod", "공백");
							return true;
						}
						
						searchLoadData(str);
						
						imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
						
						return true;
					}
				return false;
			}
		});
		
		// Applies the same whitespace rule as the keyboard search action. It then searches and
		// hides the keyboard.
		btnSearch.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String str = edtSearch.getText().toString();
				
				if(str.trim().length() <= 0)
				{
					Log.i("sinwhod", "공백");
				}
				else
				{
					searchLoadData(str);
					
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			}
		});
	
		// Only empties the search field; the list keeps its current results.
		imgbSearchCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				edtSearch.setText("");
			}
		});
		
		// Swaps the search bar and the date bar. Closing the search bar reloads the year list, but
		// only if a search actually ran.
		imgbSearch.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if(llSearch.getVisibility() == View.GONE)
				{
					llSearch.setVisibility(View.VISIBLE);
					llDate.setVisibility(View.GONE);
				}
				else
				{
					llSearch.setVisibility(View.GONE);
					llDate.setVisibility(View.VISIBLE);
					
					if(wasSearch == true)
					{
						loadYearData();
						wasSearch = false;
					}
				}
				
			}
		});
		
		// Clears the flag, finishes the activity and plays the slide-out-right transition, the
		// same steps as onBackPressed.
		ibtnBackKey.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.isPasswdSceen = false;
				
				finish();
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}
		});
			
		//리스트 아이템 클릭리스너
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Kept so the popup's result can be applied to this same row in both lists.
				selectedPosition = position;
				
				IconTextItem tmp = (IconTextItem) adapter.getItem(position);
				
				Log.i("sinwhod", "tmp = " + tmp.getDiary());
				
				selectedItem.setContents(tmp.getDiary());
				selectedItem.setDbId(tmp.getId());
				selectedItem.setDate(tmp.getDate());
				selectedItem.setTime(tmp.getTime());
				selectedItem.setImgPath(tmp.getImgPath());
				
				Log.i("sinwhod", "sel = " + selectedItem.getContents());
				
				Intent popupIntent = new Intent(getApplicationContext(), ViewPopup.class);
				// Request code 250 is how onActivityResult recognises the popup's result.
				startActivityForResult(popupIntent, 250);
			}
		});
	
		
		//정렬버튼 클릭 이벤트
		imgbAlign.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Flips the order and re-sorts the sortedData already loaded, without querying
				// again. The adapter must be emptied first because addItem appends. The icon then
				// shows align2 after a switch to UpToDown, or align1 after a switch to DownToUp.
				if(alignFlag)
				{
					alignFlag = false;

					adapter.removeAllItem();
					
					Collections.sort(sortedData, Compare.sortByDiaryUpToDown);
					
					addItem();
					
					adapter.notifyDataSetChanged();
					
					imgbAlign.setImageResource(R.drawable.align2);
				}else
				{
					alignFlag = true;
					
					adapter.removeAllItem();
					
					Collections.sort(sortedData, Compare.sortByDiaryDownToUp);
					
					addItem();
					
					adapter.notifyDataSetChanged();
					
					imgbAlign.setImageResource(R.drawable.align1);
				}
			}
		});
		
		//연도 이동버튼
		imgbYearLeft.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moves one year back and reloads it. Code 212 highlights the all-months button,
				// because the whole year is now shown, and closes the month panel if it is open.
				dateIndex--;
				currentYear = Util.getYear(dateIndex);
				txvDate.setText(currentYear);
				loadYearData();
				
				setMonthSelected(212);
			}
		});
		
		//연도 이동버튼
		imgbYearRight.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Same as the left arrow, but moves one year forward.
				dateIndex++;
				currentYear = Util.getYear(dateIndex);
				txvDate.setText(currentYear);
				loadYearData();
				
				setMonthSelected(212);
			}
		});
		
		llMonthUpDown.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Toggles the month panel. The arrow shows ▼ when the panel is hidden and ▲ when
				// it is shown, and the matching animation starts after the visibility change.
				if(llMonth.getVisibility() == View.VISIBLE)
				{
					llMonth.setVisibility(View.GONE);
					txvDateUpDown.setText("▼");
					
					Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_month_hide);
					llMonth.startAnimation(ani);
				}
				else
				{
					llMonth.setVisibility(View.VISIBLE);
					txvDateUpDown.setText("▲");
					
					Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_month_view);
					llMonth.startAnimation(ani);
				}
			}
		});
		
		// Each month button passes code 200 plus (month − 1) for highlighting, and the two-digit
		// month text. March, for example, sends 202 and "03", so loadMonthData keeps rows whose
		// date starts with currentYear followed by "03".
		btnMonth1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setMonthSelected(200);
				loadMonthData("01");
			}
		});
		
		btnMonth2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setMonthSelected(201);
				loadMonthData("02");
			}
		});
		
		btnMonth3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setMonthSelected(202);
				loadMonthData("03");
			}
		});
		
		btnMonth4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setMonthSelected(203);
				loadMonthData("04");
			}
		});
		
		btnMonth5.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				setMonthSelected(204);
				loadMonthData("05");
			}
		});
		
		btnMonth6.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(205);
				loadMonthData("06");
			}
		});
		
		btnMonth7.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setMonthSelected(206);
				loadMonthData("07");
			}
		});
		
		btnMonth8.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(207);
				loadMonthData("08");
			}
		});
		
		btnMonth9.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(208);
				loadMonthData("09");
			}
		});
		
		btnMonth10.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(209);
				loadMonthData("10");
			}
		});
		
		btnMonth11.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(210);
				loadMonthData("11");
			}
		});
		
		btnMonth12.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(211);
				loadMonthData("12");
			}
		});
		
		// Code 212 highlights this button, and the whole current year is reloaded.
		btnMonthAll.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				setMonthSelected(212);
				loadYearData();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("sinwhod", "ViewActivity onResume");
		
		// The password screen starts only when the stored "isPassword" value equals 241 and the
		// shared flag is true. The saved password, default "0", is copied into
		// MainActivity.password before the screen starts.
		SharedPreferences sp = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
		
		if(sp.getInt("isPassword", 0) == 241)
		{
			//액티비티가 켜질 때 현재 패스워드 설정되어 있으면 패스워드 화면 띄우기
			if(MainActivity.isPasswdSceen == true)
			{
				MainActivity.password = sp.getString("password", "0");
				
				Intent passwdIntent = new Intent(getApplicationContext(), PasswdConfirmActivity.class);
				startActivity(passwdIntent);
			}
		}
	}
	
	/**
	 * Resets all thirteen month buttons to the unselected colour and the default typeface, then
	 * colours and bolds the one whose code (200–212) matches. Any other code leaves every button
	 * unselected. The month panel is closed afterwards if it is visible.
	 */
	public void setMonthSelected(int status)
	{
		btnMonth1.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth2.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth3.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth4.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth5.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth6.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth7.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth8.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth9.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth10.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth11.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonth12.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		btnMonthAll.setTextColor(ContextCompat.getColor(this, R.color.view_month_unselected));
		
		btnMonth1.setTypeface(Typeface.DEFAULT);
		btnMonth2.setTypeface(Typeface.DEFAULT);
		btnMonth3.setTypeface(Typeface.DEFAULT);
		btnMonth4.setTypeface(Typeface.DEFAULT);
		btnMonth5.setTypeface(Typeface.DEFAULT);
		btnMonth6.setTypeface(Typeface.DEFAULT);
		btnMonth7.setTypeface(Typeface.DEFAULT);
		btnMonth8.setTypeface(Typeface.DEFAULT);
		btnMonth9.setTypeface(Typeface.DEFAULT);
		btnMonth10.setTypeface(Typeface.DEFAULT);
		btnMonth11.setTypeface(Typeface.DEFAULT);
		btnMonth12.setTypeface(Typeface.DEFAULT);
		btnMonthAll.setTypeface(Typeface.DEFAULT);
		
        switch(status)
        {
	        case 200:
	        	btnMonth1.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth1.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 201:
	        	btnMonth2.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth2.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 202:
	        	btnMonth3.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth3.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 203:
	        	btnMonth4.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth4.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 204:
	        	btnMonth5.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth5.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 205:
	        	btnMonth6.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth6.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 206:
	        	btnMonth7.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth7.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 207:
	        	btnMonth8.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth8.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 208:
	        	btnMonth9.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth9.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 209:
	        	btnMonth10.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth10.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 210:
	        	btnMonth11.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth11.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 211:
	        	btnMonth12.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonth12.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        case 212:
	        	btnMonthAll.setTextColor(ContextCompat.getColor(this, R.color.view_month_selected));
	        	btnMonthAll.setTypeface(Typeface.DEFAULT_BOLD);
	        	break;
	        
	        default:
        }
        
        if(llMonth.getVisibility() == View.VISIBLE)
        {
        	closeMonthView();
        }
	}
	
	/**
	 * Reads "saveTheme", default 11. Values 11 to 15 map to the colours theme1 to theme5; any
	 * other value leaves the toolbar background as set in the layout.
	 */
	public void setViewThemeSetting()
	{
		SharedPreferences sp = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
		
		switch(sp.getInt("saveTheme", 11))
		{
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
	}
	
	/**
	 * Appends a new IconTextItem for each element of sortedData, in list order, so callers empty
	 * the adapter first. The empty-list text is shown when the adapter ends up with no rows.
	 */
	public void addItem()
	{
		for(int i = 0; i < sortedData.size(); i++)
		{
			adapter.addItem(new IconTextItem(sortedData.get(i).getId(), sortedData.get(i).getDate(), sortedData.get(i).getTime(), sortedData.get(i).getDiary(), sortedData.get(i).getImgPath()));
		}
		
		if(adapter.getCount() <= 0)
		{
			txvEmptyText.setVisibility(View.VISIBLE);
		}
		else
		{
			txvEmptyText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the list from the whole table, keeping only rows whose date's first four characters
	 * equal currentYear.
	 */
	public void loadYearData()
	{
		sortedData.clear();
		adapter.removeAllItem();

		int id;
		String date;
		String time;
		String contents;
		String imgPath;
		
		// Selects every row; the year filter is applied in Java, row by row.
		cursor = db.rawQuery("SELECT _id, date, time, contents, img_path FROM todayis", null);
		while(cursor.moveToNext())
		{
			id = cursor.getInt(0);
			date = cursor.getString(1);
			time = cursor.getString(2);
			contents = cursor.getString(3);
			imgPath = cursor.getString(4);
			
			//다이어리에서 날짜부분을 구분해 내기 위해 날짜만 잘라내기
			if(currentYear.equals(date.substring(0, 4)))
				sortedData.add(new IconTextItem(id, date, time, contents, imgPath));
		}
		cursor.close();
		
		// Sorting before addItem fixes the order that list positions, and therefore
		// selectedPosition, refer to.
		if(alignFlag == true)
			Collections.sort(sortedData, Compare.sortByDiaryDownToUp);
		else
			Collections.sort(sortedData, Compare.sortByDiaryUpToDown);
		
		addItem();
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps rows whose contents contain keyWord as a case-sensitive substring, taken from every
	 * year rather than only currentYear. It also sets wasSearch, so that closing the search bar
	 * restores the year list.
	 */
	public void searchLoadData(String keyWord)
	{
		Log.i("sinwhod", "searchLoadData");
		
		wasSearch = true;
		sortedData.clear();
		adapter.removeAllItem();

		int id;
		String date;
		String time;
		String contents;
		String imgPath;
		
		cursor = db.rawQuery("SELECT _id, date, time, contents, img_path FROM todayis", null);
		while(cursor.moveToNext())
		{
			id = cursor.getInt(0);
			date = cursor.getString(1);
			time = cursor.getString(2);
			contents = cursor.getString(3);
			imgPath = cursor.getString(4);
			
			//내용에 검색어가 들어 있는 항목만 추가
			if(contents.contains(keyWord))
				sortedData.add(new IconTextItem(id, date, time, contents, imgPath));
		}
		cursor.close();
		
		if(alignFlag == true)
			Collections.sort(sortedData, Compare.sortByDiaryDownToUp);
		else
			Collections.sort(sortedData, Compare.sortByDiaryUpToDown);
		
		addItem();
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps rows whose date's first six characters equal currentYear followed by str, where str is
	 * the two-digit month sent by a month button, such as "07".
	 */
	public void loadMonthData(String str)
	{
		sortedData.clear();
		adapter.removeAllItem();
		
		int id;
		String date;
		String time;
		String contents;
		String imgPath;
		
		String tmpDate = currentYear + str;
		
		cursor = db.rawQuery("SELECT _id, date, time, contents, img_path FROM todayis", null);
		while(cursor.moveToNext())
		{
			id = cursor.getInt(0);
			date = cursor.getString(1);
			time = cursor.getString(2);
			contents = cursor.getString(3);
			imgPath = cursor.getString(4);
			
			if(tmpDate.equals(date.substring(0, 6)))
				sortedData.add(new IconTextItem(id, date, time, contents, imgPath));
		}
		cursor.close();
		if(alignFlag == true)
			Collections.sort(sortedData, Compare.sortByDiaryDownToUp);
		else
			Collections.sort(sortedData, Compare.sortByDiaryUpToDown);
	
		addItem();
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears the flag, finishes the activity and plays the slide-out-right transition, the same as
	 * the toolbar back button.
	 */
	@Override
	public void onBackPressed()
	{
		MainActivity.isPasswdSceen = false;
		
		finish();
		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
	}
	
	/**
	 * Performs the same steps as the hide branch of the month-panel toggle; setMonthSelected calls
	 * it after every choice.
	 */
	public void closeMonthView()
	{
		llMonth.setVisibility(View.GONE);
		txvDateUpDown.setText("▼");
		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_month_hide);
		llMonth.startAnimation(ani);
	}
	
	/**
	 * Only RESULT_OK results are handled. Request 250 comes from ViewPopup: result 251 deletes the
	 * row, and 252 opens WriteActivity with request code 21. Request 21 carries back the edited
	 * entry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("sinwhod", "requestCode = " + requestCode);
		Log.i("sinwhod", "resultCode = " + resultCode);
		
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 250)	//ViewPopup 에서 넘어오는 코드
			{
				int result = data.getIntExtra("result", 0);
				
				if(result == 251)  //삭제
				{
					Log.i("sinwhod", "VIEW DELETE");
					// Deletes the row by selectedItem's database id, then removes the same
					// position from the adapter and from sortedData so both stay aligned.
					int dbId = selectedItem.getDbId();
					
					db.delete("todayis", "_id = '" + dbId + "'", null);
					
					adapter.removeItem(selectedPosition);
					sortedData.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					
					Intent dataSetChangedNoti = new Intent();
					// Result extra 40 is returned to the caller after any delete or edit here.
					dataSetChangedNoti.putExtra("result", 40);
					
					setResult(RESULT_OK, dataSetChangedNoti);
				}else if(result == 252)	//수정
				{
					Log.i("sinwhod", "VIEW MODIFY");
					
					// The tapped row is passed under "data", together with "view_to_modify" set to
					// true and "mode" 21.
					Intent writeIntent = new Intent(getApplicationContext(), WriteActivity.class);
					Bundle extra = new Bundle();
					extra.putSerializable("data", selectedItem);
					writeIntent.putExtras(extra);
					writeIntent.putExtra("view_to_modify", true);
					writeIntent.putExtra("mode", 21);
					
					startActivityForResult(writeIntent, 21);
					overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_slide_out_up);
				}
			}else if(requestCode == 21)
			{
				Log.i("sinwhod", "뷰 모드에서 수정완료");

				// The editor's result is read from "modify_data"; a null value is handled below by
				// removing the row.
				tmpDataSet = (CustomView) data.getExtras().getSerializable("modify_data");
				
				if(tmpDataSet == null)
				{
					Log.i("sinwhod", "tmpDataSet Null");
				}
				
				Log.i("sinwhod", "tmpDataSet = " + tmpDataSet);
				
				if(tmpDataSet == null)
				{
					//아이템 삭제하도록
					adapter.removeItem(selectedPosition);
					sortedData.remove(selectedPosition);
				}else
				{
					// Rebuilds a list row from the returned entry's id, date, time, contents and
					// image path.
					IconTextItem modifyData = new IconTextItem(tmpDataSet.getDbId(), tmpDataSet.getDate(), tmpDataSet.getTime(), tmpDataSet.getContents(), tmpDataSet.getImgPath());
					// Only the list rows (the adapter's and sortedData, which the align button
					// rebuilds from) are replaced here. No database write happens in this method
					// for a modify.
					adapter.modifyItem(selectedPosition, modifyData);	//리스트 데이터만 수정
					sortedData.set(selectedPosition, modifyData);
				}
				
				adapter.notifyDataSetChanged();
				
				// Extra 40 is returned to the caller whether the row was replaced or removed.
				Intent dataSetChangedToMain = new Intent();
				dataSetChangedToMain.putExtra("result", 40);
				setResult(RESULT_OK, dataSetChangedToMain);
			}
		}
	}
	
	/**
	 * Reads "remove_ad" with a default of false, so ads are shown until that setting is stored as
	 * true.
	 */
	public boolean isRemoveAd()
	{
		SharedPreferences sp = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
		
		return sp.getBoolean("remove_ad", false);
	}
}
