package com.sylarel.evillaughsounds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the subclass's layout, makes the layout's toolbar the
 * action bar, hands the toolbar colours to the subclass, and offers Up when a parent activity is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether Up is offered, from the parent's class list (getParentClassNamesArray).
     * Entries are class names relative to the package. The first entry is the activity the list
     * belongs under; an activity listed after it goes Up to it. Example: entries "Home" and
     * "Audio246190" give Audio246190 the parent Home; a list naming only this activity gives none.
     */
    public static class ParentChecker {

        /**
         * The style names the app's navigation style ("material" here). It does not change the
         * rule: only the class list decides.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClassName(activity) != null;
        }

        /**
         * The full class name Up goes to, or null when the list names no activity before this
         * one.
         */
        static String getParentClassName(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            String self = activity.getClass().getName();
            if (names != null) {
                for (int i = 1; i < names.length; i++) {
                    if (self.equals(prefix + names[i])) {
                        return prefix + names[0];
                    }
                }
            }
            return null;
        }
    }

    /** Sets the subclass's layout; onCreate calls it before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True when the layout holds a toolbar (id toolbar) that becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the subclass colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called once the toolbar's colours are known. -1 stands for a colour that is not there: this
     * base has no image to take a swatch from, so both are -1 and the subclass derives its colours
     * from the theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int fallbackColor);

    /** True when Up has an activity to go to; see ParentChecker. */
    protected abstract boolean isParentReachable();

    /** Class names, relative to the package, of the activities under this activity's parent. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The colours are handed over only after the subclass's onCreate, so the views they colour
     * exist by then.
     */
    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /** Titles the action bar; without one the activity title is set. */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu after it filled the menu with inflater. The flag
     * asks for the base's own items; this app has none, so the result is what
     * onCreateOptionsMenu(Menu) returns: true, the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent activity, brought back to the top instead of started anew. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.getParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
