/*
 * Replacement for the GravitySnapHelper library (its support-library versions are not served),
 * on the support library's LinearSnapHelper: with Gravity.START a settled list snaps the first
 * visible item to its start edge (unless the list's end is already reached); other gravities
 * keep LinearSnapHelper's centre snapping.
 */
package com.github.rubensousa.gravitysnaphelper;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

public class GravitySnapHelper extends LinearSnapHelper {

    private final int gravity;

    public GravitySnapHelper(int gravity) {
        this.gravity = gravity;
    }

    private static OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        if (gravity != Gravity.START) return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        OrientationHelper helper = helper(layoutManager);
        int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        return layoutManager.canScrollHorizontally() ? new int[]{distance, 0} : new int[]{0, distance};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (gravity != Gravity.START || !(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
        int first = linear.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION
                || linear.findLastCompletelyVisibleItemPosition() == linear.getItemCount() - 1) {
            return null;
        }
        View firstView = linear.findViewByPosition(first);
        OrientationHelper helper = helper(layoutManager);
        // The first item snaps back if at least half of it shows, else the next one moves up.
        boolean mostlyShown = helper.getDecoratedEnd(firstView) - helper.getStartAfterPadding()
                >= helper.getDecoratedMeasurement(firstView) / 2;
        return mostlyShown ? firstView : linear.findViewByPosition(first + 1);
    }
}
