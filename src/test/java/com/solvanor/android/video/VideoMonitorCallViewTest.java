/*
 * Measures and lays out a VideoMonitorCallView with a padded background and checks the monitor's
 * size and where its playback and picture-in-picture preview views land.
 */
package com.solvanor.android.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMonitorCallViewTest {
    @Test
    public void laysOutAFixedSizeMonitorInsideTheBackgroundPadding() {
        VideoMonitorCallView view = new VideoMonitorCallView(Robolectric.buildActivity(Activity.class).setup().get());
        ShapeDrawable background = new ShapeDrawable();
        background.setPadding(4, 4, 4, 4);
        view.setBackground(background);
        // Width is exact at 1000 and the height spec is 0 (unspecified), so the size comes from
        // the view itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        // The 320x240 playback fitted into 20% of the screen's longer side (470): 94x70.
        assertEquals(94, view.getMeasuredWidth());
        assertEquals(70, view.getMeasuredHeight());
        view.layout(0, 0, 94, 70);
        View full = view.playback.view;
        // The playback fills the view inside the 4-pixel padding: 94-4=90 and 70-4=66.
        assertEquals(new Rect(4, 4, 90, 66), new Rect(full.getLeft(), full.getTop(), full.getRight(), full.getBottom()));
        // The upright preview fitted into 45% of the shorter side (31) in the bottom-right corner.
        View pip = view.preview.view;
        // The preview's right and bottom edges meet the playback's, at 90 and 66, giving 19 wide
        // by 27 tall (90-71, 66-39).
        assertEquals(new Rect(71, 39, 90, 66), new Rect(pip.getLeft(), pip.getTop(), pip.getRight(), pip.getBottom()));
    }
}
