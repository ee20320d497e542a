/*
 * Dialog that scans for a fingerprint only while it is resumed: onResume starts authentication
 * with a fresh CancellationSignal and onPause cancels it, so the sensor is released whenever the
 * dialog leaves the foreground. Results go to the SecretAuthorize callback, which setCallback must
 * supply before the dialog is shown.
 */
package com.brisatec.todayis;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Listens for a finger while shown. A recognised finger closes it and calls success(); the button
 * closes it so the PIN pad can be used.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    /**
     * Receives the scan outcome: success once per recognised finger, fail for each rejected one.
     */
    public interface SecretAuthorize {
        void success();

        void fail();
    }

    SecretAuthorize callback;
    TextView txvMessage;
    CancellationSignal cancellationSignal;

    public void setCallback(SecretAuthorize callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        txvMessage = view.findViewById(R.id.txv_fingerprint_message);
        Button btnCancel = view.findViewById(R.id.btn_fingerprint_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without usable fingerprint hardware no scan starts, and the dialog only offers its
        // button.
        if (!Util.isFingerprintAuthAvailable(getActivity())) return;

        cancellationSignal = new CancellationSignal();
        // No crypto object and flags 0: the scan only checks the finger.
        Util.getFingerprintManagerCompat(getActivity()).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        Log.i("sinwhod", "fingerprint success");
                        dismiss();
                        // Dismissed before the callback, so the caller moves on with the dialog
                        // already closing.
                        callback.success();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A rejected finger does not end the scan; only the message changes, and
                        // the caller hears of it through fail().
                        txvMessage.setText(R.string.fingerprint_not_recognized);
                        callback.fail();
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared after cancelling, so the next onResume starts with a new signal.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
