package com.ralvelix.app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, newest on top. BaseActivity pushes each one in onCreate and removes
 * it in onDestroy.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void push(Activity activity) {
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The activity on top, or null when none is alive.
     */
    public synchronized Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Finishes every activity and empties the stack; the given one is finished only when asked,
     * as it may already be finishing.
     */
    public synchronized void exit(Activity current, boolean finishCurrent) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity != current || finishCurrent) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
