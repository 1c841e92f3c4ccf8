/*
 * Settings screen loaded from a preferences XML resource whose list entries are filled in and kept
 * in sync by hand. bindPreferences runs on each resume and again after most changes: it reads
 * current values from AppSettings, sets entries, selection and summaries, and attaches listeners
 * that write choices back to AppSettings. Each change listener sets RESULT_FIRST_USER so the
 * calling activity can tell that settings changed, and two of them adjust a dependent setting so
 * the status bar and action bar behaviors stay paired.
 */
package net.galdevan.wiki.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.view.Window;

import java.util.LinkedList;
import java.util.List;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.StatsTracker;

public class PreferencesActivity extends PreferenceActivity {
    private boolean themeChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must come before a content view is set, which PreferenceActivity's
        // onCreate does, so the theme and the action bar feature are applied before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= 15) {
            if (AppSettings.isDarkTheme())
                setTheme(R.style.Theme_MiniWikiDark_NoOverlay);
            else
                setTheme(R.style.Theme_MiniWikiLight_WithActionBar);
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }

        super.onCreate(savedInstanceState);

        // getActionBar can return null under some themes, so home-as-up is enabled only when a bar
        // exists.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && this.getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActionBar().setHomeButtonEnabled(true);
        }

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The up arrow only finishes this screen, returning to whatever started it with the result
        // set so far.
        if (item.getItemId()==android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on each resume refreshes entries, selection and summaries from AppSettings.
        bindPreferences();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PreferencesActivity.class);
    }

    /**
     * Runs many times, so each listener and entry list is replaced, not added; a preference
     * removed on an earlier run is looked up as null later, and the null checks keep a second
     * removal from failing.
     */
    protected void bindPreferences() {
        // Font size
        Preference fontsize = findPreference("fontsize");
        // Opens the font dialog; returning true marks the click as handled.
        fontsize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new TextSizeDialog(PreferencesActivity.this).show();
                return true;
            }
        });

        // Theme
        final ListPreference themePref = (ListPreference)findPreference("theme");
        // The preference does not store the value itself: the listener saves it through
        // AppSettings and returns false so the list does not record it, leaving bindPreferences to
        // show the stored value.
        themePref.setPersistent(false);
        themePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String themeStr = (String) newValue;

                // newValue is one of the entry values set below, so parsing yields 1, 2, 3 or 100.
                AppSettings.setThemeSetting(Integer.parseInt(themeStr));

                setResult(RESULT_FIRST_USER);
                themeChanged = true;
                bindPreferences();
                StatsTracker.trackSetting("theme",themeStr);
                return false;
            }
        });
        String entries[];
        String values[];
        // API 28 and later also offer an automatic theme stored as 100.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            entries = new String[]{getString(R.string.preferences_theme_light), getString(R.string.preferences_theme_dark),
                    getString(R.string.preferences_theme_black), "Automatic"};
            values = new String[]{"1", "2", "3", "100"};
        } else {
            entries = new String[]{getString(R.string.preferences_theme_light), getString(R.string.preferences_theme_dark),
                    getString(R.string.preferences_theme_black)};
            values = new String[]{"1", "2", "3"};
        }
        themePref.setEntries(entries);
        themePref.setEntryValues(values);
        // Selects the entry whose value matches the stored setting; if none matches, the list
        // keeps its previous selection and summary.
        for (int i=0; i<values.length; i++) {
            if (values[i].equals(""+AppSettings.getThemeSetting())) {
                themePref.setValueIndex(i);
                themePref.setSummary(entries[i]);
            }
        }



        // Enable translucent navigation bar
        Preference translucentNavBarPref = findPreference("translucentNavBar");
        // Shown only on API 19+ with device support; elsewhere it is removed from the "screen"
        // category.
        if (android.os.Build.VERSION.SDK_INT >= 19 && AppSettings.isTranslucentNavBarSupported()) {
            ((CheckBoxPreference) translucentNavBarPref).setChecked( AppSettings.isTranslucentNavBar() );

            translucentNavBarPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean checked = (Boolean) newValue;
                    // Returning true here lets the checkbox update its own checked state, unlike
                    // the list listeners.
                    AppSettings.setTranslucentNavBar(checked);
                    setResult(RESULT_FIRST_USER);
                    StatsTracker.trackSetting("translucentNavBar",checked+"");
                    return true;
                }
            });
        } else if (translucentNavBarPref != null)
            ((PreferenceCategory) findPreference("screen")).removePreference(translucentNavBarPref);


        // Status bar behavior
        Preference statusBarPref = findPreference("statusBarBehavior");

        // When AppSettings marks status bar behavior as hidden, the preference is removed;
        // otherwise show and hide are always offered.
        if (AppSettings.isStatusBarBehaviorHidden()) {
            // Hide status bar preference when it does not apply
            if (statusBarPref != null)
                ((PreferenceCategory) findPreference("screen")).removePreference(statusBarPref);
        } else {
            statusBarPref.setPersistent(false);

            List<String> entriesList = new LinkedList<>();
            List<String> valuesList = new LinkedList<>();
            entriesList.add(getString(R.string.preferences_bar_show));
            valuesList.add("0");
            entriesList.add(getString(R.string.preferences_bar_hide));
            valuesList.add("1");

            // Values are matched by string, not position, so scroll ("3") can come before
            // translucent ("2"); each optional entry appears only when AppSettings reports support
            // for it.
            if (AppSettings.isStatusBarScrollSupported()) {
                entriesList.add(getString(R.string.preferences_bar_scroll));
                valuesList.add("3");
            }

            if (AppSettings.isTranslucentStatusSupported()) {
                entriesList.add(getString(R.string.preferences_bar_translucent));
                valuesList.add("2");
            }

            ListPreference statusBar = (ListPreference) statusBarPref;
            statusBar.setEntries( entriesList.toArray(new String[0]) );
            statusBar.setEntryValues( valuesList.toArray(new String[0]) );

            for (int i=0; i<valuesList.size(); i++) {
                if (valuesList.get(i).equals("" + AppSettings.getStatusBarBehavior())) {
                    statusBar.setValueIndex(i);
                    statusBarPref.setSummary( entriesList.get(i) );
                }
            }

            statusBarPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String valStr = (String) newValue;
                    final int val = Integer.parseInt(valStr);
                    AppSettings.setStatusBarBehavior(val);
                    // Status bar modes 2 and 3 are paired with action bar behavior 1: choosing
                    // either one sets it when an action bar exists, and the action bar listener
                    // undoes the pairing from its side.
                    if ((val==2 || val==3) && AppSettings.hasActionBar())
                        AppSettings.setActionBarBehavior(1);
                    setResult(RESULT_FIRST_USER);
                    bindPreferences();
                    StatsTracker.trackSetting("statusBarBehavior",""+val);
                    return false;
                }
            });
        }


        // Action bar behavior
        Preference actionBarPref = findPreference("actionBarBehavior");

        // Action bar behavior is offered only when the app has an action bar.
        if (!AppSettings.hasActionBar()) {
            if (actionBarPref != null)
                ((PreferenceCategory) findPreference("screen")).removePreference(actionBarPref);
        } else {
            actionBarPref.setPersistent(false);

            List<String> entriesList = new LinkedList<>();
            List<String> valuesList = new LinkedList<>();
            entriesList.add(getString(R.string.preferences_bar_show));
            valuesList.add("0");
            entriesList.add(getString(R.string.preferences_bar_scroll));
            valuesList.add("1");

            ListPreference actionBar = (ListPreference) actionBarPref;
            actionBar.setEntries( entriesList.toArray(new String[0]) );
            actionBar.setEntryValues( valuesList.toArray(new String[0]) );

            for (int i=0; i<valuesList.size(); i++) {
                if (valuesList.get(i).equals("" + AppSettings.getActionBarBehavior())) {
                    actionBar.setValueIndex(i);
                    actionBarPref.setSummary( entriesList.get(i) );
                }
            }

            actionBarPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String valStr = (String) newValue;
                    final int val = Integer.parseInt(valStr);
                    AppSettings.setActionBarBehavior(val);
                    // Mirrors the status bar rule: switching the action bar to 0 while the status
                    // bar is in mode 2 or 3 moves the status bar to its fallback behavior.
                    if (val==0 && (AppSettings.getStatusBarBehavior()==2 || AppSettings.getStatusBarBehavior()==3))
                        AppSettings.setStatusBarBehavior( AppSettings.getFallbackStatusBarBehavior() );
                    setResult(RESULT_FIRST_USER);
                    bindPreferences();
                    StatsTracker.trackSetting("actionBarBehavior",""+val);
                    return false;
                }
            });
        }


        // Link color
        ListPreference linkColor = (ListPreference) findPreference("linkColor");
        // Uses the same non-persisting pattern as the theme: the listener returns false and
        // rebinding shows the stored value.
        linkColor.setPersistent(false);

        List<String> entriesList = new LinkedList<>();
        List<String> valuesList = new LinkedList<>();
        entriesList.add(getString(R.string.color_brown));
        valuesList.add("brown");
        entriesList.add(getString(R.string.color_blue));
        valuesList.add("blue");
        entriesList.add(getString(R.string.preferences_linkcolor_none));
        valuesList.add("none");

        linkColor.setEntries( entriesList.toArray(new String[0]) );
        linkColor.setEntryValues( valuesList.toArray(new String[0]) );

        for (int i=0; i<valuesList.size(); i++) {
            // The stored color scheme string is compared with each value, and a scheme other than
            // brown, blue or none leaves the selection unchanged.
            if (valuesList.get(i).equals(AppSettings.getColorScheme())) {
                linkColor.setValueIndex(i);
                linkColor.setSummary( entriesList.get(i) );
            }
        }

        linkColor.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String valStr = (String) newValue;
                AppSettings.setLinkColor(valStr);
                setResult(RESULT_FIRST_USER);
                bindPreferences();
                StatsTracker.trackSetting("linkColor",valStr);
                return false;
            }
        });


        // App version
        Preference versionPref = findPreference("appVersion");
        try {
            // A missing package entry only leaves the version summary unset.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionPref.setSummary(versionName);
        } catch (PackageManager.NameNotFoundException ne) { }


        // About title
        Preference aboutPref = findPreference("about");
        if (aboutPref != null) {
            String s = getString(R.string.preferences_category_about);
            // An empty category title falls back to a formatted about string with $1 replaced by a
            // fixed name.
            if (s.equals(""))
                s = getString(R.string.browsermenu_about2).replace("$1","EveryWiki");
            ((PreferenceCategory) aboutPref).setTitle(s);
        }
    }

}
