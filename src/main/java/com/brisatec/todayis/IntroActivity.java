/*
 * Shows a fullscreen, portrait splash that types out "TODAY IS..." one character at a time, then
 * opens MainActivity two seconds after creation and finishes. onCreate posts the typing runnable
 * and the delayed launch on one Handler. The runnable reschedules itself until the text is
 * complete, and onDestroy removes everything still queued on that Handler. When the activity is
 * not the root of its task, it finishes before scheduling anything.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IntroActivity extends Activity{
	
	RelativeLayout llIntro;
	TextView txvIntroText;
	
	boolean isEnd = true;
	int index, length;
	String introText = "TODAY IS...";

	Handler titleHandler = new Handler();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_intro);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Finishing here adds no splash, no typing and no second MainActivity launch on top of a
		// task that is already running.
		if(!isTaskRoot()){
			finish();
			return;
		}

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		llIntro = findViewById(R.id.ll_intro);
		txvIntroText = findViewById(R.id.txv_intro1);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/louis_george_cafe.ttf");
		txvIntroText.setTypeface(font);

		length = introText.length();
		titleHandler.post(threadTitle);

		titleHandler.postDelayed(new Runnable() {
			
			
			
			public void run() {

					Intent intent = new Intent(IntroActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				

			}
		}, 2000);	
	}

	// Leaving during the intro (back) drops the pending start of MainActivity.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		titleHandler.removeCallbacksAndMessages(null);
	}

	// Reveals the intro text one character at a time
	Runnable threadTitle = new Runnable(){
		public void run() {
			try{
				if(isEnd && (index>=length)) {
					isEnd = true;
					index = 0;
				}
				else {
					Log.i("DEBUG", "threadTitle inde = " + index + ", length = " + length);
					txvIntroText.setText(introText.substring(0, ++index));
					// Positions 1 to 7 appear 100 ms apart and the rest 400 ms apart, so the
					// 11-character text is complete at about 1900 ms, just before the 2000 ms
					// launch.
					if(index>7) titleHandler.postDelayed(threadTitle, 400);
					else titleHandler.postDelayed(threadTitle, 100);
				}
			}catch(IndexOutOfBoundsException exx){
				Log.i("sinwhod", "exx = " + exx);
				isEnd = true;
				index = 0;
			}
			
		}
	};

}
