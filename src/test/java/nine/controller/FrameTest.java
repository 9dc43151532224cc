/*
 * Exercises the screens around the viewer: the store, the consent screen, the more-apps wall,
 * help, and the launch screen's automatic forward. Each activity is built directly with
 * Robolectric, because intents the app fires are only recorded and never launched. A click's
 * effect is checked by reading the next started intent off the activity's shadow through
 * nextStarted. Dialogs are taken as the latest ShadowDialog and driven through MainScreen.button
 * or choose. Consent choices are read back from the default shared preferences through
 * ConsentActivity.NPA.
 */
package nine.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nine.controller.activity.MainActivity;
import nine.controller.activity.StartActivity;
import nine.material.common.ConsentActivity;
import nine.material.common.HelpActivity;
import nine.material.common.MoreActivity;
import nine.material.vending.StoreActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app frame: store, consent, help, more apps, and launching again. */
public class FrameTest extends AppTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the title view of an AppCompat alert dialog, which is how these tests tell one dialog
     * from another.
     */
    private static String title(Dialog d) {
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Gives the target class name when the intent names a component, otherwise the action, a space
     * and the data, e.g. a web link reads as the view action followed by a URL starting with http.
     * getNextStartedActivity removes the intent it returns, so each call sees the next one.
     */
    private static String nextStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData();
    }

    @Test
    public void storeOffersPremiumAndAPurchaseEndsUnpaid() {
        StartActivity launch = Robolectric.buildActivity(StartActivity.class).setup().get();
        launch.findViewById(R.id.btnStore).performClick();
        assertEquals(StoreActivity.class.getName(), nextStarted(launch));

        // Built separately because the store intent above was only recorded.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals("Premium", ((TextView) store.findViewById(R.id.txtItem)).getText().toString());
        store.findViewById(R.id.btnPrice).performClick();
        // Runs the main-thread work the purchase click queued, so the outcome is settled before
        // the checks: the user is still not premium and the store stays open.
        MainScreen.idle();
        assertFalse(StoreActivity.PremiumUserLvl(store));
        assertFalse(store.isFinishing());
        // Each of the three links must start a view intent whose data begins with http.
        for (int id : new int[]{R.id.txtRestore, R.id.txtProblem, R.id.txtPayment}) {
            store.findViewById(id).performClick();
            assertTrue(nextStarted(store).startsWith(Intent.ACTION_VIEW + " http"));
        }
    }

    @Test
    public void consentChoicesPartnersAndPolicy() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConsentActivity.class).putExtra("pp", true)).setup().get();
        consent.findViewById(R.id.txtPartner).performClick();
        ListView partners = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The partner list has three entries; only positions 1 and 2 are checked by name.
        assertEquals(3, partners.getCount());
        assertEquals("Admob", partners.getAdapter().getItem(1).toString());
        assertEquals("AppBrain", partners.getAdapter().getItem(2).toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Non-personalised: the notice comes first; opened as the policy page it stays open.
        consent.findViewById(R.id.btnNPA).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Notice", title(notice));
        MainScreen.button(notice, DialogInterface.BUTTON_POSITIVE);
        // Confirming the notice stores the non-personalised choice.
        assertTrue(ConsentActivity.NPA(prefs()));
        assertFalse(consent.isFinishing());
        consent.findViewById(R.id.btnPA).performClick();
        // A later personalised choice overwrites the stored one, so NPA reads false again.
        assertFalse(ConsentActivity.NPA(prefs()));

        shadowOf(consent).clickMenuItem(R.id.menuPolicy);
        assertEquals("Privacy policy", title(ShadowDialog.getLatestDialog()));
        // The pay button leads to the store, seen as the next started intent.
        consent.findViewById(R.id.btnPAY).performClick();
        assertEquals(StoreActivity.class.getName(), nextStarted(consent));
    }

    @Test
    public void moreAppsAsksForConsentThenShowsTheWall() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Building the activity shows the consent question at once, so it is already the latest
        // dialog and needs no click.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Show the app wall with ads?", title(ask));
        ListView choices = ((android.support.v7.app.AlertDialog) ask).getListView();
        choices.performItemClick(null, 0, 0); // personalised
        // Lets the choice's queued work run so the preference is written before NPA reads it.
        MainScreen.idle();
        assertFalse(ConsentActivity.NPA(prefs()));

        RecyclerView wall = more.findViewById(R.id.recycleView);
        // Six slots are expected; the last one, at index 5, is checked below as the more-apps
        // button.
        assertEquals(6, wall.getAdapter().getItemCount());
        // The ads are requested from a thread of their own; the failure fills the empty slots.
        waitFor("the ad failure", () -> {
            wall.measure(0, 0);
            // Measures and lays out the list on every poll so view holders exist. The 2000-pixel
            // height lets index 5 get a holder too.
            wall.layout(0, 0, 320, 2000);
            TextView first = wall.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.adCTA);
            return "No ad to show".equals(first.getText().toString());
        });
        Button appBrain = wall.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.adCTA);
        assertEquals("More free apps", appBrain.getText().toString());

        Switch show = more.findViewById(R.id.swShow);
        assertTrue(show.isChecked());
        assertFalse(show.isEnabled()); // only premium users may hide the wall

        shadowOf(more).clickMenuItem(R.id.menuReport);
        Dialog report = ShadowDialog.getLatestDialog();
        // In the report dialog the neutral button is the one that starts the mailto intent.
        MainScreen.button(report, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(nextStarted(more).startsWith(Intent.ACTION_SENDTO + " mailto:"));
    }

    /**
     * Clicks item which in the latest list dialog, passing which as both position and id, then
     * runs the queued main-thread work.
     */
    private static void choose(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        MainScreen.idle();
    }

    @Test
    public void moreAppsConsentCanBeNonPersonalisedOrHideTheWall() {
        MoreActivity npa = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Item 1 is the non-personalised choice, and a notice follows it that must be confirmed
        // before the choice is stored.
        choose(1);
        MainScreen.button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // the notice
        assertTrue(ConsentActivity.NPA(prefs()));
        assertEquals(View.VISIBLE, npa.findViewById(R.id.recycleView).getVisibility());

        // Clears the stored choice so the second activity starts without one and asks again.
        prefs().edit().remove("consent_npa").commit();
        MoreActivity hide = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Item 2 turns the wall off: the switch is unchecked, the empty text shows and the list is
        // gone.
        choose(2);
        assertFalse(((Switch) hide.findViewById(R.id.swShow)).isChecked());
        assertEquals(View.VISIBLE, hide.findViewById(R.id.txtEmpty).getVisibility());
        assertEquals(View.GONE, hide.findViewById(R.id.recycleView).getVisibility());
    }

    @Test
    public void helpShowsTheGuideAndItsEntries() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = help.findViewById(R.id.viewPager);
        assertEquals(12, pager.getAdapter().getCount());
        // The pager opens on index 6, so the test moves to page 0 to reach the list of help
        // entries.
        assertEquals(6, pager.getCurrentItem());
        assertEquals("Control 1/6", ((android.support.design.widget.TabLayout) help.findViewById(R.id.tabLayout)).getTabAt(2).getText().toString());
        pager.setCurrentItem(0);
        // Lets the page change finish so the fragment holding the entries is attached before the
        // fragments are searched.
        MainScreen.idle();
        PreferenceFragmentCompat list = null;
        for (android.support.v4.app.Fragment f : help.getSupportFragmentManager().getFragments())
            if (f instanceof HelpActivity.HelpFragment) list = (PreferenceFragmentCompat) f;
        list.findPreference("help_store").performClick();
        assertEquals(StoreActivity.class.getName(), nextStarted(help));
        list.findPreference("help_more").performClick();
        assertEquals(MoreActivity.class.getName(), nextStarted(help));
        list.findPreference("help_feedback").performClick();
        assertTrue(nextStarted(help).startsWith(Intent.ACTION_SENDTO + " mailto:"));
        list.findPreference("help_share").performClick();
        // Share is checked by its action alone, read straight off the shadow, since a send intent
        // carries no data part to compare.
        assertEquals(Intent.ACTION_SEND, shadowOf(help).getNextStartedActivity().getAction());
        list.findPreference("help_privacy").performClick();
        assertEquals(ConsentActivity.class.getName(), nextStarted(help));
    }

    @Test
    public void afterAFirstUseTheLaunchScreenOpensTheMainScreenByItself() throws Exception {
        // A recorded first use together with a stored consent choice makes the launch screen
        // forward to the main screen without a click.
        prefs().edit().putInt("sessionnum", 1).putBoolean("consent_npa", true).commit();
        StartActivity launch = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("the main screen", () -> {
            // peek leaves the intent in place, so every poll of the condition can see the same
            // one.
            Intent i = shadowOf(launch).peekNextStartedActivity();
            return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }
}
