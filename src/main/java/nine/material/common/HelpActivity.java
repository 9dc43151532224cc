/*
 * Shows a three-tab help screen whose pager holds twelve pages: a list of help actions at page 0,
 * five setup images at pages 1 to 5 and six control images at pages 6 to 11. A tab listener and a
 * page listener keep the tabs and the pager in step. Picking a tab jumps to the first page of its
 * group. Turning a page selects that group's tab and labels it with the page's place in the group.
 * The static helpers open the app page, share its link and compose a feedback email; the help list
 * and the launch screen both call them.
 */
package nine.material.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import nine.controller.BuildConfig;
import nine.controller.R;
import nine.material.Device;
import nine.material.Utils;
import nine.material.settings.RemoteCfg;
import nine.material.vending.StoreActivity;

public class HelpActivity extends AppCompatActivity {

    private TabLayout tabs;
    private ViewPager viewPager;
    /**
     * Tab labels by tab index. setTitle is the only place tab text is set, and while their group
     * is showing the Setup and Control labels are replaced there with a page count.
     */
    private final String TabTitles[] = new String[]{"Help", "Setup", "Control"};

    /**
     * Maps a tab to the first page of its group: tab 0 to page 0, tab 1 to page 1, and any other
     * tab to page 6, the first control image.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (viewPager.getAdapter() == null) return;
            int index = 6;
            if (tab.getPosition() == 0) index = 0;
            else if (tab.getPosition() == 1) index = 1;
            // The bound check skips the jump when the adapter has fewer pages than the target;
            // with the twelve pages of HelpPageAdapter, every target fits.
            if (index < viewPager.getAdapter().getCount())
                viewPager.setCurrentItem(index, true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Maps a page back to its tab group and relabels the tabs: page 0 is Help, pages 1 to 5 are
     * Setup, and page 6 and up are Control. For page 7, anchor stays 2 and the Control tab reads
     * Control 2/6.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            int anchor = 2;
            if (position == 0) anchor = 0;
            else if (position > 0 && position < 6) anchor = 1;
            // detach the tab listener so selecting a tab here doesn't move the pager again
            tabs.removeOnTabSelectedListener(tabListener);
            setTitle(anchor, position);
            tabs.addOnTabSelectedListener(tabListener);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the context returned by Device.SetLocale to the framework in place of the given
        // one, so this activity's resource lookups go through it.
        super.attachBaseContext(Device.SetLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        Utils.Resource.SetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true); // show icon on the actionbar
            actionBar.setDisplayHomeAsUpEnabled(true); // show back arrow as home button
        }
        // The divider is hidden when Device.IsAbove reports the Lollipop level and shown
        // otherwise.
        findViewById(R.id.divider).setVisibility(
                Device.IsAbove(Build.VERSION_CODES.LOLLIPOP) ? View.GONE : View.VISIBLE);

        HelpPageAdapter pageAdapter = new HelpPageAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewPager);
        // Keeps up to two pages on each side of the current one alive, so neighbouring images are
        // not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(pageListener);

        tabs = findViewById(R.id.tabLayout);
        tabs.removeAllTabs();
        // Adds three blank tabs, one per TabTitles entry; their text is set by setTitle when a
        // page is selected.
        for (int i = 0; i < TabTitles.length; i++) {
            TabLayout.Tab tab = tabs.newTab();
            tabs.addTab(tab);
        }
        // The tab listener is added only after the tabs exist, so the automatic selection of the
        // first added tab does not move the pager.
        tabs.addOnTabSelectedListener(tabListener);
        // The firsttime extra opens the Setup group (page 1, tab 1); without it, the screen opens
        // on the Control group (page 6, tab 2). Selecting the tab runs tabListener, which sends
        // the pager to that same page again.
        boolean firstTime = getIntent().getBooleanExtra("firsttime", false);
        viewPager.setCurrentItem(firstTime ? 1 : 6);
        TabLayout.Tab selectedTab = tabs.getTabAt(firstTime ? 1 : 2);
        if (selectedTab != null) {
            selectedTab.select();
        }
    }

    /**
     * Relabels all three tabs from TabTitles, gives a count only to the anchor tab of the Setup or
     * Control group, and selects the anchor tab. Position 3 with pageIndex 1 gives Setup 3/5;
     * position 11 with pageIndex 2 gives Control 6/6. pageListener detaches tabListener around
     * this call so that tab.select does not move the pager.
     */
    private void setTitle(int pageIndex, int position) {
        for (int i = 0; i < TabTitles.length; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // getTabAt returns null for an index past the tab count, so such a slot is skipped.
            if (tab == null) {
                continue;
            }
            String title = TabTitles[i];
            if (pageIndex == 1 && i == 1) {
                title = "Setup " + position + "/5";
            } else if (pageIndex == 2 && i == 2) {
                title = "Control " + (position - 5) + "/6";
            }
            tab.setText(title);
            if (pageIndex == i) {
                tab.select();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the link RemoteCfg.AppURL gives for false; ShareApp asks for the same link with true.
     */
    public static void OpenAppPage(Activity activity, SharedPreferences prefs) {
        Utils.Action.OpenLink(activity, RemoteCfg.AppURL(activity, false));
    }

    public static void ShareApp(Activity activity, SharedPreferences prefs) {
        // Does nothing when Device.FirebaseTestLab reports a test lab run, as EmailDev and the
        // More entry also do.
        if (Device.FirebaseTestLab(activity)) return;
        String strSub = activity.getString(R.string.download) + " " + activity.getString(R.string.app_name);
        String strURL = RemoteCfg.AppURL(activity, true);
        // A plain-text ACTION_SEND carrying the subject line and the link, handed to
        // Utils.Action.StartActivity.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, strSub);
        send.putExtra(Intent.EXTRA_TEXT, strURL);
        send.setType("text/plain");
        Utils.Action.StartActivity(activity, send);
    }

    /**
     * Composes a feedback email whose body starts with device and app facts: brand and model, then
     * a: and the Android release, v: and the app version, and p: or d: with the usage day count,
     * for example ", a:9, v:2.1, p:40". Blank lines follow for the user's own text.
     */
    public static void EmailDev(Context context) {
        if (Device.FirebaseTestLab(context)) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int days = Utils.Action.GetUsageDayCount(prefs);
        // p marks a premium user and d any other; the usage day count is appended right after the
        // letter.
        String user = StoreActivity.PremiumUserLvl(prefs) ? ", p:" : ", d:";
        user += days;

        String appVersion = "";
        // If the package lookup fails, the version part is left out of the body and the email is
        // still sent.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = ", v:" + info.versionName;
        } catch (Exception e) {
        }

        String strSub = context.getString(R.string.app_name)
                + " " + context.getString(R.string.feedback);

        String strBody = Build.BRAND + " " + Build.MODEL;
        strBody += ", a:" + Build.VERSION.RELEASE
                + appVersion + user
                + " \n" + "\n" + "\n";
        // Subject and body are percent-encoded with Uri.encode so that spaces, commas and line
        // breaks survive inside the mailto query.
        String strURI = "mailto:developer@mail.example"
                + "?subject=" + Uri.encode(strSub)
                + "&body=" + Uri.encode(strBody);
        // ACTION_SENDTO with mailto data limits the choice to apps that handle email.
        Intent send = new Intent(Intent.ACTION_SENDTO);
        send.setData(Uri.parse(strURI));
        Utils.Action.StartActivity(context, send);
    }

    /**
     * Help list loaded from pref_help; each entry runs one action when tapped.
     */
    public static class HelpFragment extends PreferenceFragmentCompat {
        public HelpFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_help);

            // pref_help must define "help_update", or findPreference returns null here. The entry
            // is retitled only when RemoteCfg reports a version above this build's.
            if (RemoteCfg.LatestVersion() > BuildConfig.VERSION_CODE) {
                Preference update = findPreference("help_update");
                update.setTitle(R.string.update_available);
                update.setIcon(R.drawable.ic_new_tag);
            }
        }

        /**
         * Premium users see the store entry titled as a donation; pref_help must define help_store
         * for findPreference to find it.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (StoreActivity.PremiumUserLvl(getActivity())) {
                Preference store = findPreference("help_store");
                store.setTitle(R.string.donate);
            }
        }

        /**
         * Translates the tapped key into an action index, then runs that action; keys not in the
         * list map to -1 and run nothing. The default handling runs afterwards and its result is
         * returned.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            int index;
            switch (preference.getKey()) {
                case "help_privacy":
                    index = 0;
                    break;
                case "help_update":
                    index = 1;
                    break;
                case "help_feedback":
                    index = 2;
                    break;
                case "help_share":
                    index = 3;
                    break;
                case "help_more":
                    index = 4;
                    break;
                case "help_store":
                    index = 5;
                    break;
                default:
                    index = -1;
                    break;
            }
            switch (index) {
                case 0:
                    ConsentActivity.PrivacyPolicy(getActivity(), prefs);
                    break;
                case 1:
                    OpenAppPage(getActivity(), prefs);
                    break;
                case 2:
                    EmailDev(getActivity());
                    break;
                case 3:
                    ShareApp(getActivity(), prefs);
                    break;
                case 4:
                    // The More screen is not opened under Firebase Test Lab.
                    if (!Device.FirebaseTestLab(getActivity()))
                        startActivity(new Intent(getActivity(), MoreActivity.class));
                    break;
                case 5:
                    startActivity(new Intent(getActivity(), StoreActivity.class));
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Shows one guide image that fills the page and is scaled to fit without cropping.
     */
    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setContentDescription(getString(R.string.guide));

            // The drawable comes from the img argument; missing arguments or a value of 0 leave
            // the view empty.
            if (getArguments() != null) {
                int resImg = getArguments().getInt("img", 0);
                if (resImg != 0) {
                    imageView.setImageResource(resImg);
                }
            }
            // We return the ImageView
            return imageView;
        }
    }

    /**
     * Serves twelve pages: HelpFragment at position 0, and one ImageFragment per drawable in
     * resImgs at positions 1 to 11. Position p shows resImgs[p - 1], so position 6 shows c1.
     * Fragments are cached in help and imgs.
     */
    private class HelpPageAdapter extends FragmentPagerAdapter {
        private HelpFragment help;
        private int resImgs[] = new int[]{
                R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5,
                R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4, R.drawable.c5, R.drawable.c6
        };
        /**
         * One slot per image, filled on demand by getItem or instantiateItem.
         */
        private ImageFragment imgs[] = new ImageFragment[resImgs.length];

        private HelpPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The fragment from super.instantiateItem, whether new or kept by the FragmentManager, is
         * stored in the cache and given its img argument again, so the cache matches the fragment
         * in use.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                help = (HelpFragment) super.instantiateItem(container, position);
                return help;
            }

            int index = position - 1;
            imgs[index] = (ImageFragment) super.instantiateItem(container, position);

            Bundle args = new Bundle();
            args.putInt("img", resImgs[index]);
            imgs[index].setArguments(args);
            // The image fragment
            return imgs[index];
        }

        /**
         * FragmentPagerAdapter calls this when it needs a new fragment for a position; a cached
         * fragment is reused when present.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (help == null) help = new HelpFragment();
                return help;
            }
            int index = position - 1;
            if (imgs[index] == null) imgs[index] = new ImageFragment();

            Bundle args = new Bundle();
            args.putInt("img", resImgs[index]);
            imgs[index].setArguments(args);
            // The image fragment
            return imgs[index];
        }

        @Override
        public int getCount() {
            // One help page plus the eleven images.
            return resImgs.length + 1;
        }
    }
}
