/*
 * Robolectric tests of three custom views, each built in code against one Activity and driven
 * through the framework calls that normally change its state: focus calls on a ScrollingTextView,
 * system-window insets on scrim-insets layouts, and attaching and detaching a
 * DetachingRecyclerView.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit 4 makes a new instance per test method, so each test gets its own created, started and
     * resumed Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrollingTextViewKeepsReportingFocusAndDropsFocusLosses() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // This is checked before the view is focusable or attached, so the true result cannot come
        // from real focus.
        assertTrue(view.isFocused());
        view.setFocusableInTouchMode(true);
        activity.setContentView(view);
        view.requestFocus();
        // Both clearFocus and a lost window focus must leave the reported focus true.
        view.clearFocus();
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void scrimInsetsLayoutDrawsItsScrimOnlyOnceItHasInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        assertTrue(layout.willNotDraw());
        // The insets are 24 at the top and 48 at the bottom, and this layout was given a
        // foreground, so drawing must now be on.
        layout.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertFalse(layout.willNotDraw());

        // Without attributes there is no foreground, and the assertion below requires that insets
        // alone do not turn drawing on.
        ScrimInsetsLinearLayout bare = new ScrimInsetsLinearLayout(activity, null);
        bare.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertTrue(bare.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        // The root is attached to the window first, so addView and removeView below really attach
        // and detach the recycler.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
