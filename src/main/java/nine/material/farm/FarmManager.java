package nine.material.farm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appbrain.AppBrain;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import nine.material.Utils;
import nine.material.common.ConsentActivity;
import nine.material.settings.RemoteCfg;

/**
 * The ad and rating side of the app frame: counts uses on exit, asks for a rating on schedule and
 * builds the ad requests.
 */
public class FarmManager {

    private final Activity mActivity;
    private final SharedPreferences mPref;

    public FarmManager(Activity activity) {
        mActivity = activity;
        mPref = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Every exit counts a use. When it is time to ask for a rating the dialog takes the exit over
     * and finishes the activity itself, so true is returned.
     */
    public boolean onBackPressed() {
        return Utils.Action.SaveUseCount(mPref) && Utils.Action.ShowRateDialog(mActivity);
    }

    public static void InitAppBrain(Context context) {
        AppBrain.init(context);
    }

    /**
     * Non-personalised when asked for, when the user chose it or when the remote config allows no
     * other; rated by the remote config.
     */
    public static AdRequest AdRequest(SharedPreferences prefs, boolean npa) {
        Bundle extras = new Bundle();
        if (npa || ConsentActivity.NPA(prefs) || RemoteCfg.AdNpaOnly())
            extras.putString("npa", "1");
        extras.putString("max_ad_content_rating", RemoteCfg.AdRating());
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    public static String ErrorMsg(int code) {
        switch (code) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST: return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR: return "Network error";
            case AdRequest.ERROR_CODE_NO_FILL: return "No ad to show";
        }
        return "Error " + code;
    }
}
