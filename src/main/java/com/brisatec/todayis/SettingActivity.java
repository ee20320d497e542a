/*
 * Runs the settings screen: it keeps options in the "brisatec_medicine" SharedPreferences file,
 * reports each change to the calling activity through setResult codes, exports the todayis table
 * to a text file, and sells ad removal through Play Billing. onCreate binds the views, calls
 * init() to show the stored values, and only then attaches listeners that save each change with
 * commit(). The static MainActivity.isPasswdSceen flag is shared with other screens: onStop arms
 * it so that onResume opens PasswdConfirmActivity, unless licenseFlag or isReviewPwd asks to skip
 * that check once. Export runs on an AsyncTask, using a MediaStore variant on API 29 and up and a
 * direct file path below it. billing() connects a BillingClient whose purchase callbacks arrive in
 * onPurchasesUpdated and handlePurchase.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PurchasesUpdatedListener so billing() can register this activity as the listener;
 * purchase results from launchBillingFlow come back through onPurchasesUpdated.
 */
public class SettingActivity extends Activity implements PurchasesUpdatedListener {
    Button btn_theme1, btn_theme2, btn_theme3, btn_theme4, btn_theme5;
    Toolbar toolbar;
    ImageButton imgbBack;
    TextView txvReview, txvLicense, txvExport, txvBackup, txvGoogleBackup, txvPrivacy;
    TextView txvAdsRemove;
    LinearLayout llRemoveAd;
    Switch swDayOfWeekDisp, swPasswd, swFingerPasswd;
    RadioButton rbFontSizeSmall, rbFontSizeNormal, rbFontSizeLarge;
    RadioGroup rgFontSize;
    RadioGroup rgDateFormat;
    RadioButton rbDateFormat1, rbDateFormat2, rbDateFormat3;
    /**
     * Set to true only by init(), and only when fingerprint hardware is present and fingerprints
     * are enrolled. Until then the fingerprint switch listener returns at once and saves nothing.
     */
    boolean isFingerPrint =  false;
    /**
     * Both export tasks put this at the front of their success toast, but only asyncTaskFileExport
     * assigns it.
     */
    String savePath = "";
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute, which AsyncTask runs
     * on the main thread after doInBackground returns.
     */
    boolean exportSuccess = false;
    boolean licenseFlag = false;    //라이센스 페이지 이동 했다가 오면 비밀번호 안넣어줌
    boolean isReviewPwd = false;    //리뷰 작성으로 이동 하면서 비밀번호 셋팅안함.

    /**
     * Rebuilt on every billing() call. handlePurchase uses it to acknowledge purchases, and those
     * only arrive through the listener that billing() registers on this same client.
     */
    private BillingClient billingClient;


