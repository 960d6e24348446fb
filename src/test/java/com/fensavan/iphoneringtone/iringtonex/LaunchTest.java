package com.fensavan.iphoneringtone.iringtonex;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchedScreenListsTheTonesOfTheResourceArrays() {
        Host host = new Host();
        Audio432476 activity = Robolectric.buildActivity(Audio432476.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        String[] titles = activity.getResources().getStringArray(R.array.Audio432476_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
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
