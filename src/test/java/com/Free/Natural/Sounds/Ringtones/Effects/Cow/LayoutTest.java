/*
 * Lays out real views in an Activity window to check two widgets. A ColumnGridLayoutManager built
 * with three columns is attached to a RecyclerView before the view's first layout; under tablet
 * qualifiers idling the main looper runs that layout and the grid grows to four columns, while
 * with the default configuration it stays at three. A second attach on the tablet must again reach
 * four, so the widening is worked out from the three columns it was built with and not from the
 * current count. CustomCheckboxPreference is bound to its inflated layout, and its title must no
 * longer be single line once bound.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet grid in a RecyclerView laid out in a window, and the wrapping checkbox bound to the
 * support library's preference layout.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    /**
     * Attaches a RecyclerView with a three column grid to a window before its first layout.
     */
    private ColumnGridLayoutManager attach() {
        // setup() takes the Activity through create, start and resume, so it has a window to lay
        // views out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Width 0 proves that no layout has happened yet, so the count checked next is the one
        // given at construction.
        assertEquals(0, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h600dp-land-xhdpi")
    public void onATabletTheGridWidensOnceItIsLaidOut() {
        ColumnGridLayoutManager layoutManager = attach();
        assertEquals(3, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout pass, which is when the grid changes its
        // span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());

        // Attached again, the grid widens from its own three columns, not from four
        RecyclerView recyclerView = layoutManager.recyclerView.get();
        Activity activity = (Activity) recyclerView.getContext();
        // Replacing the content detaches the RecyclerView, and setting it back attaches it to the
        // window again.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void onAPhoneTheGridKeepsItsColumns() {
        ColumnGridLayoutManager layoutManager = attach();
        // Under the default qualifiers the same layout pass leaves the three columns as they were.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void theCheckboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Play the cow's moo as the ringtone for every incoming call");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The inflated layout starts out single line; only onBindViewHolder makes the title wrap.
        assertTrue(title.isSingleLine());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }
}
