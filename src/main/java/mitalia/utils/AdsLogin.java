/*
 * Loads and shows full-screen interstitial ads from Google AdMob and Facebook for an activity that
 * implements InterstitialAdvertiser, unless App reports the app as purchased. The activity stores
 * the current ad objects, so each load call first checks the stored ad and either shows or keeps
 * it, or builds a new one and stores it. A new ad is only requested by a load call and is not
 * shown by it; a later call with showIfLoaded true shows it once loading has finished.
 */
package mitalia.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.mitalia.k9.K9;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mitalia.App;

public class AdsLogin {
    /**
     * Implemented by the activity that owns the ads; it keeps the AdMob and Facebook ad objects
     * between calls so repeated loads can reuse them. The load methods cast the implementer to
     * Activity, so it must be one.
     */
    public interface InterstitialAdvertiser{
        void showInterstitial();
        InterstitialAd getInterstitial();
        void setInterstitial(InterstitialAd ad);

        com.facebook.ads.InterstitialAd getFbInterstitial();
        void  setFbInterstitial(com.facebook.ads.InterstitialAd ad);
        void showFbInterstitial();

        void onErrorAdmob();
    }


    /**
     * Shows the ad only once loading has finished; a null or still-loading ad is ignored.
     */
    public static void showInterstitial(InterstitialAd interstitial){
        if (interstitial!=null&& interstitial.isLoaded())
            interstitial.show();
    }

    public static void showFbInterstitial(com.facebook.ads.InterstitialAd interstitial){
        if (interstitial!=null&&interstitial.isAdLoaded())
            interstitial.show();
    }


    public static void  loadInsterstitial(final InterstitialAdvertiser act, SharedPreferences pr,boolean showIfLoaded){
        final Activity a = (Activity)act;
        if ( ! App.isAppPurchased( a,pr)){
            InterstitialAd interstitial = act.getInterstitial();
            // An ad that is loaded or still loading is kept, so no second request is made. Only a
            // loaded one can be shown, and a newly created ad is not shown by this call.
            if ( interstitial !=null && ( interstitial.isLoaded()||interstitial.isLoading())){
                if (showIfLoaded)
                    showInterstitial(interstitial);
            }
            else{
                interstitial =  new InterstitialAd(a);
                interstitial.setAdUnitId(K9.getAdmobInterstitial());
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        Log.e("AtomicGonza", "okAG interstitial failed code:" + i + " " + new Exception().getStackTrace()[0].toString());
                        // Load failures reach the owner through this callback.
                        act.onErrorAdmob();
                    }
                    @Override
                    public void onAdLoaded() {
                    }
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                // Stored on the owner so the next call finds it loading or loaded.
                act.setInterstitial(interstitial);
            }

        }
    }

    public static void  loadFbInterstitial(final InterstitialAdvertiser act, SharedPreferences pr,boolean showIfLoaded){
        final Activity a = (Activity)act;
        if ( ! App.isAppPurchased( a,pr)){
            com.facebook.ads.InterstitialAd interstitial = act.getFbInterstitial();
            // Only a loaded ad is reused here; one still loading is replaced by a new instance.
            if ( interstitial !=null &&  interstitial.isAdLoaded()){
                if (showIfLoaded)
                    showFbInterstitial(interstitial);
            }
            else{
                interstitial =  new com.facebook.ads.InterstitialAd(a, K9.getFacebookInterstitial());
                interstitial.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Errors from this network are only logged; onErrorAdmob is not called.
                        Log.e("AtomicGonza", "okAG interstitial failed code:" + adError.getErrorCode() + " " + new Exception().getStackTrace()[0].toString());

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
                interstitial.loadAd();
                act.setFbInterstitial(interstitial);
            }

        }
    }

}
