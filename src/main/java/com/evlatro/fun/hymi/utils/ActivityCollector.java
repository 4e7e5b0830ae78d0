/*
 * Static registry of live activities: MainActivity adds each one in onCreate and removes it in
 * onDestroy. This lets removeAllActivity finish every one of them and empty the list at once.
 */
package com.evlatro.fun.hymi.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void removeAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
