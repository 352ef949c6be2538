// Stand-in for the ZXing IntentIntegrator for AndroidX fragments (not served by any registry here): only the members mAgent calls.
package com.google.zxing;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * The served IntentIntegrator (com.google.zxing:android-integration) started from an AndroidX
 * fragment: the scan activity is started through the fragment, so its result comes back to the
 * fragment's onActivityResult.
 */
public class IntentIntegratorV30 extends IntentIntegrator {
    private final Fragment fragment;

    public IntentIntegratorV30(Fragment fragment) {
        super(fragment.requireActivity());
        this.fragment = fragment;
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        fragment.startActivityForResult(intent, code);
    }
}
