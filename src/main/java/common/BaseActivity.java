package common;

import android.app.Activity;

import androidx.activity.ComponentActivity;

import k0.ConsentRequestParameters;

/**
 * アプリのActivityの基底 同意フォームの処理を持つ
 */
public class BaseActivity extends ComponentActivity {
    /**
     * 同意情報を更新し、同意が必要な時だけ同意フォームを表示する
     */
    public void requestConsent(Activity activity, ConsentRequestParameters request, k0.h_2 consentInformation) {
        consentInformation.requestConsentInfoUpdate(activity, request, () -> {
            if (consentInformation.getConsentStatus() == k0.h_2.REQUIRED) {
                consentInformation.showConsentForm(activity, request);
            }
        });
    }
}
