/*
 * Checks that ColumnGridLayoutManager picks its span count from the list's laid-out width. Each
 * case builds a fresh activity with a RecyclerView at a fixed width and runs the main looper. It
 * reads the span count, then detaches and reattaches the list and checks that the count stays the
 * same.
 */
package com.moe.anasheed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void aWideListGetsMoreSpansThanANarrowOne() {
        // The display's shorter side is 320 px, so two spans aim at columns of 160 px.
        assertEquals(2, spanCountAt(320));
        // The same 160 px aim fits six whole columns in 1000 px (1000 / 160 = 6.25), so the
        // assertion expects 6.
        assertEquals(6, spanCountAt(1000));
    }

    private static int spanCountAt(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The constructor's 2 is only the starting span count; the value read after layout is what
        // the width gives.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        Host.idleMain();
        int spanCount = layoutManager.getSpanCount();
        // Swapping in a placeholder view and putting the list back at the same width forces a
        // second attach and layout. The later assertion then proves the span count does not drift
        // between passes.
        activity.setContentView(new View(activity));
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        Host.idleMain();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }
}
