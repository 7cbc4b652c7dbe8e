/*
 * Extends the account setup screen with two jobs: finishing OAuth sign-ins that come back through
 * a browser redirect, and showing interstitial ads around automatic setup. The redirect is looked
 * for both in onCreate and on every new intent. onEmailTokenReady switches the inherited setup
 * state to XOAUTH2 and runs finishAutoSetup, which asks AdsLogin to show both interstitials before
 * handing over to the parent. Ads load only while the purchase flag is unset and
 * App.isTimeToShowAds agrees, and onErrorAdmob loads the other interstitial kind instead.
 */
package mitalia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;
import com.mitalia.k9.activity.setup.AccountSetupBasics;

import mitalia.App;
import mitalia.GmailUtils;
import mitalia.oauth.OauthUtils;
import mitalia.utils.AdsLogin;

/**
 * The launcher: the account screen, plus the end of the OAuth sign-ins and the login ads.
 */
public class ActivityLoginScreen extends AccountSetupBasics implements AdsLogin.InterstitialAdvertiser {

    private InterstitialAd mInterstitial;
    private com.facebook.ads.InterstitialAd mFbInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!App.isAppPurchased(this, null) && App.isTimeToShowAds(App.getPref(this),
                (int) App.MIN_LAUNCH_UNTIL_INTERSTITIAL_ADS_LOGIN, App.MIN_DAYS_UNTIL_INTERSTITIAL_ADS_LOGIN)) {
            AdsLogin.loadInsterstitial(this, App.getPref(this), false);
        }
        handleOauthCallback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest redirect rather than the launch intent for
        // any later read.
        setIntent(intent);
        handleOauthCallback(intent);
    }

    /**
     * The browser's redirect after a Gmail sign-in comes back here.
     */
    private void handleOauthCallback(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Only data URIs beginning with the Gmail callback prefix are parsed; any other URI, or an
        // intent with no data, is ignored.
        if (data != null && data.toString().startsWith(GmailUtils.getBrowserCallBackUri(this))) {
            GmailUtils.getOauthCallBack().parseUriCallback(this, data.toString(), null, null);
        }
    }

    /**
     * An OAuth sign-in stored the address's tokens: the account is made with XOAUTH2 from the
     * provider of its stored account type.
     */
    public void onEmailTokenReady(String email) {
        mEmail = email;
        mUsingXoauth2 = true;
        // The provider comes from the account type saved with this address's tokens, not from the
        // address's domain.
        setmProvider(OauthUtils.getProvider(this, App.getAccountType(App.getPrefToken(this), email)));
        finishAutoSetup(email);
    }

    public void onManualSetup(String email) {
        mEmail = email;
        onManualSetup();
    }

    @Override
    public void finishAutoSetup(String email) {
        showInterstitial();
        showFbInterstitial();
        super.finishAutoSetup(email);
    }

    @Override
    public void showInterstitial() {
        AdsLogin.showInterstitial(mInterstitial);
    }

    @Override
    public InterstitialAd getInterstitial() {
        return mInterstitial;
    }

    @Override
    public void setInterstitial(InterstitialAd ad) {
        mInterstitial = ad;
    }

    @Override
    public com.facebook.ads.InterstitialAd getFbInterstitial() {
        return mFbInterstitial;
    }

    @Override
    public void setFbInterstitial(com.facebook.ads.InterstitialAd ad) {
        mFbInterstitial = ad;
    }

    @Override
    public void showFbInterstitial() {
        AdsLogin.showFbInterstitial(mFbInterstitial);
    }

    @Override
    public void onErrorAdmob() {
        AdsLogin.loadFbInterstitial(this, App.getPref(this), false);
    }
}
