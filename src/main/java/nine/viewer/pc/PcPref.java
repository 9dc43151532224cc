/*
 * Binds the settings screen's preference widgets to the default SharedPreferences. The constructor
 * looks up the widgets, hooks the pro-gated checkboxes and fills the summaries once. Between
 * resume and pause, each stored change rewrites the matching summary. The static SetVNCSettings
 * copies stored values into the public static fields that other code reads, and forces the
 * pro-only options off or to their defaults when hasPro is false. SaveLastSession and
 * LoadLastSession store and restore one connection's Bundle under separate "last…" keys.
 */
package nine.viewer.pc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

import nine.material.Utils;
import nine.viewer.manager.ClipboardService;

public class PcPref
  implements SharedPreferences.OnSharedPreferenceChangeListener,
  Preference.OnPreferenceChangeListener
{
  private Context mContext;
  private SharedPreferences sharedPref;

  /**
   * The constructor never refreshes this key. setSummary handles it only when it changes while the
   * listener is registered, so until then BgCopy keeps whatever SetVNCSettings last read.
   */
  private static final String KEY_BG_COPY = "bg_copy";
  private ListPreference prefDefOS;
  private EditTextPreference prefDefPass;
  public static final String KEY_CONNECT = "auto_connect", KEY_DISCONNECT = "auto_disconnect", KEY_DEF_OS = "default_os", KEY_DEF_PASS = "default_password", KEY_SCAN_MANUAL = "scan_manual", KEY_SCAN_FROM = "scan_from", KEY_SCAN_TO = "scan_to", KEY_SCAN_PORT = "scan_port", KEY_SCAN_TIME = "scan_timeout";
  /**
   * Static snapshot of the settings, filled by SetVNCSettings. BgCopy is also rewritten by
   * setSummary when its key changes.
   */
  public static boolean AutoConnect = false, AutoDisconnect = false, BgCopy = false;
  static boolean ScanManual = false;
  public static String DefaultPassword;
  public static int DefaultOS = 0;
  /**
   * These hold Java defaults (0 and null) until SetVNCSettings runs.
   */
  static int ScanPort, ScanTimeout;
  static String ScanFrom, ScanTo;
  private EditTextPreference prefScanFrom, prefScanTo, prefScanPort, prefScanTime;

  /**
   * Every key must have a preference in manager. A missing one yields null, and the listener or
   * summary calls below then throw. Only the three pro-gated checkboxes get the change listener.
   */
  public PcPref(Context ctx, PreferenceManager manager)
  {
    mContext = ctx;
    sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
    CheckBoxPreference
            prefConnect = (CheckBoxPreference) manager.findPreference(KEY_CONNECT),
            prefDisconnect = (CheckBoxPreference) manager.findPreference(KEY_DISCONNECT);
    prefDefOS = (ListPreference) manager.findPreference(KEY_DEF_OS);
    prefDefPass = (EditTextPreference) manager.findPreference(KEY_DEF_PASS);
    CheckBoxPreference
            prefScanManual = (CheckBoxPreference) manager.findPreference(KEY_SCAN_MANUAL);
    prefScanFrom = (EditTextPreference) manager.findPreference(KEY_SCAN_FROM);
    prefScanTo = (EditTextPreference) manager.findPreference(KEY_SCAN_TO);
    prefScanPort = (EditTextPreference) manager.findPreference(KEY_SCAN_PORT);
    prefScanTime = (EditTextPreference) manager.findPreference(KEY_SCAN_TIME);
    prefConnect.setOnPreferenceChangeListener(this);
    prefDisconnect.setOnPreferenceChangeListener(this);
    prefScanManual.setOnPreferenceChangeListener(this);
    // Summaries are filled here because the shared-preference listener is only registered in
    // resume.
    setSummary(sharedPref, KEY_DEF_OS);
    setSummary(sharedPref, KEY_DEF_PASS);
    setSummary(sharedPref, KEY_SCAN_FROM);
    setSummary(sharedPref, KEY_SCAN_TO);
    setSummary(sharedPref, KEY_SCAN_PORT);
    setSummary(sharedPref, KEY_SCAN_TIME);
    // This must run after the four scan keys. When manual scan is off, it overwrites their
    // summaries with the automatic values.
    setSummary(sharedPref, KEY_SCAN_MANUAL);
  }

  /**
   * Call resume and pause from the host's matching lifecycle calls. Summaries follow edits only
   * while the listener is registered.
   */
  public void resume()
  {
    sharedPref.registerOnSharedPreferenceChangeListener(this);
  }

  public void pause()
  {
    sharedPref.unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * Keys with no case in setSummary fall through the switch and change nothing, for example
   * auto_connect.
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key)
  {
    setSummary(sharedPref, key);
  }

  private void setSummary(SharedPreferences sharedPreferences, String key) {
    switch (key) {
      case KEY_BG_COPY:
        // ClipboardService.Start reads BgCopy, so it must hold the new value first.
        BgCopy = sharedPreferences.getBoolean(key, false);
        if (BgCopy)
          ClipboardService.Start(mContext);
        else
          ClipboardService.Stop(mContext);
        break;
      case KEY_DEF_OS:
        // The label comes from the widget's current entry, not from sharedPreferences, so it shows
        // the text matching the stored value.
        prefDefOS.setSummary(prefDefOS.getEntry());
        break;
      case KEY_DEF_PASS:
        String value = sharedPreferences.getString(key, "");
        // The summary only tells whether a password is stored and never shows the password itself.
        String s = value.isEmpty() ? "Ask for password" : "Never ask for password";
        prefDefPass.setSummary(s);
        break;
      case KEY_SCAN_MANUAL:
        // When manual, the four scan summaries are recomputed from stored values. Otherwise they
        // show fixed values equal to SetVNCSettings' automatic defaults.
        boolean manual = sharedPreferences.getBoolean(key, false);
        if (manual) {
          setSummary(sharedPref, KEY_SCAN_FROM);
          setSummary(sharedPref, KEY_SCAN_TO);
          setSummary(sharedPref, KEY_SCAN_PORT);
          setSummary(sharedPref, KEY_SCAN_TIME);
        } else {
          prefScanFrom.setSummary("Auto");
          prefScanTo.setSummary("Auto");
          prefScanPort.setSummary("5900");
          prefScanTime.setSummary("10 ms");
        }
        break;
      case KEY_SCAN_FROM:
        // getString returns the default only when the key is absent, so the empty-string check
        // below covers a key that is stored but blank.
        value = sharedPreferences.getString(key, "192.168.1.1");
        if (value.isEmpty())
          value = "192.168.1.1";
        prefScanFrom.setSummary(value);
        break;
      case KEY_SCAN_TO:
        value = sharedPreferences.getString(key, "192.168.1.255");
        if (value.isEmpty())
          value = "192.168.1.255";
        prefScanTo.setSummary(value);
        break;
      case KEY_SCAN_PORT:
        // A stored "" shows 5900 and a stored "5901" shows 5901. The text is not checked to be
        // numeric here.
        value = sharedPreferences.getString(key, "");
        if (value.isEmpty())
          value = "5900";
        prefScanPort.setSummary(value);
        break;
      case KEY_SCAN_TIME:
        value = sharedPreferences.getString(key, "");
        // An empty or non-numeric stored string shows as 10. Zero shows as "Infinite":
        // "0" gives "Infinite", and "250" gives "250 ms".
        int time = Utils.ParseInt(value, 10);
        value = (time == 0) ? "Infinite" : time + " ms";
        prefScanTime.setSummary(value);
        break;
    }
  }

  /**
   * Returning false vetoes the change. For the three pro-gated checkboxes, the change is kept only
   * when ShowUpgradeDialog returns false. Every other key is accepted.
   */
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    String key = preference.getKey();
    switch (key) {
      case KEY_CONNECT:
      case KEY_DISCONNECT:
      case KEY_SCAN_MANUAL:
        return (!Utils.Action.ShowUpgradeDialog(mContext));
    }
    return true;
  }

  public static void SetVNCSettings(Context ctx, boolean hasPro) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    AutoConnect = (hasPro && sharedPreferences.getBoolean(KEY_CONNECT, false));
    AutoDisconnect = (hasPro && sharedPreferences.getBoolean(KEY_DISCONNECT, false));
    BgCopy = sharedPreferences.getBoolean(KEY_BG_COPY, false);
    DefaultOS = Utils.Pref.StringToIntValue(sharedPreferences, KEY_DEF_OS, 0);
    DefaultPassword = sharedPreferences.getString(KEY_DEF_PASS, "");
    ScanManual = (hasPro && sharedPreferences.getBoolean(KEY_SCAN_MANUAL, false));
    if (ScanManual) {
      ScanFrom = sharedPreferences.getString(KEY_SCAN_FROM, "192.168.1.1");
      if (ScanFrom == null || ScanFrom.isEmpty())
        ScanFrom = "192.168.1.1";
      ScanTo = sharedPreferences.getString(KEY_SCAN_TO, "192.168.1.255");
      if (ScanTo == null || ScanTo.isEmpty())
        ScanTo = "192.168.1.255";
      ScanPort = Utils.Pref.StringToIntValue(sharedPreferences, KEY_SCAN_PORT, 5900);
      ScanTimeout = Utils.Pref.StringToIntValue(sharedPreferences, KEY_SCAN_TIME, 10);
    } else {
      ScanFrom = "192.168.1.1";
      ScanTo = "192.168.1.255";
      ScanPort = 5900;
      ScanTimeout = 10;
    }
  }

  /**
   * A null bundle writes nothing. Values go under "last…" keys, apart from the profile database,
   * and apply commits them asynchronously.
   */
  public static void SaveLastSession(Context ctx, Bundle arg) {
    if (arg == null)
      return;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.putInt("lastos", arg.getInt("os"));
    edit.putString("lastip", arg.getString("ip"));
    edit.putString("lastpass", arg.getString("pass"));
    edit.putString("lastlabel", arg.getString("label"));
    edit.putString("lastport", arg.getString("port"));
    edit.putString("lastusername", arg.getString("username"));
    edit.apply();
  }

  /**
   * Returns null when no address was saved, so callers must check for it. Missing fields get
   * defaults, with the port defaulting to "5900". Unlike Profile.toBundle, the result has no "id"
   * entry.
   */
  public static Bundle LoadLastSession(Context ctx) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    int os = sharedPreferences.getInt("lastos", 0);
    String ip = sharedPreferences.getString("lastip", "");
    String pass = sharedPreferences.getString("lastpass", "");
    String label = sharedPreferences.getString("lastlabel", "");
    String port = sharedPreferences.getString("lastport", "5900");
    String username = sharedPreferences.getString("lastusername", "");
    if (ip.isEmpty())
      return null;
    Bundle arg = new Bundle();
    arg.putInt("os", os);
    arg.putString("ip", ip);
    arg.putString("pass", pass);
    arg.putString("label", label);
    arg.putString("port", port);
    arg.putString("username", username);
    return arg;
  }
}
