package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the consent SDK's ConsentInformation (one per app). There is no consent server:
 * an update answers "not required" unless a test's own call to setRequired says it is, and the
 * consent form is a plain dialog.
 */
public class ConsentInformation {
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
    private static ConsentInformation instance;
    private Context app;
    private boolean required;
    private int consentStatus;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new ConsentInformation();
            instance.app = context.getApplicationContext();
        }
        return instance;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Answers synchronously, with no network request and no failure path.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, Runnable onUpdated) {
        consentStatus = required ? REQUIRED : NOT_REQUIRED;
        onUpdated.run();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /**
     * The dialog never changes consentStatus, so it never reaches the SDK's obtained state.
     */
    public void showConsentForm(Activity activity, ConsentRequestParameters params) {
        new AlertDialog.Builder(activity).setTitle("Consent").setMessage(params.privacyPolicyUrl)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
