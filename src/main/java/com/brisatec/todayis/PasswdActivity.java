/*
 * Collects a four-digit password twice on a keypad and stores it in the "brisatec_medicine"
 * preferences when both entries match. One counter, passwdIndex, drives both phases: it runs 0–3
 * while the first entry is typed and 4–7 during re-entry, and index % 4 picks which of the four
 * dot images to fill or clear. checkPasswd appends digits and switches phases, and the back button
 * removes the last digit of the current phase. Cancel, which the system back key also triggers,
 * records that the password was skipped and returns 242.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasswdActivity extends Activity {
	
	ImageView imgvPasswd1, imgvPasswd2, imgvPasswd3, imgvPasswd4;
	
	Button btnNumber0, btnNumber1, btnNumber2, btnNumber3, btnNumber4, btnNumber5,
			btnNumber6, btnNumber7, btnNumber8, btnNumber9, btnCancel, btnBack;
	
	LinearLayout llPasswdImg;
	
	TextView txvTitle;
	
	int passwdIndex = 0;//첫번째 비번입력이면 0~3, 두번째 4~7
	StringBuffer inputPasswd, reInputPasswd;
	String firstInputPasswd, secondInputPasswd;	
	int isInputMode = 0; //첫번쨰 비번입력이면 30, 두번째 비번입력이면 31
	
	@Override
	protected void onPause() {
		super.onPause();
		// This runs on every pause, not only on finish, so MainActivity's static flag reads false
		// whenever this screen leaves the foreground.
		MainActivity.isPasswdSceen = false;
		Log.i("sinwhod", "passwd onPause");
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_passwd);
		
		inputPasswd = new StringBuffer();
		reInputPasswd = new StringBuffer();
		
		llPasswdImg = findViewById(R.id.ll_passwd_img);
		
		imgvPasswd1 = findViewById(R.id.imgv_passwd1);
		imgvPasswd2 = findViewById(R.id.imgv_passwd2);
		imgvPasswd3 = findViewById(R.id.imgv_passwd3);
		imgvPasswd4 = findViewById(R.id.imgv_passwd4);
		
		btnNumber0 = findViewById(R.id.btn_number0);
		btnNumber1 = findViewById(R.id.btn_number1);
		btnNumber2 = findViewById(R.id.btn_number2);
		btnNumber3 = findViewById(R.id.btn_number3);
		btnNumber4 = findViewById(R.id.btn_number4);
		btnNumber5 = findViewById(R.id.btn_number5);
		btnNumber6 = findViewById(R.id.btn_number6);
		btnNumber7 = findViewById(R.id.btn_number7);
		btnNumber8 = findViewById(R.id.btn_number8);
		btnNumber9 = findViewById(R.id.btn_number9);
		btnCancel = findViewById(R.id.btn_pass_cancel);
		btnBack = findViewById(R.id.btn_pass_back);
		
		txvTitle = findViewById(R.id.txv_passwd_title);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// At passwdIndex 4 the first entry is fixed and re-entry has no digit yet.
				if(isInputMode==30 && passwdIndex>0 && passwdIndex<4){
					// isInputMode stays 0 until the first digit is pressed, so back on an empty
					// keypad matches neither branch. In this branch the buffer holds passwdIndex
					// digits, so passwdIndex-1 is its last position.
					inputPasswd.deleteCharAt(passwdIndex-1);
					passwdRemoveMark(passwdIndex-1);
					passwdIndex--;					
					Log.i("sinwhod", "inputPasswd length = " + inputPasswd.length());
				}
				else if(isInputMode==31 && passwdIndex>4){
					// During re-entry the buffer holds passwdIndex-4 digits, so passwdIndex%4-1 is
					// its last position. For example, passwdIndex 6 deletes position 1 and clears
					// the second dot. The guard passwdIndex>4 keeps an empty re-entry from being
					// deleted from.
					reInputPasswd.deleteCharAt(passwdIndex%4-1);
					passwdRemoveMark(passwdIndex%4-1);
					passwdIndex--;
					Log.i("sinwhod", "re inputPasswd length = " + reInputPasswd.length());
				}
				
			}
		});
		
		btnNumber0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("0");
			}
		});
		
		btnNumber1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("1");
			}
		});
		
		btnNumber2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("2");
			}
		});
		
		btnNumber3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("3");
			}
		});
		
		btnNumber4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("4");
			}
		});
		
		btnNumber5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("5");
			}
		});
		
		btnNumber6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("6");
			}
		});
		
		btnNumber7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("7");
			}
		});
		
		btnNumber8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("8");
			}
		});
		
		btnNumber9.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPasswd("9");
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelPasswd();
			}

		});
	}
	
	/**
	 * Maps positions 0–3 to the four dot images. The default branch ignores any other value, which
	 * is why re-entry passes passwdIndex%4.
	 */
	public void passwdAddMark (int index){
		
		switch (index) {
		case 0:
			imgvPasswd1.setImageResource(R.drawable.passwd_maked);
			break;
		case 1:
			imgvPasswd2.setImageResource(R.drawable.passwd_maked);
			break;
		case 2:
			imgvPasswd3.setImageResource(R.drawable.passwd_maked);
			break;
		case 3:
			imgvPasswd4.setImageResource(R.drawable.passwd_maked);
			break;
		default:
			break;
		}
		
	}
	public void passwdRemoveMark (int index){
		
		switch (index) {
		case 0:
			imgvPasswd1.setImageResource(R.drawable.passwd);
			break;
		case 1:
			imgvPasswd2.setImageResource(R.drawable.passwd);
			break;
		case 2:
			imgvPasswd3.setImageResource(R.drawable.passwd);
			break;
		case 3:
			imgvPasswd4.setImageResource(R.drawable.passwd);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Each press fills the dot at the current position and appends the digit to the current
	 * phase's buffer. A press while passwdIndex is 8 matches neither branch and is ignored.
	 */
	public void checkPasswd(String number){
		
		if(passwdIndex<4){//첫번째 비번입력중일때
			isInputMode = 30;
			passwdAddMark(passwdIndex);
			inputPasswd.append(number);
			passwdIndex++;
			
			// The fourth digit freezes the first entry and clears all four dots. passwdIndex is
			// now 4, so the next press goes to the re-entry branch.
			if(passwdIndex==4){//첫번째 비밀번호 입력 완료
				firstInputPasswd = inputPasswd.toString();
				Log.i("sinwhod", "첫번째 완료 패스워드");
				txvTitle.setText(getString(R.string.passwd_reinput));
				imgvPasswd1.setImageResource(R.drawable.passwd);
				imgvPasswd2.setImageResource(R.drawable.passwd);
				imgvPasswd3.setImageResource(R.drawable.passwd);
				imgvPasswd4.setImageResource(R.drawable.passwd);
			}
			Log.i("sinwhod", "inputPasswd length = " + inputPasswd.length() );
		}else if(passwdIndex>=4 && passwdIndex<8){	//두번째 비번입력중일떄	
			isInputMode = 31;
			passwdAddMark(passwdIndex%4);
			reInputPasswd.append(number);
			passwdIndex++;
			
			if(passwdIndex==8){//두번째 비밀번호 입력 완료
				secondInputPasswd = reInputPasswd.toString();
				Log.i("sinwhod", "두번째 완료 패스워드" );
				
				// firstInputPasswd was set when passwdIndex reached 4, which always happens before
				// this point, so it is non-null here.
				if(firstInputPasswd.equals(secondInputPasswd)){
					Log.i("sinwhod", "비밀번호 같음");
					// Saved under "brisatec_medicine", where isPassword 241 marks that a password is
					// set. This path finishes without setResult, so the caller sees
					// RESULT_CANCELED here rather than the 242 from cancel.
					SharedPreferences pref = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("password", firstInputPasswd);
					editor.commit();
					editor.putInt("isPassword", 241);		// (241=암호 있음)
					editor.commit();
					finish();
				}
				else{
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wrong_passwd);
					llPasswdImg.startAnimation(anim);
					Log.i("sinwhod", "비밀번호 다름" );
					// Only the re-entry is reset. The first entry is kept, so the user retries the
					// confirmation against the same code, while the shake animation on the dot row
					// signals the mismatch.
					passwdIndex = 4;
					reInputPasswd.delete(0, reInputPasswd.length());
					imgvPasswd1.setImageResource(R.drawable.passwd);
					imgvPasswd2.setImageResource(R.drawable.passwd);
					imgvPasswd3.setImageResource(R.drawable.passwd);
					imgvPasswd4.setImageResource(R.drawable.passwd);
				}
			}
		}
	}

	/**
	 * Routing the system back key here makes it record a skip and return 242, just like the cancel
	 * button, instead of finishing with RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		cancelPasswd();
	}
	
	/**
	 * Writes isPassword 242 to the same preferences where a matching entry writes 241, so it
	 * overwrites either value. The stored "password" string is left untouched.
	 */
	public void cancelPasswd(){
		SharedPreferences pref = getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("isPassword", 242);		// (242=암호 생략)
		editor.commit();
		
		Intent intent = new Intent();
		intent.putExtra("result", 242);
		setResult(RESULT_OK, intent);  
		finish();

		
	}

}
