/*
 * Gives every activity one consent step: it refreshes the consent information, then shows the form
 * only when the status is REQUIRED.
 */
package common;

import android.app.Activity;

import androidx.activity.ComponentActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

/**
 * アプリのActivityの基底 同意フォームの処理を持つ
 */
public class BaseActivity extends ComponentActivity {
    /**
     * 同意情報を更新し、同意が必要な時だけ同意フォームを表示する
     */
    public void requestConsent(Activity activity, ConsentRequestParameters request, ConsentInformation consentInformation) {
        consentInformation.requestConsentInfoUpdate(activity, request, () -> {
            // The status is read inside the callback, so the check sees the refreshed status.
            if (consentInformation.getConsentStatus() == ConsentInformation.REQUIRED) {
                consentInformation.showConsentForm(activity, request);
            }
        });
    }
}
