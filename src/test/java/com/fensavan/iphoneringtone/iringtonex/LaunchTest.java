/*
 * Launches Audio432476 under Robolectric to check that its list shows the titles of the title
 * resource array, then measures AspectRatioImageView views built from attributes around a 200x100
 * drawable. The measure helpers always give an exact width spec and vary the flags and the height
 * spec. The ancestor test puts the view in a frame inside a real window, so that the
 * reference-view lookup can find the frame by its id.
 */
package com.fensavan.iphoneringtone.iringtonex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchedScreenListsTheTonesOfTheResourceArrays() {
        Host host = new Host();
        Audio432476 activity = Robolectric.buildActivity(Audio432476.class).setup().get();
        // The title rows are read only after host.run(), so whatever the launch queued has been
        // carried out first.
        host.run();
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio432476_track_titles)), Host.rows(activity));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioOnTheFixedAxes() {
        // flags 1: width fixed, 2: height fixed, 3: both (fit inside the box)
        assertEquals("400x200", measure("1", 400, 999));
        assertEquals("600x300", measure("2", 999, 300));
        assertEquals("400x200", measure("3", 400, 400));
        // a scroll container's unspecified height sets no limit
        assertEquals("400x200", measure(view(null, "3"), 400, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
    }

    @Test
    public void aspectRatioImageViewTakesHalfTheWidthOfItsReferenceAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        AspectRatioImageView view = view(activity, "1");
        frame.addView(view);
        activity.setContentView(frame, new ViewGroup.LayoutParams(600, 600));
        // The id is set after the view is attached and still counts, so the ancestor is looked up
        // at measure time. Half of the frame's 600 gives 300 wide, and the 2:1 drawable then gives
        // 150 high.
        frame.setId(R.id.recycler);
        assertEquals("300x150", measure(view, 400, EXACT_999));
        // no ancestor has the id: the walk stops at the window and the full width stands
        frame.setId(View.NO_ID);
        assertEquals("400x200", measure(view, 400, EXACT_999));
    }

    /**
     * With flag 1 this exact height of 999 is ignored, and the height follows the width.
     */
    private static final int EXACT_999 = View.MeasureSpec.makeMeasureSpec(999, View.MeasureSpec.EXACTLY);

    /** A view of a 200x100 drawable whose reference view is R.id.recycler, at half its width. */
    private static AspectRatioImageView view(Activity activity, String flags) {
        // Without an activity, an unstarted one serves only as the context, so the view stays
        // detached from any window.
        AspectRatioImageView view = new AspectRatioImageView(activity != null ? activity : Robolectric.buildActivity(Activity.class).get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.arivFlags, flags)
                        .addAttribute(R.attr.arivReferenceViewId, "@id/recycler").addAttribute(R.attr.arivWidthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(String flags, int width, int height) {
        return measure(view(null, flags), width, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    private static String measure(AspectRatioImageView view, int width, int heightSpec) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
