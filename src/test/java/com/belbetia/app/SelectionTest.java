/*
 * Checks how MainActivity's window treats text-selection UI. A floating action mode started from
 * the decor view comes back inert and does not call its callback, while a primary mode passes
 * through. Views of a class named SelectionHandleView that are added to the decor overlay are
 * hidden when they are smaller than 140 dp. Larger ones, and views of other classes, stay visible.
 */
package com.belbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroupOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    /**
     * Declared here so the overlay holds views of this class name; the plain View child of small
     * size stays visible, so the class is what is matched.
     */
    static class SelectionHandleView extends View {
        SelectionHandleView(Context context) {
            super(context);
        }
    }

    @Test
    public void floatingToolbarIsSwallowedButPrimaryModesAreNot() {
        View decor = new Page().activity.getWindow().getDecorView();
        // A one-element array lets the anonymous callback count its calls.
        int[] calls = new int[1];
        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return ++calls[0] > 0; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return ++calls[0] > 0; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return ++calls[0] > 0; }
            @Override public void onDestroyActionMode(ActionMode mode) { calls[0]++; }
        };
        // The floating mode must be inert: finishing it calls nothing back, and it has no menu.
        ActionMode floating = decor.startActionMode(callback, ActionMode.TYPE_FLOATING);
        floating.finish();
        assertNull(floating.getMenu());
        assertEquals(0, calls[0]);
        // A primary mode gets a different object and does run the callback.
        assertNotSame(floating, decor.startActionMode(callback, ActionMode.TYPE_PRIMARY));
        assertTrue(calls[0] > 0);
    }

    private static View overlayChild(View decor, View child, int size) {
        child.layout(0, 0, size, size);
        ((ViewGroupOverlay) decor.getOverlay()).add(child);
        return child;
    }

    @Test
    public void smallSelectionHandlesInTheOverlayAreHidden() {
        View decor = new Page().activity.getWindow().getDecorView();
        // 140 dp in pixels; a handle one pixel under this is hidden, and one pixel over stays
        // visible.
        int maxPx = (int) (140 * decor.getResources().getDisplayMetrics().density);
        View handle = overlayChild(decor, new SelectionHandleView(decor.getContext()), maxPx - 1);
        View toolbar = overlayChild(decor, new SelectionHandleView(decor.getContext()), maxPx + 1);
        View other = overlayChild(decor, new View(decor.getContext()), 10);
        // Hiding happens on a later main-looper pass, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, handle.getVisibility());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, other.getVisibility());
    }
}