    /**
     * Decides whether the next onResume asks for the password. Leaving after the license page
     * clears the flag and consumes licenseFlag. Any other stop, such as going home or opening a
     * child screen, arms the flag.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(licenseFlag == true) {
            MainActivity.isPasswdSceen = false;
            licenseFlag = false;
        }
        else
            MainActivity.isPasswdSceen = true;

        Log.i("sinwhod", "SettingActivity onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("sinwhod", "SettingActivity onResume");

        // The store page and the Google backup screen set isReviewPwd. The first resume after them
        // skips the check and clears the flag, so later resumes check as usual.
        if(isReviewPwd == true) {
            isReviewPwd = false;
            return;
        }
        // isPassword defaults to 0 when missing, so a user who never set a password is never
        // prompted. Only the stored value 241, which also turns on the password switch in init(),
        // together with an armed isPasswdSceen, starts PasswdConfirmActivity.
        SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
        int isPasswd = pref.getInt("isPassword", 0);
        if(isPasswd == 241 && MainActivity.isPasswdSceen == true) {
            // The stored password, default "0", is copied into the static MainActivity.password
            // before PasswdConfirmActivity starts.
            MainActivity.password = pref.getString("password", "0");
            Intent intent = new Intent(getApplicationContext(), PasswdConfirmActivity.class);
            startActivity(intent);
        }
    }  //onResume

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("sinwhod", "SettingActivity onCreate");

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
        setContentView(R.layout.activity_setting);

        // onResume always follows onCreate. Clearing the flag here stops that first resume from
        // opening the password screen right away.
        MainActivity.isPasswdSceen = false;

        txvAdsRemove = findViewById(R.id.txv_ads_remove);
        llRemoveAd = findViewById(R.id.ll_remove_ads);
        imgbBack = findViewById(R.id.imgbtn_left);
        btn_theme1 = findViewById(R.id.btn_theme1);
        btn_theme2 = findViewById(R.id.btn_theme2);
        btn_theme3 = findViewById(R.id.btn_theme3);
        btn_theme4 = findViewById(R.id.btn_theme4);
        btn_theme5 = findViewById(R.id.btn_theme5);
        toolbar = findViewById(R.id.toolbar);
        txvReview = findViewById(R.id.txv_review);
        txvLicense = findViewById(R.id.txv_license);
        txvExport = findViewById(R.id.txv_export);
        txvBackup = findViewById(R.id.txv_backup);
        txvGoogleBackup = findViewById(R.id.txv_google_backup);
        swDayOfWeekDisp = findViewById(R.id.sw_day_of_week_disp);
        swPasswd = findViewById(R.id.sw_passwd);
        swFingerPasswd = findViewById(R.id.sw_finger);
        rbFontSizeSmall = findViewById(R.id.rb_fontsize_small);
        rbFontSizeNormal = findViewById(R.id.rb_fontsize_normal);
        rbFontSizeLarge = findViewById(R.id.rb_fontsize_large);
        rgFontSize = findViewById(R.id.rg_font_size);
        rgDateFormat = findViewById(R.id.rg_date_format);
        rbDateFormat1 = findViewById(R.id.rb_date_format1);
        rbDateFormat2 = findViewById(R.id.rb_date_format2);
        rbDateFormat3 = findViewById(R.id.rb_date_format3);
        txvPrivacy = findViewById(R.id.txv_privacy);

        // init() has to run before the listeners below are attached. Otherwise restoring the
        // widgets would fire them: the password switch would open PasswdActivity, and the stored
        // values would be written back with new result codes.
        init();

        txvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the privacy page in whatever app handles ACTION_VIEW for web links.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/privacy/todayis"));
                startActivity(i);
            }
        });

        llRemoveAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds and connects a new BillingClient. The purchase flow then
                // continues in the billing callbacks.
                billing();
            }
        });

        txvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scoped storage on Android 10 (API 29) and later blocks direct writes to the
                // external storage root, so those devices write through MediaStore instead. Older
                // devices write a File path directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i("sinwhod", "q");
                    new asyncTaskFileExportApi29().execute();
                }
                else
                    new asyncTaskFileExport().execute();
            }
        });

        rgDateFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores 271, 272 or 273 under Define.SPF_DATA_FORMAT_KEY, the same values init()
                // maps back to the three radio buttons. It then reports result code 7 through
                // alertChangedTheme, the same code that a theme change uses.
                SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                if(checkedId == R.id.rb_date_format1) {
                    editor.putInt(Define.SPF_DATA_FORMAT_KEY, 271);
                    editor.commit();
                }
                else if(checkedId == R.id.rb_date_format2) {
                    editor.putInt(Define.SPF_DATA_FORMAT_KEY, 272);
                    editor.commit();
                }
                else if(checkedId == R.id.rb_date_format3) {
                    editor.putInt(Define.SPF_DATA_FORMAT_KEY, 273);
                    editor.commit();
                }

                alertChangedTheme();
            }
        });

        rgFontSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Font size is stored as 260 (small), 261 (normal) or 262 (large), matching the
                // switch in init(), and the screen reports result code 40.
                SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                if (checkedId == R.id.rb_fontsize_small) {
                    editor.putInt("fontSize", 260);
                    editor.commit();
                } else if (checkedId == R.id.rb_fontsize_normal) {
                    editor.putInt("fontSize", 261);
                    editor.commit();
                } else if (checkedId == R.id.rb_fontsize_large) {
                    editor.putInt("fontSize", 262);
                    editor.commit();
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", 40);
                setResult(RESULT_OK, resultIntent);
            }
        });

        swFingerPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Skips all handling on devices without enrolled fingerprints. This also keeps the
                // setChecked(false) call made from the password switch from writing anything
                // there.
                if(isFingerPrint == false)  return;

                SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
                // Here a missing isPassword counts as 242, the value the password switch writes
                // when turned off. So fingerprint unlock can only be turned on after a password
                // has been saved.
                int isPassword = pref.getInt("isPassword", 242);
                if(b == true) {
                    if(isPassword == 242) {
                        Log.i("sinwhod", "지문 인식을 위해 비밀번호 설정 해야 됨");
                        Toast.makeText(getApplicationContext(), getString(R.string.setting_finger_noti),
                                Toast.LENGTH_SHORT).show();

                        // Unchecking here runs this listener again with b false, which stores 47.
                        // The preference ends up matching the switch.
                        swFingerPasswd.setChecked(false);
                        return;
                    }
                    SharedPreferences.Editor editor = getSharedPreferences("brisatec_medicine", MODE_PRIVATE).edit();
                    // 46 is the value init() reads back to show the fingerprint switch as on. 47,
                    // stored below, is its default when the key is missing.
                    editor.putInt("isFingerPassword", 46);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("brisatec_medicine", MODE_PRIVATE).edit();
                    editor.putInt("isFingerPassword", 47);
                    editor.commit();
                }
            }
        });
        swPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on does not save anything yet. PasswdActivity is started with
                // request code 240, and onActivityResult turns the switch back off if that screen
                // returns 242.
                if(b == true) {
                    Log.i("sinwhod", "Switch passwd ON");
                    Intent intent = new Intent(getApplicationContext(), PasswdActivity.class);
                    startActivityForResult(intent, 240);
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);  //열릴 때 애니메이션 효과
                }
                else {
                    SharedPreferences.Editor editor = getSharedPreferences("brisatec_medicine", MODE_PRIVATE).edit();
                    // Turning the password off also unchecks the fingerprint switch. That call
                    // writes 47 only when isFingerPrint is true, because its listener ignores
                    // every change otherwise.
                    editor.putInt("isPassword", 242);
                    editor.commit();

                    Log.i("sinwhod", "Switch passwd OFF");
                    //비밀번호 서브 기능은 끄도록 한다.
                    swFingerPasswd.setChecked(false);
                }
            }
        });

        swDayOfWeekDisp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches save the same boolean under saveDisp, which uses the boolean
                // overload that matches init()'s getBoolean read.
                if(isChecked) {
                    Log.i("sinwhod", "Switch ON");
                    saveSharedPreferences(isChecked, "saveDisp");
                }
                else
                {
                    Log.i("sinwhod", "Switch  OFF");
                    saveSharedPreferences(isChecked, "saveDisp");
                }

                // Result code 60 carries the new state in the "disp" extra so the caller can apply
                // it directly.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", 60);
                resultIntent.putExtra("disp", isChecked);
                setResult(RESULT_OK, resultIntent);
            }
        });

        txvReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for the store stops this screen, which arms the password flag.
                // isReviewPwd makes the next resume skip the prompt anyway.
                isReviewPwd = true;
                String packageName = getPackageName();
                Log.i("sinwhod", "패키지 이름 = " + packageName);
                try{
                    // Tries the Play Store app through a market: URI first. If no app handles it,
                    // ActivityNotFoundException falls back to the store's web page for the same
                    // package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }catch(ActivityNotFoundException anfe){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        txvBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isReviewPwd is not set here, so returning from BackupActivity asks for the
                // password if one is stored.
                Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                startActivityForResult(intent, 6);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);  //열릴 때 애니메이션 효과
            }
        });

        txvGoogleBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the local backup row, this path sets isReviewPwd, so returning from the
                // Google backup screen skips the password prompt once.
                isReviewPwd = true;
                Intent intent = new Intent(getApplicationContext(), BackupGoogleActivityRestAPI.class);
                startActivityForResult(intent, 6);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);  //열릴 때 애니메이션 효과
            }
        });

        txvLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onStop reads licenseFlag, leaves isPasswdSceen false and clears the flag, so
                // coming back from the browser does not ask for the password.
                licenseFlag = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://creativecommons.org/licenses/by/3.0/"));
                startActivity(intent);
            }
        });

        // All five theme buttons follow the same steps: reset every button to its unchecked image,
        // mark the chosen one, store its code 11 to 15 under saveTheme, recolor the toolbar, then
        // report result code 7.
        btn_theme1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeAllUnchecked();
                btn_theme1.setBackgroundResource(R.drawable.theme1checked);
                saveSharedPreferences(11, "saveTheme");
                changeCurrentPage(11);
                alertChangedTheme();
            }
        });

        btn_theme2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeAllUnchecked();
                btn_theme2.setBackgroundResource(R.drawable.theme2checked);
                saveSharedPreferences(12, "saveTheme");
                changeCurrentPage(12);
                alertChangedTheme();
            }
        });

        btn_theme3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeAllUnchecked();
                btn_theme3.setBackgroundResource(R.drawable.theme3checked);
                saveSharedPreferences(13, "saveTheme");
                changeCurrentPage(13);
                alertChangedTheme();
            }
        });

        btn_theme4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeAllUnchecked();
                btn_theme4.setBackgroundResource(R.drawable.theme4checked);
                saveSharedPreferences(14, "saveTheme");
                changeCurrentPage(14);
                alertChangedTheme();
            }
        });

        btn_theme5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeAllUnchecked();
                btn_theme5.setBackgroundResource(R.drawable.theme5checked);
                saveSharedPreferences(15, "saveTheme");
                changeCurrentPage(15);
                alertChangedTheme();
            }
        });

        //뒤로 가기 아이콘 클릭
        imgbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the flag before finishing. The right-slide animation reverses the
                // left-slide used when this screen opened.
                MainActivity.isPasswdSceen = false;
                //이 페이지를 종료하겠다는 뜻, 히스토리를 쌓지 않는다.
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);//닫힐 때 애니메이션 효과
            }
        });
    } //onCreate

    /**
     * Does not call super. The activity finishes itself so that the closing animation below is
     * used in place of the default transition.
     */
    @Override
    public void onBackPressed() {
        MainActivity.isPasswdSceen = false;
        //이 페이지를 종료하겠다는 뜻, 히스토리를 쌓지 않는다.
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);//닫힐 때 애니메이션 효과
    }

    /* ------------------------------------ custom Method -------------------------------------- */
    public void init() {
        // Restores each widget from preferences, using these defaults: theme 11, day-of-week
        // shown, password off (0), fingerprint off (47), date format 271, font size 261. A stored
        // value that matches no case leaves that group's buttons as the layout sets them.
        SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
        int theme = pref.getInt("saveTheme", 11);

        boolean isDispday = pref.getBoolean("saveDisp", true);
        if(isDispday == true) swDayOfWeekDisp.setChecked(true);
        else swDayOfWeekDisp.setChecked(false);

        int isPassword = pref.getInt("isPassword", 0);
        if(isPassword == 241) swPasswd.setChecked(true);

        int isFingerPassword = pref.getInt("isFingerPassword", 47);
        if(isFingerPassword == 46) swFingerPasswd.setChecked(true);

        int dateTimeFormat = pref.getInt(Define.SPF_DATA_FORMAT_KEY, 271);
        if(dateTimeFormat == 271) rbDateFormat1.setChecked(true);
        else if(dateTimeFormat == 272) rbDateFormat2.setChecked(true);
        else if(dateTimeFormat == 273) rbDateFormat3.setChecked(true);

        //지문인식 : 지문 장치가 있는지 확인
        FingerprintManager fingerprintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
        // The fingerprint switch is enabled, and isFingerPrint set, only when hardware is detected
        // and at least one fingerprint is enrolled. Any exception, such as a null manager, leaves
        // isFingerPrint false.
        try {
            Log.i("sinwhod", "지문 지원 여부 = " +fingerprintManager.isHardwareDetected());

            if(fingerprintManager.isHardwareDetected() == false) {
                Log.i("sinwhod", "지문인식 기능 지원하지 않음");
            }
            else if(fingerprintManager.hasEnrolledFingerprints() == false) {
                Log.i("sinwhod", "지문 기능 꺼 놓음");
            }
            else {
                swFingerPasswd.setEnabled(true);
                isFingerPrint = true;
            }
        }catch (Exception e) {

        }

        // 261 is the default, so a missing key shows the normal font size checked.
        int fontSize = pref.getInt("fontSize", 261);

        switch(fontSize) {
            case 260:
                rbFontSizeSmall.setChecked(true);
                break;
            case 261:
                rbFontSizeNormal.setChecked(true);
                break;
            case 262:
                rbFontSizeLarge.setChecked(true);
                break;

        }
        // A stored theme outside 11 to 15 is shown as theme 3, while the preference itself is left
        // unchanged.
        switch(theme) {
            case 11:
                toolbar.setBackgroundResource(R.color.theme1);
                btn_theme1.setBackgroundResource(R.drawable.theme1checked);
                break;
            case 12:
                toolbar.setBackgroundResource(R.color.theme2);
                btn_theme2.setBackgroundResource(R.drawable.theme2checked);
                break;
            case 13:
                toolbar.setBackgroundResource(R.color.theme3);
                btn_theme3.setBackgroundResource(R.drawable.theme3checked);
                break;
            case 14:
                toolbar.setBackgroundResource(R.color.theme4);
                btn_theme4.setBackgroundResource(R.drawable.theme4checked);
                break;
            case 15:
                toolbar.setBackgroundResource(R.color.theme5);
                btn_theme5.setBackgroundResource(R.drawable.theme5checked);
                break;

            default:
                toolbar.setBackgroundResource(R.color.theme3);
                btn_theme3.setBackgroundResource(R.drawable.theme3checked);
                break;
        }

    }

    /**
     * Recolors only the toolbar. The caller sets the button highlight. A theme outside 11 to 15
     * has no case here and leaves the toolbar as it is.
     */
    public void changeCurrentPage(int theme) {

        switch(theme) {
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
     * setResult replaces any earlier result, so the caller sees only the last code set before this
     * screen closes. For example, a theme change (7) followed by a font change (40) delivers 40.
     */
    public void alertChangedTheme() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", 7);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Resets all five buttons to their plain images so that only the one the caller marks next
     * looks selected.
     */
    public void themeAllUnchecked() {
        btn_theme1.setBackgroundResource(R.drawable.theme1);
        btn_theme2.setBackgroundResource(R.drawable.theme2);
        btn_theme3.setBackgroundResource(R.drawable.theme3);
        btn_theme4.setBackgroundResource(R.drawable.theme4);
        btn_theme5.setBackgroundResource(R.drawable.theme5);
    }

    /**
     * commit() writes synchronously before returning, so the value is on disk when the caller
     * continues. Its boolean success result is ignored.
     */
    public void saveSharedPreferences(int value, String key) {
        SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    /**
     * Java picks this overload for boolean arguments, so saveDisp is stored as a boolean, which is
     * the type init() reads.
     */
    public void saveSharedPreferences(boolean value, String key) {
        SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Searches MediaStore's external Files table for entries in Documents/brisatecTodayIs/ and
     * returns the content URI of the first one named exactly todayis.txt. Reusing that entry means
     * repeated exports overwrite one file rather than inserting a new entry each time. It returns
     * null when nothing matches or when anything throws. The RELATIVE_PATH column exists only from
     * API 29, the only path that calls this method.
     */
    Uri getBackupUri() {
        //이전에 파일 생성 되어 있는지 확인
        try {
            Uri file_uri = MediaStore.Files.getContentUri("external");
            String[] selectionArgs = {Environment.DIRECTORY_DOCUMENTS + "/brisatecTodayIs/"};
            String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?" ;
            Cursor mediaCursor = getContentResolver().query(file_uri,null, selection, selectionArgs, null);

            // An empty result closes the cursor and returns null, and the caller then inserts a
            // new entry.
            if(mediaCursor.getCount() == 0) {
                mediaCursor.close();
                return null;
            }

            while (mediaCursor.moveToNext()) {
                int index;
                long id;
                index = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                String fileName = mediaCursor.getString(index);
                Log.i("sinwhod", "filename = " + fileName);

                // The name comparison is exact and case-sensitive, so a file the user renamed is
                // not reused.
                if(fileName.equals("todayis.txt") == true) {
                    index = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    id = mediaCursor.getLong(index);
                    // Appending the row _ID to the external Files URI gives the content URI of
                    // that single entry, which can then be opened for writing.
                    Uri fileContentUri = ContentUris.withAppendedId(file_uri,id);
                    mediaCursor.close();
                    return fileContentUri;
                }
            }
            mediaCursor.close();
        }catch (Exception e) {

        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PasswdActivity's cancel (242) leaves no password set, so the switch goes back off.
        if(requestCode == 240 && resultCode == RESULT_OK && intent.getIntExtra("result", 0) == 242) {
            // Unchecking the switch runs its listener, which stores 242 and turns the fingerprint
            // switch off as well.
            swPasswd.setChecked(false);
        }
    }   //onActivityResult

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Export for API 29 and later. It reuses or creates Documents/brisatecTodayIs/todayis.txt
     * through MediaStore and writes every todayis row as a line "date time", then the contents,
     * then two blank lines. For example, one row gives "d t\ncontents\n\n\n", where d and t are
     * the outputs of Util.exportDateConvert and Util.exportTimeConvert.
     */
    class asyncTaskFileExportApi29 extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = null;
            BufferedWriter writer = null;
            MySQLiteOpenHelper dbHelper = null;
            String displayName = "todayis.txt";

            dbHelper = new MySQLiteOpenHelper(getApplicationContext(), "todayis.db", null, 1);

            try {
                // If opening the database fails, db stays null. The rawQuery below then throws
                // inside the second try, and the export is reported as failed.
                db = dbHelper.getWritableDatabase();
            }
            catch(SQLiteException ex) {
                ex.printStackTrace();
            }

            try {
                Uri fileContentUri = null;
                ContentValues values = null;
                fileContentUri = getBackupUri();
                if(fileContentUri == null) {
                    // A new entry needs a display name, a MIME type and a relative path. If insert
                    // returns null, openOutputStream throws and the catch marks the export as
                    // failed.
                    values = new ContentValues();
                    values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain");
                    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/brisatecTodayIs/");
                    fileContentUri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);

                }
                //파일을 쓰고
                // "wt" truncates, so a longer earlier export leaves no tail behind.
                OutputStream outStream = getContentResolver().openOutputStream(fileContentUri, "wt");
                writer = new BufferedWriter(new OutputStreamWriter(outStream));

                String date, time;
                String items;
                int _id;
                String dispDate, dispTime;
                // The query has no ORDER BY, so rows are written in whatever order SQLite returns
                // them.
                Cursor cursor = db.rawQuery("SELECT _id, date, time, contents, img_path FROM todayis", null);

                while(cursor.moveToNext()) {
                    _id = cursor.getInt(0);
                    date = cursor.getString(1);
                    time = cursor.getString(2);
                    items = cursor.getString(3);
                    String imgPath = cursor.getString(4);

                    dispDate = Util.exportDateConvert(date);
                    dispTime = Util.exportTimeConvert(time);
                    writer.write(dispDate + " " + dispTime +"\n");
                    writer.write(items + "\n\n\n");
                }
                cursor.close();
                db.close();
                // Flushing and closing the writer also closes the underlying MediaStore stream, so
                // the content provider receives every written byte.
                writer.flush();
                writer.close();
                // Set only after every row has been written and every resource closed. Any
                // exception along the way leaves it false.
                exportSuccess = true;
            }catch (Exception e) {
                exportSuccess = false;
                Log.i("sinwhod", "e1 = " + e);
            }

            return null;
        }

        /**
         * Runs on the main thread once doInBackground has finished, so it sees the final
         * exportSuccess value.
         */
        @Override
        protected void onPostExecute(Void v) {
            Toast.makeText(getApplicationContext(),
                    exportSuccess ? savePath + " " + getString(R.string.setting_export_complete) : getString(R.string.setting_export_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Export for devices below API 29. It writes Todayis.txt, with a capital T, in a
     * brisatecTodayIs folder at the external storage root, using the same row format as the API 29
     * task.
     */
    class asyncTaskFileExport extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = null;

            MySQLiteOpenHelper dbHelper = null;

            dbHelper = new MySQLiteOpenHelper(getApplicationContext(), "todayis.db", null, 1);

            try {
                db = dbHelper.getWritableDatabase();
            }
            catch(SQLiteException ex) {
                ex.printStackTrace();
            }

            File file = new File(Environment.getExternalStorageDirectory() + "/brisatecTodayIs/");
            Log.i("sinwhod", "dir = " + file);
            try {
                // mkdir creates only the last folder level, which is enough here because the
                // storage root already exists.
                if(file.exists() == false) {
                    file.mkdir();
                }
                Log.i("sinwhod", "folder = " + file);

                savePath = Environment.getExternalStorageDirectory() + "/brisatecTodayIs/Todayis.txt";
                Log.i("sinwhod", "저장 폴더 = " + savePath);

                // Passing false makes FileOutputStream truncate the file, so each export replaces
                // the previous contents.
                FileOutputStream fos = new FileOutputStream(savePath, false);
                BufferedWriter bw;
                OutputStreamWriter writer;

                writer = new OutputStreamWriter(fos);
                bw = new BufferedWriter(writer);

                String date, time;
                String items;
                int _id;
                String dispDate, dispTime;
                Cursor cursor = db.rawQuery("SELECT _id, date, time, contents, img_path FROM todayis", null);

                while(cursor.moveToNext()) {
                    _id = cursor.getInt(0);
                    date = cursor.getString(1);
                    time = cursor.getString(2);
                    items = cursor.getString(3);
                    String imgPath = cursor.getString(4);

                    dispDate = Util.exportDateConvert(date);
                    dispTime = Util.exportTimeConvert(time);
                    bw.write(dispDate + " " + dispTime +"\n");
                    bw.write(items + "\n\n\n");
                }
                cursor.close();
                db.close();
                bw.flush();
                bw.close();

                // Tells the media scanner about the new file so other apps and USB file browsing
                // can see it without a rescan.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath )));
                exportSuccess = true;
            }catch (Exception e) {
                exportSuccess = false;
                Log.i("sinwhod", "e1 = " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Toast.makeText(getApplicationContext(),
                    exportSuccess ? savePath + " " + getString(R.string.setting_export_complete) : getString(R.string.setting_export_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result code 300 tells the caller that ads have been removed.
     */
    public void alertRemoveAds() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", 300);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * ITEM_ALREADY_OWNED means the store already records this product for the account. If the
     * local remove_ad flag is missing, it is set, and code 300 is reported in either case. An OK
     * response passes each purchase to handlePurchase. Any other response code, such as a
     * cancelled purchase, is only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i("sinwhod", "onPurchasesUpdated = " + billingResult.getDebugMessage());
        Log.i("sinwhod", "onPurchasesUpdated = " + billingResult.getResponseCode());
        Log.i("sinwhod", "purchases = " + (purchases == null ? null : purchases.size()));
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);
            boolean isRemoveAds = pref.getBoolean("remove_ad", false);
            if(isRemoveAds) {   //이미 적용된 광고
                Toast.makeText(getApplicationContext(),
                        getString(R.string.setting_ads_remove_already_purchased), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.setting_ads_remove_already), Toast.LENGTH_SHORT).show();

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("remove_ad", true);
                // apply() saves asynchronously, unlike the commit() calls elsewhere in this
                // screen. The in-memory preference changes immediately, so later reads in this
                // process still see true.
                editor.apply();
            }
            alertRemoveAds();
        }  else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state unlock ad removal. A pending purchase falls through
     * without saving anything.
     */
    void handlePurchase(Purchase purchase) {

        Log.i("sinwhod", "handlePurchase");
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.setting_ads_remove_purchased), Toast.LENGTH_SHORT).show();
            //shared에 저장
            SharedPreferences pref = getSharedPreferences("brisatec_medicine", MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("remove_ad", true);
            editor.apply();
            alertRemoveAds();
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }
        }
    }



    /**
     * enablePendingPurchases must be called before build() on this client version. The activity is
     * set as the purchase listener, so launchBillingFlow results reach onPurchasesUpdated.
     */
    public void billing() {
        billingClient = BillingClient.newBuilder(getApplication()).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only after a successful connection does the code ask for details of the single
                // in-app product "removeads". The purchase dialog can only be opened with the
                // SkuDetails that this query returns.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    List<String> skuList = new ArrayList<> ();
                    skuList.add("removeads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    Log.i("sinwhod", "abc1");
                    billingClient.querySkuDetailsAsync(params.build(),   new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            Log.i("sinwhod", "abc7 = " + billingResult.getResponseCode());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                Log.i("sinwhod", "abc2");
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();
                                    // The purchase flow is launched only when the returned product
                                    // ID matches the requested one. An empty details list opens no
                                    // dialog.
                                    if ("removeads".equals(sku)) {
                                        Log.i("sinwhod", "구매가 맞으면?? = " + sku);
                                        Log.i("sinwhod", "skuDetails = " + skuDetails);

                                        //구글 계정 선택 display 되는 부분
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                        // launchBillingFlow needs the activity to show the account
                                        // and purchase screen. The outcome comes back through
                                        // onPurchasesUpdated rather than this callback.
                                        billingClient.launchBillingFlow(SettingActivity.this, flowParams);
                                    }
                                }
                            }
                            Log.i("sinwhod", "abc3 = " + billingResult.getDebugMessage());
                        }
                    });

                }
            }
            // Nothing reconnects here. The next tap on the remove-ads row builds a new client and
            // connects again.
            @Override
            public void onBillingServiceDisconnected() {
                Log.i("sinwhod", "abc4");
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });
    }

}
