package com.fensavan.iphoneringtone.iringtonex;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and declares the hooks the
 * screens override.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent screen to navigate up to.
     */
    public static class ParentHelper {
        public boolean isReachable(Activity activity, String theme) {
            // Only AndromoActivity screens declare parent class names; any other activity counts
            // as having no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null array and an empty array both mean there is no parent.
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses set their layout here, before the action bar is configured.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A hidden bar still gets its up-button setting, so it is correct if the bar is shown
            // later.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int vibrantColor, int localVibrantSwatchRes) {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the screen is recreated for a configuration change, as the support library's
     * activity does.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final so subclasses keep state through onRetainCustomNonConfigurationInstance; the
     * platform calls this method.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
