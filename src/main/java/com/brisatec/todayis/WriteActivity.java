/*
 * Editor for one diary entry. Without a "data" extra it writes a new row stamped with today's date
 * and time; with one it loads that row's text and picture and updates or deletes it by _id. The
 * picture is held in memory as a Bitmap and written to the files folder only on save, and only
 * when isImageChanged says it was picked or removed here. Saves and deletes return RESULT_OK
 * through close; leaving with back returns RESULT_CANCELED.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;

/**
 * Writes a new entry, or modifies or deletes the one given as the "data" extra, with an optional
 * picture.
 */
public class WriteActivity extends Activity {
	Toolbar toolbar;
	ImageButton ibtnBackKey, imgbImage, imgbDelete, imgbSave;
	ImageView imgvImage, imgvExpand;
	EditText edtContents;

	/**
	 * A connection to todayis.db opened in onCreate, separate from MainActivity's static one.
	 */
	SQLiteDatabase db;
	CustomView data;
	/**
	 * The picture currently shown, null when there is none; save writes it only when
	 * isImageChanged is set.
	 */
	Bitmap bitmap;
	// True once the picture was picked or deleted here, so it must be written anew on save.
	boolean isImageChanged = false;
	// The image picker is another app: coming back from it does not ask for the password.
	boolean isPickImage = false;

	@Override
	protected void onStop() {
		super.onStop();
		if (isPickImage) {
			MainActivity.isPasswdSceen = false;
			// Reset so that the next stop, for any other reason, sets the lock flag again.
			isPickImage = false;
		} else
			MainActivity.isPasswdSceen = true;
		Log.i("sinwhod", "WriteActivity onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.openLockIfNeeded(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_write);
		MainActivity.isPasswdSceen = false;

		toolbar = findViewById(R.id.toolbar);
		ibtnBackKey = findViewById(R.id.imgbtn_back);
		imgbImage = findViewById(R.id.imgbtn_write_image);
		imgbDelete = findViewById(R.id.imgbtn_write_delete);
		imgbSave = findViewById(R.id.imgbtn_write_save);
		imgvImage = findViewById(R.id.imgv_write_image);
		imgvExpand = findViewById(R.id.imgv_write_expand);
		edtContents = findViewById(R.id.edt_write);

		Util.setToolbarTheme(this, toolbar);

		db = new MySQLiteOpenHelper(this, "todayis.db", null, 1).getWritableDatabase();

		data = (CustomView) getIntent().getSerializableExtra("data");
		if (data != null) {
			edtContents.setText(data.getContents());
			if (data.getImgPath() != null) {
				// The stored name has no suffix, so .jpg is appended; a missing or unreadable file
				// decodes to null and showImage hides the view.
				showImage(BitmapFactory.decodeFile(getFilesDir().toString() + "/" + data.getImgPath() + ".jpg"));
			}
			// Delete is offered only for an existing entry, and the delete handler below relies on
			// data being set.
			imgbDelete.setVisibility(View.VISIBLE);
		}

		imgbImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
			}
		});

		imgvImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup answers with 92, 93 or 94, handled in onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), ModifyImagePopup.class), 91);
			}
		});

		imgvExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full-size view is dismissed by tapping it.
				imgvExpand.setVisibility(View.GONE);
			}
		});

		imgbSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		imgbDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the row by its _id.
				db.delete("todayis", "_id = ?", new String[]{String.valueOf(data.getDbId())});
				Intent intent = new Intent();
				// A null modify_data marks a deletion, unlike an update, which returns the row.
				intent.putExtra("modify_data", (CustomView) null);
				close(intent);
			}
		});

		ibtnBackKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	void pickImage() {
		// Set before leaving for the picker, so onStop keeps the lock flag cleared.
		isPickImage = true;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 90);
	}

	void showImage(Bitmap image) {
		bitmap = image;
		imgvImage.setImageBitmap(bitmap);
		// A null bitmap hides the view, covering both a failed decode and a removed picture.
		imgvImage.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Blank text saves nothing. A new entry is inserted with today's date and time; a given one
	 * is updated by its _id and handed back as "modify_data".
	 */
	void save() {
		String contents = edtContents.getText().toString();
		// Text of only spaces or newlines counts as blank; the screen stays open and nothing is
		// written.
		if (contents.trim().length() <= 0) {
			Log.i("sinwhod", "공백");
			return;
		}

		// Starts from the stored name, so an untouched picture keeps its existing file.
		String imgPath = data == null ? null : data.getImgPath();
		if (isImageChanged) {
			// A changed picture first clears the name, so a removed picture saves null.
			imgPath = null;
			if (bitmap != null) {
				// A fresh name on each save, so a replaced picture goes into a new file instead of
				// the old one.
				imgPath = Util.getFileName();
				Util.saveBitmaptoJpeg(bitmap, imgPath, getFilesDir().toString());
			}
		}

		ContentValues values = new ContentValues();
		values.put("contents", contents);
		values.put("img_path", imgPath);

		Intent intent = new Intent();
		if (data == null) {
			// New rows get the date and time of saving, which is what MainActivity's query for
			// today matches.
			values.put("date", Util.getDate());
			values.put("time", Util.getTime());
			db.insert("todayis", null, values);
		} else {
			// Date and time are left out of values, so an edit keeps the entry's original
			// timestamp.
			db.update("todayis", values, "_id = ?", new String[]{String.valueOf(data.getDbId())});
			data.setContents(contents);
			data.setImgPath(imgPath);
			// The updated row goes back to the caller as modify_data.
			intent.putExtra("modify_data", data);
		}
		close(intent);
	}

	void close(Intent intent) {
		MainActivity.isPasswdSceen = false;
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Finishing without setResult returns RESULT_CANCELED, which MainActivity's request 21
		// handling treats as a cancelled edit.
		MainActivity.isPasswdSceen = false;
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled picks and popups change nothing.
		if (resultCode != RESULT_OK) return;

		if (requestCode == 90) {
			try {
				// The picker returns a content Uri read through the content resolver; on any error
				// the old picture and isImageChanged stay as they were.
				InputStream in = getContentResolver().openInputStream(intent.getData());
				showImage(BitmapFactory.decodeStream(in));
				in.close();
				isImageChanged = true;
			} catch (Exception e) {
				Log.i("sinwhod", "image e = " + e);
			}
		} else if (requestCode == 91) {
			// Popup results: 92 shows the current picture full size, 93 removes it, 94 opens the
			// picker for a replacement; any other value does nothing.
			switch (intent.getIntExtra("result", 0)) {
				case 92:
					imgvExpand.setImageBitmap(bitmap);
					imgvExpand.setVisibility(View.VISIBLE);
					break;
				case 93:
					showImage(null);
					isImageChanged = true;
					break;
				case 94:
					pickImage();
					break;
			}
		}
	}
}
