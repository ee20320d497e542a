/*
 * A title-less popup with a transparent window background that lets the caller pick an action and
 * returns the choice as its activity result. Three buttons each set RESULT_OK with an int "result"
 * extra (92, 93 or 94) and finish. Cancel finishes without setting a result, so the caller gets
 * RESULT_CANCELED and no data Intent.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ModifyImagePopup extends Activity {
	
	Button btnExpand, btnDelete, btnCancel, btnModify;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_popup);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		btnExpand = findViewById(R.id.btn_expand_viewlist);
		btnDelete = findViewById(R.id.btn_delete_viewlist);
		btnCancel = findViewById(R.id.btn_cancel_viewlist);
		btnModify = findViewById(R.id.btn_modify_viewlist);
		
		btnExpand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("sinwhod", "확대 버튼 클릭");
				Intent intent = new Intent();
				// The caller can tell the buttons apart only by this code: 92 here, 93 for delete
				// and 94 for modify, all under the same "result" key.
				intent.putExtra("result", 92);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("result", 93);
				setResult(Activity.RESULT_OK, intent);
				finish();
				
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("sinwhod", "취소 버튼 클릭");
				finish();
				
			}
		});
		
		btnModify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("result", 94);
				setResult(Activity.RESULT_OK, intent);
				finish();
				
			}
		});
	}

}
