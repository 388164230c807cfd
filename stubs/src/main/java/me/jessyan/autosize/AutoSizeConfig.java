/*
 * Replacement for the AutoSize screen-adaptation library (not served). getInstance() registers
 * lifecycle callbacks on the running Application; when an Activity (or, with
 * setCustomFragment(true), a support Fragment) that implements CustomAdapt is created, the
 * Activity's display metrics get the density at which the screen's width or height is
 * getSizeInDp() dp. CancelAdapt screens get the system density back.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;

import me.jessyan.autosize.internal.CancelAdapt;
import me.jessyan.autosize.internal.CustomAdapt;

public final class AutoSizeConfig {

    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private Application application;
    private boolean customFragment;

    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                    if (customFragment) adapt(f.getActivity(), f);
                }
            };

    private final Application.ActivityLifecycleCallbacks activityCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    adapt(activity, activity);
                    if (activity instanceof FragmentActivity) {
                        ((FragmentActivity) activity).getSupportFragmentManager()
                                .registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
                    }
                }

                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            };

    private AutoSizeConfig() {
    }

    /** The callbacks go on the Application running now (a new one, e.g. per test, gets them too). */
    public static synchronized AutoSizeConfig getInstance() {
        // Unlike the library, whose getInstance only returns the singleton while registration
        // happens when it is initialised with the Application, here the callbacks are registered
        // on the first call made under each Application.
        Application app = currentApplication();
        if (app != null && app != INSTANCE.application) {
            INSTANCE.application = app;
            app.registerActivityLifecycleCallbacks(INSTANCE.activityCallbacks);
        }
        return INSTANCE;
    }

    public AutoSizeConfig setCustomFragment(boolean customFragment) {
        this.customFragment = customFragment;
        return this;
    }

    private static void adapt(Activity activity, Object screen) {
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density;
        if (screen instanceof CancelAdapt) {
            density = system.density;
        } else if (screen instanceof CustomAdapt) {
            CustomAdapt adapt = (CustomAdapt) screen;
            int pixels = adapt.isBaseOnWidth() ? system.widthPixels : system.heightPixels;
            density = pixels / adapt.getSizeInDp();
        } else {
            // Unlike the library, which by default also adapts screens that implement neither
            // interface to a global design size, this stub leaves their display metrics unchanged.
            return;
        }
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        metrics.scaledDensity = density * system.scaledDensity / system.density;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
