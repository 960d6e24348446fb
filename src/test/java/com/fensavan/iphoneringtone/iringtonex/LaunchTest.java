package com.fensavan.iphoneringtone.iringtonex;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;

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
        host.run();
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio432476_track_titles)), Host.rows(activity));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioOnTheFixedAxes() {
        // flags 1: width fixed, 2: height fixed, 3: both (fit inside the box)
        assertEquals("400x200", measure("1", 400, 999));
        assertEquals("600x300", measure("2", 999, 300));
        assertEquals("400x200", measure("3", 400, 400));
    }

    private static String measure(String flags, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(android.app.Activity.class).get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.arivFlags, flags).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
