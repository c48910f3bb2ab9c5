/*
 * Abstract screen base whose lifecycle methods call the subclass's hooks in a fixed order.
 * onCreate applies the detail style, lets AppCompat start, asks the subclass for its content view,
 * and then sets up the toolbar and the Up arrow from the subclass's answers. onPostCreate runs
 * after the subclass's onCreate, passes the toolbar colours to onToolbarSwatchReady, and posts
 * onDelayedAdLoad for a later turn of the main thread.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the app's screens. It sets the screen's content view and toolbar, applies the theme
 * overrides of detail screens, shows the Up arrow on screens below the top level, and tells the
 * screen its toolbar colours once they are known.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's theme is of a given family, by the theme's resource name.
     */
    public static class ThemeChecker {
        /**
         * Returns false when no theme resource applies to the activity (id 0) or the activity
         * cannot be found. Otherwise the family may match anywhere in the theme's entry name,
         * ignoring case.
         */
        public boolean isTheme(Activity activity, String family) {
            int theme;
            try {
                theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            // Locale.ROOT keeps the lowercasing independent of the device language, which could
            // otherwise change letters such as I.
            return theme != 0 && activity.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.ROOT).contains(family.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme overrides must be in place before any view is inflated.
        if (isDetailActivity()) {
            // Forcing the style lets it replace attributes that the manifest theme already set.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // Without a toolbar view in the layout, whatever action bar the theme supplies stays
            // in place.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Top-level screens have no parent to go up to.
        ActionBar actionBar = getSupportActionBar();
        // getParentClassNamesArray must not return null, because Arrays.asList would throw. A
        // screen whose own class name is listed gets no Up arrow.
        if (actionBar != null && isParentReachable()
                && !Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so the screen's own views exist when it is told the
     * toolbar's background and title colours. -1 stands for a colour that is not known.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts as colorPrimary and is replaced by the toolbar's own background when that is a
        // plain colour; other drawables, such as gradients, leave the theme colour in place.
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int textColor = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (toolbar.getBackground() instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            // Read from the toolbar's context, which may carry its own theme overlay.
            textColor = ThemeUtils.getPrimaryTextColor(toolbar.getContext());
        }
        onToolbarSwatchReady(toolbarColor, textColor);
        // Posting defers the ad load until after onPostCreate has returned, instead of running it
        // during start-up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            // Finishing leaves the back stack to decide which screen shows next.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag asks for the menu items that all screens share; this app has none, so the menu is
     * left as the screen built it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The style applied over the theme of a detail screen.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Called once the screen is up, when its ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
