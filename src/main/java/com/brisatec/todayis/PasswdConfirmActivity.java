/*
 * Gates the app behind a four-digit PIN, with an optional fingerprint dialog. onCreate reads the
 * stored password from the "brisatec_medicine" preferences and wires the keypad. It shows a
 * non-cancelable FingerprintAuthenticationDialogFragment when the device has fingerprint hardware
 * with enrolled fingerprints and the stored "isFingerPassword" value is 46; the dialog reports
 * back through success() and fail(). Each digit button feeds checkPasswd, which fills one mark
 * image per digit and compares on the fourth, while the back button removes the last digit.
 * Unlocking by either route clears the static MainActivity.isPasswdSceen and finishes, and the
 * system back key closes the whole task affinity.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

public class PasswdConfirmActivity extends Activity implements FingerprintAuthenticationDialogFragment.SecretAuthorize {

    TextView txvTitle;
    /**
     * Number of digits entered so far, from 0 to 4; it is also the index of the next mark image to
     * fill and is kept equal to inputPasswd's length.
     */
    int passwdIndex= 0 ;
    /**
     * Digits typed in order; emptied after a wrong four-digit entry.
     */
    StringBuffer inputPasswd;
    LinearLayout llPasswdImg;
    ImageView imgvPasswd1, imgvPasswd2, imgvPasswd3, imgvPasswd4;
    Button btnNumber0, btnNumber1, btnNumber2, btnNumber3, btnNumber4;
    Button btnNumber5, btnNumber6, btnNumber7, btnNumber8, btnNumber9;
    Button btnCancel, btnBack;
    /**
     * passwd is the stored PIN; completePasswd holds the four typed digits at the moment they are
     * compared.
     */
    String completePasswd, passwd;
    private FingerprintAuthenticationDialogFragment mFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Requested Screen Rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_passwd);
        Log.i("sinwhod", "passwdConfirmActivity onCreate");

        inputPasswd = new StringBuffer();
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
        btnCancel  = findViewById(R.id.btn_pass_cancel);
        btnBack = findViewById(R.id.btn_pass_back);
        txvTitle  = findViewById(R.id.txv_passwd_title);

        //Hide Cancel Button
        btnCancel.setVisibility(View.INVISIBLE);

        // Without a stored "password" the default "0" is used, and a four-character entry can
        // never equal it, so no PIN entry matches until a password has been saved.
        SharedPreferences prf = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
        //get set passwd
        passwd = prf.getString("password", "0");

        //Fingerprint Module Start
        mFragment = new FingerprintAuthenticationDialogFragment();
        // Registers this activity as the SecretAuthorize callback, so the dialog's result arrives
        // in success() or fail().
        mFragment.setCallback(PasswdConfirmActivity.this);

        FingerprintManager fingerprintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
        // The null check short-circuits, so a device without the fingerprint service counts as
        // having no hardware.
        boolean isHardwareDetected = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        Log.i("sinwhod", "지문 지원 여부 = " + isHardwareDetected);
        if(!isHardwareDetected){
            Log.i("sinwhod", "지문인식 기능 지원하지 않음");
        }
        else if(!fingerprintManager.hasEnrolledFingerprints()){
            Log.i("sinwhod", "지문 기능 꺼 놓음");
        }
        else {
            // An unset value reads as 47, which is not 46, so the dialog stays hidden unless the
            // setting was saved.
            int isFingerPassword = prf.getInt("isFingerPassword", 47);
            //If you set fingerprint password
            if (isFingerPassword == 46) {
                // Not cancelable, so the dialog is not dismissed by the back key or a touch
                // outside it.
                mFragment.setCancelable(false);
                mFragment.show(getFragmentManager(), "my_fragment");
            }
            Log.i("sinwhod", "지문 인증을 위한 준비 완료");

        }
        //Fingerprint Module END

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to erase on an empty entry. The digit and mark at passwdIndex-1
                // are removed before the decrement: with "125" typed, index 2 is deleted, the
                // third mark is cleared and the count drops to 2.
                if(passwdIndex>0){
                    inputPasswd.deleteCharAt(passwdIndex-1);
                    passwdRemoveMark(passwdIndex-1);
                    passwdIndex--;
                    Log.i("sinwhod", "inputPasswd length = " + inputPasswd.length());
                }
            }
        });

        //Password input
        btnNumber0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit button passes its own digit as a one-character string.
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
    }

    /**
     * Fills the mark for digit position 0 to 3, which are images 1 to 4; any other index is
     * ignored.
     */
    public void passwdAddMark(int index){
        switch (index){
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
        }
    }

    /**
     * Restores the empty mark at the same positions; used when one digit is erased.
     */
    public void passwdRemoveMark(int index){
        switch (index){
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
        }
    }

    public void checkPasswd(String inputNumber){
        // Digits beyond the fourth are ignored.
        if(passwdIndex < 4) {
            passwdAddMark(passwdIndex);
            inputPasswd.append(inputNumber);
            passwdIndex++;
            // The fourth digit triggers the comparison: after "123", pressing 4 marks image 4 and
            // compares "1234" with the stored PIN.
            if (passwdIndex == 4) {
                completePasswd = inputPasswd.toString();
                Log.i("sinwhod", "입력 완료 된 패스워드");
                //일치 할 경우
                if (completePasswd.equals(passwd)) {
                    Log.i("sinwhod", "비밀번호 일치");
                    //화면이 PasswordScreen이 아닐 때
                    MainActivity.isPasswdSceen = false;
                    finish();
                }
                //다를 경우
                else {
                    //애니메이션 줌
                    Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wrong_passwd);
                    llPasswdImg.startAnimation(ani);
                    //Password 리셋
                    inputPasswd.delete(0, inputPasswd.length());
                    Log.i("sinwhod", "비밀번호 다름");
                    passwdIndex = 0;
                    imgvPasswd1.setImageResource(R.drawable.passwd);
                    imgvPasswd2.setImageResource(R.drawable.passwd);
                    imgvPasswd3.setImageResource(R.drawable.passwd);
                    imgvPasswd4.setImageResource(R.drawable.passwd);
                }
            }
            Log.i("sinwhod", "inputPasswd length = " + inputPasswd.length());
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so backing out does not return to them.
        ActivityCompat.finishAffinity(PasswdConfirmActivity.this);
    }

    @Override
    public void success() {
        //화면이 Password Screen이 아닐 때
        MainActivity.isPasswdSceen = false;
        Log.i("sinwhod", "인증 성공");
        finish();
    }

    @Override
    public void fail() {
        Log.i("sinwhod", "인증 실패");
    }
}
