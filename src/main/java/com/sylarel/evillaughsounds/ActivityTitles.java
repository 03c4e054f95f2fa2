package com.sylarel.evillaughsounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's activities, by their index in activity_000_classes. */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index, whose class name in the array is relative to
     * the package. An index outside the array (-1 when the caller found no match) or a class the
     * manifest does not declare gives the app's label.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classNames[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label below
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
