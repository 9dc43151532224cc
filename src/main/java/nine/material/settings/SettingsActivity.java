/*
 * Shows the preference screens under a toolbar whose up arrow acts as Back, with theme and locale
 * applied before anything is drawn.
 */
package nine.material.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import nine.controller.R;
import nine.material.Device;
import nine.material.Utils;
import nine.viewer.settings.MainPrefFragment;

/**
 * Holds MainPrefFragment, which swaps in ModPrefFragment for an OS. A restart for a new theme
 * comes back with the "restart" extra, which is passed on to the caller as an OK result.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resource is read, makes every string and layout come from the
        // context Device.SetLocale returns.
        super.attachBaseContext(Device.SetLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // layout and toolbar use it.
        Utils.Resource.SetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment itself; replacing it again
        // would discard the restored one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainPrefFragment()).commit();

        // The result is set at once, so it stands whether the user leaves by Back or by the up
        // arrow.
        if (getIntent().getBooleanExtra("restart", false))
            setResult(RESULT_OK, getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
