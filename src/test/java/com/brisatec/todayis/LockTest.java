/*
 * Robolectric tests for the PIN and fingerprint lock shared by SettingActivity, PasswdActivity,
 * PasswdConfirmActivity and MainActivity. These work together through the brisatec_medicine
 * preferences isPassword, password and isFingerPassword, and the static
 * MainActivity.isPasswdSceen. type presses keypad buttons for a string of digits, with < as the
 * back key. lockSet stores PIN 1234 with isPassword 241 and a chosen isFingerPassword.
 * enrollFinger makes the shadow fingerprint manager report hardware and one enrolled finger.
 */
package com.brisatec.todayis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = ctx.getSharedPreferences("brisatec_medicine", 0);

    @Before
    public void reset() {
        // isPasswdSceen is static and keeps its value between tests, so each test starts with it
        // false.
        MainActivity.isPasswdSceen = false;
    }

    private static final int[] DIGITS = {R.id.btn_number0, R.id.btn_number1, R.id.btn_number2, R.id.btn_number3,
            R.id.btn_number4, R.id.btn_number5, R.id.btn_number6, R.id.btn_number7, R.id.btn_number8, R.id.btn_number9};

    /**
     * '<' presses the back key. Any other character maps to DIGITS by its digit value, so '7' -
     * '0' gives index 7.
     */
    private static void type(Activity a, String keys) {
        for (char c : keys.toCharArray())
            a.findViewById(c == '<' ? R.id.btn_pass_back : DIGITS[c - '0']).performClick();
    }

    private void lockSet(int finger) {
        pref.edit().putInt("isPassword", 241).putString("password", "1234").putInt("isFingerPassword", finger).commit();
    }

    private ShadowFingerprintManager enrollFinger() {
        ShadowFingerprintManager s = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        s.setIsHardwareDetected(true);
        s.setDefaultFingerprints(1);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        return s;
    }

    /**
     * Takes the next activity started for result and checks that it is PasswdActivity with the
     * given request code. It returns that intent so the test can launch PasswdActivity with it.
     */
    private Intent startedForResult(Activity a, int request) {
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PasswdActivity.class.getName(), f.intent.getComponent().getClassName());
        assertEquals(request, f.requestCode);
        return f.intent;
    }

    @Test
    public void setUpPinTwiceStoresItAndMismatchAsksAgain() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Without fingerprint hardware set up, the fingerprint switch is disabled.
        assertFalse(((Switch) setting.findViewById(R.id.sw_finger)).isEnabled());
        setting.findViewById(R.id.sw_passwd).performClick();
        Intent started = startedForResult(setting, 240);

        PasswdActivity p = Robolectric.buildActivity(PasswdActivity.class, started).setup().get();
        // 129<34 presses 1, 2, 9, deletes the 9, then presses 3 and 4, so the first entry is 1234
        // and the title then asks for it again.
        type(p, "129<34");
        assertEquals(ctx.getString(R.string.passwd_reinput),
                ((TextView) p.findViewById(R.id.txv_passwd_title)).getText().toString());
        // 1235 does not match the first entry, so nothing is stored and the activity stays open.
        type(p, "1235");
        assertFalse(p.isFinishing());
        assertFalse(pref.contains("password"));
        // 12<234 leaves 1 after the back key, then adds 2, 3, 4 to make 1234. This matches the
        // first entry, so the PIN is saved and isPassword becomes 241.
        type(p, "12<234");
        assertTrue(p.isFinishing());
        assertEquals("1234", pref.getString("password", null));
        assertEquals(241, pref.getInt("isPassword", 0));
    }

    @Test
    public void cancelSkipsPasswordAndTurnsSwitchOff() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch sw = setting.findViewById(R.id.sw_passwd);
        sw.performClick();
        Intent started = startedForResult(setting, 240);
        PasswdActivity p = Robolectric.buildActivity(PasswdActivity.class, started).setup().get();
        // Cancel finishes PasswdActivity with isPassword 242 and a result extra of 242.
        p.findViewById(R.id.btn_pass_cancel).performClick();

        assertTrue(p.isFinishing());
        assertEquals(242, pref.getInt("isPassword", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(242, result.getIntExtra("result", 0));
        // Delivering that result back to SettingActivity unchecks the password switch.
        shadowOf(setting).receiveResult(started, Activity.RESULT_OK, result);
        assertFalse(sw.isChecked());
    }

    @Test
    public void lockScreenOpensOnReturnAndChecksPin() {
        // With isPassword 242, a stop and restart of MainActivity opens no lock screen.
        pref.edit().putInt("isPassword", 242).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().restart().start().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // With PIN 1234, isPassword 241 and isFingerPassword 46 stored, stopping MainActivity sets
        // isPasswdSceen and the next resume starts PasswdConfirmActivity.
        lockSet(46);
        main.pause().stop();
        assertTrue(MainActivity.isPasswdSceen);
        main.restart().start().resume();
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PasswdConfirmActivity.class.getName(), lock.getComponent().getClassName());

        PasswdConfirmActivity c = Robolectric.buildActivity(PasswdConfirmActivity.class, lock).setup().get();
        // In this setup no fingerprint dialog fragment is added.
        assertNull(c.getFragmentManager().findFragmentByTag("my_fragment"));
        type(c, "123");
        type(c, "5");
        // The keys give 1235, a wrong PIN. The screen stays open, the lock flag stays set, and all
        // four dot images go back to the passwd drawable.
        assertFalse(c.isFinishing());
        assertTrue(MainActivity.isPasswdSceen);
        for (int id : new int[]{R.id.imgv_passwd1, R.id.imgv_passwd2, R.id.imgv_passwd3, R.id.imgv_passwd4})
            assertEquals(R.drawable.passwd,
                    shadowOf(((ImageView) c.findViewById(id)).getDrawable()).getCreatedFromResId());
        // The same keys as in the setup test give 1234, so the screen finishes and clears
        // isPasswdSceen.
        type(c, "129<34");
        assertTrue(c.isFinishing());
        assertFalse(MainActivity.isPasswdSceen);

        PasswdConfirmActivity back = Robolectric.buildActivity(PasswdConfirmActivity.class, lock).setup().get();
        // Pressing back on the lock screen finishes it.
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void fingerprintSwitchAndDialogUnlock() {
        ShadowFingerprintManager finger = enrollFinger();
        SettingActivity noPin = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch swFinger = noPin.findViewById(R.id.sw_finger);
        // With hardware and an enrolled finger, the fingerprint switch is enabled.
        assertTrue(swFinger.isEnabled());
        swFinger.performClick();
        // With no PIN set, turning fingerprint on shows setting_finger_noti, leaves the switch off
        // and stores nothing.
        assertEquals(ctx.getString(R.string.setting_finger_noti), ShadowToast.getTextOfLatestToast());
        assertFalse(swFinger.isChecked());
        assertFalse(pref.contains("isFingerPassword"));

        // lockSet(47) stores a PIN with isFingerPassword 47. Clicking the switch on a new
        // SettingActivity changes it to 46.
        lockSet(47);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.sw_finger).performClick();
        assertEquals(46, pref.getInt("isFingerPassword", 0));

        // The flag is set by hand before building the confirm screen, which clears it on unlock.
        MainActivity.isPasswdSceen = true;
        PasswdConfirmActivity c = Robolectric.buildActivity(PasswdConfirmActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) c.getFragmentManager().findFragmentByTag("my_fragment");
        assertTrue(dialog.getDialog().isShowing());
        // A failed scan shows fingerprint_not_recognized in the dialog and keeps the lock in
        // place.
        finger.authenticationFails();
        assertEquals(ctx.getString(R.string.fingerprint_not_recognized),
                ((TextView) dialog.getDialog().findViewById(R.id.txv_fingerprint_message)).getText().toString());
        assertFalse(c.isFinishing());
        assertTrue(MainActivity.isPasswdSceen);
        finger.authenticationSucceeds();
        // The main looper is idled after the successful scan, before checking that the screen
        // finished, the flag cleared and the dialog fragment was removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
        assertFalse(MainActivity.isPasswdSceen);
        assertNull(c.getFragmentManager().findFragmentByTag("my_fragment"));

        // Turning the PIN switch off sets isPassword to 242 and isFingerPassword to 47.
        setting.findViewById(R.id.sw_passwd).performClick();
        assertEquals(242, pref.getInt("isPassword", 0));
        assertEquals(47, pref.getInt("isFingerPassword", 0));
    }
}
