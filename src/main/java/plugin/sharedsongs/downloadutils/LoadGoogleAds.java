/*
 * Builds and loads a native express ad sized to the screen, keeping it in adsView. Width is the
 * display width in dp, clamped to 1220 once it reaches 1200, or TabActivity.widthCenter converted
 * to dp on tablets. Then 30 dp are taken off, with a fixed height of 150. For example, a 1080 px
 * display at density 3 gives 360 dp and a 330x150 ad. adsViewIsload turns true only after an ad
 * has loaded, so callers can check it before showing the view. The context must be an Activity,
 * and on tablets a TabActivity, because it is cast to both.
 */
package plugin.sharedsongs.downloadutils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import plugin.sharedsongs.R;
import plugin.sharedsongs.activity.TabActivity;

public class LoadGoogleAds {
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public NativeExpressAdView adsView;
    Context context;
    public Boolean adsViewIsload = false;
    public LoadGoogleAds(Context context){
        this.context = context;
    }
    public void loadadsViewdefaul(){
        int widthSizePixel =  ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        float widthSizeDp = widthSizePixel/context.getResources().getDisplayMetrics().density;
        adsView = new NativeExpressAdView(context);
        if((int)widthSizeDp >= 1200){
            widthSizeDp = 1220;
        }
        if(isTablet()){
            TabActivity tab = (TabActivity) context;
            widthSizeDp = tab.widthCenter /context.getResources().getDisplayMetrics().density;
        }
        // The float dp width is truncated to int before the 30 is subtracted.
        adsView.setAdSize(new AdSize((int) widthSizeDp - 30, 150));
        adsView.setAdUnitId(ADMOB_AD_UNIT_ID);
        // Create an ad request. Check your logcat output for the hashed device ID to
        // get test ads on a physical device, e.g.,
        // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        // Start loading the ad in the background.
        adsView.loadAd(adRequest);
        // The load failure callback only defers to the superclass, so adsViewIsload stays false
        // after a failure.
        adsView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                adsViewIsload = true;
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });

    }
    public boolean isTablet() {
        // Reads the boolean resource isTab, which the resource set for the device configuration
        // supplies.
        return context.getResources().getBoolean(R.bool.isTab);
    }
}
