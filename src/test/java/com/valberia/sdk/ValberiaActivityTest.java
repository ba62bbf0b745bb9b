/*
 * Starts ValberiaActivity under Robolectric, then checks that the first child of its content view
 * is a FrameLayout and that its options-menu callback accepts a menu.
 */
package com.valberia.sdk;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValberiaActivityTest {

    @Test
    public void opensWithItsLayoutAndInflatesItsMenu() {
        ValberiaActivity activity = Robolectric.buildActivity(ValberiaActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        // A PopupMenu supplies an empty Menu to inflate into; the callback must return true for
        // the menu to be shown.
        assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, content).getMenu()));
    }
}
