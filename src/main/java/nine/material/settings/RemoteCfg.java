/*
 * Loads key/value settings from a CSV asset unpacked into the app's private storage and serves
 * them through typed getters with fallback defaults. GetAssetFile unpacks the bundled archive when
 * the file is missing or its stored unpack time is below a fixed threshold. MapCfg parses the cfg
 * file once into a static map, and Reset empties that map. The getters read the map directly, so
 * values exist only after MapCfg has filled it. Missing keys yield 0, false or an empty string,
 * which the item methods replace with defaults.
 */
package nine.material.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nine.controller.BuildConfig;
import nine.material.FileUtils;
import nine.material.Utils;
import nine.material.vending.StoreActivity;

public class RemoteCfg
{
    private static final String KEY_CFG_TIME = "rcfg_cfg_time";
    private static final String KEY_RAW_TIME = "rcfg_raw_time";
    private static final String KEY_TABLE_TIME = "rcfg_table_time";
    /**
     * Threshold for the time stored under KEY_RAW_TIME; a stored time below it, including the
     * default 0 on first run, forces a fresh unpack.
     */
    private static final long RAW_FILE_TIME = 1557104438483L;

    static private Thread dlwThread;
    static private void Reset(Context context)
    {
        // Emptying the map makes the next MapCfg call parse the file again, since MapCfg only
        // skips work when the map is non-empty.
        MapCfg.clear();
    }
    static private Map<String,String> MapCfg = new HashMap<>();
    static private void MapCfg(Context context)
    {
        // Parses once per process; a cfg file with no usable rows leaves the map empty, so a later
        // call retries.
        if (MapCfg != null && MapCfg.size() != 0) return;
        List<String[]> cfg = FileUtils.ReadCsvFile(GetAssetFile(context, "cfg"));
        if (cfg == null)
            return;
        if (MapCfg == null)
            MapCfg = new HashMap<>();
        for (String[] pair : cfg)
        {
            // Rows with a single column carry no value and are skipped.
            if (pair.length == 2)
                MapCfg.put(pair[0], pair[1]);
            else if (pair.length > 2)
            {
                // Values containing commas were split by the CSV reader; join them back
                StringBuilder sb = new StringBuilder();
                // Example: the row key,a,b yields the value a,b.
                for(int i = 1; i < pair.length; i++)
                {
                    if (i>1)
                        sb.append(",");
                    sb.append(pair[i]);
                }
                MapCfg.put(pair[0], sb.toString());
            }
        }
    }


    public static File GetAssetFile(Context context, String assetFname)
    {
        if (assetFname.isEmpty())
            return null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long raw = pref.getLong(KEY_RAW_TIME, 0);
        boolean fresh = (raw >= RAW_FILE_TIME);
        File dir = context.getDir("assets", Context.MODE_PRIVATE);
        File file = new File(dir, assetFname);
        if (file.exists() && fresh)
            return file;
        // On failure this returns null without touching the stored times, so the next call tries
        // the unpack again.
        if (!FileUtils.UnzipFile(context, dir, null, ""))
        {
            Utils.Log("RemoteCfg UnzipFile raw rcfg failed");
            return null;
        }
        SharedPreferences.Editor edit = pref.edit();
        // Records the unpack time so later calls reuse the extracted file while it exists.
        edit.putLong(KEY_RAW_TIME, System.currentTimeMillis());
        edit.putLong(KEY_TABLE_TIME, RAW_FILE_TIME);
        edit.apply();
        // Returns this path even if the archive held no entry by that name; callers must cope with
        // a file that does not exist.
        return new File(dir, assetFname);
    }


    /////////// EXTERNAL ACCESS API ///////////////////////////////

    public static boolean PremiumUserLvl(Context context, int defaultLvl)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (StoreActivity.PremiumUserLvl(pref))
            return true;
        int lvl = defaultLvl;
        long days = Utils.Action.GetUsageDayCount(pref);
        // Strictly greater: with defaultLvl 7, a usage count of 7 gives false and 8 gives true.
        return days > lvl;
    }

    public static boolean ShowUpgradeDialog(Activity act, int numDays)
    {
        if (StoreActivity.PremiumUserLvl(act))
            return false;
        return Utils.Action.ShowKeepInstallDialog(act, numDays);
    }




    static private boolean getBoolean(String key)
    {
        if(MapCfg==null)
            return false;
        String cfg = MapCfg.get(key);
        // Only a value parsing to 1 counts as true; a non-numeric value throws
        // NumberFormatException.
        return cfg != null && Integer.valueOf(cfg) == 1;
    }
    static private int getInt(String key)
    {
        if(MapCfg==null)
            return 0;
        String cfg = MapCfg.get(key);
        // A missing key gives 0, which item methods such as AdEndGap treat as unset; a non-numeric
        // value throws.
        return cfg == null ? 0 : Integer.valueOf(cfg);
    }
    static private long getLong(String key)
    {
        if(MapCfg==null)
            return 0;
        String cfg = MapCfg.get(key);
        return cfg == null ? 0 : Long.valueOf(cfg);
    }
    static private String getString(String key)
    {
        if(MapCfg==null)
            return "";
        String cfg = MapCfg.get(key);
        return cfg == null ? "" : cfg;
    }








    ///////// CONFIGURATION ITEMS //////////////////////////////////////

    public static int LatestVersion()   {int cfg = getInt("ver"); return cfg<=0 ? BuildConfig.VERSION_CODE : cfg;}

    public static String StoreURL()  {String cfg =  getString("web"); return cfg.isEmpty() ? "market://search?q=pub:16nine" : cfg;}

    public static String AppURL(Context context, boolean http)
    {
        String cfg = getString("app");
        String field;
        if(cfg!=null && !cfg.isEmpty())
            field = cfg;
        else
        {
            // The http flag picks a web page link; otherwise the market scheme handled by the
            // store app is used.
            if (http)
                field = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            else
                field = "market://details?id=" + context.getPackageName();
        }
        return field;
    }

    public static int StartDelay()
    {
        return getInt("std");
    }

    public static boolean AdNpaOnly() {return getBoolean("npa");}
    public static String AdRating() {String cfg =  getString("rat"); return cfg.isEmpty() ? "T" : cfg;}

    /**
     * A stored 0 or negative gap falls back to 20; a stored 35 is returned as is.
     */
    public static int AdEndGap() {int cfg = getInt("gap"); return cfg<=0 ? 20 : cfg;}
    public static boolean AdEndNoSkip() {return getBoolean("end");}
    public static boolean AdEndImmersive() {return getBoolean("imm");}

    public static void Init(Context context)
    {

    }

    public static void CheckUpdate(final Context act) {
    }


}
