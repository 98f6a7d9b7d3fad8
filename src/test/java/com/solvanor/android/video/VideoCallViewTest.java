/*
 * Tests the layout and gestures of VideoCallView on a live call screen, where the engine has
 * reported 640x480 frames for both streams. Touch events are built against the shared start time
 * and dispatched straight to the view; pinch advances that time so the next gesture starts fresh.
 * The tests cover fill and fit zoom, swapping preview and playback, and dragging the picture in
 * picture until it snaps. They also cover surface registration in ControlUnit, display rotation
 * sent to the engine, and a single tap passed on to the activity after a delay.
 */
package com.solvanor.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.solvanor.Conversation;
import com.solvanor.android.app.Launcher;
import com.solvanor.android.app.calling.CallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoCallViewTest {
    private VideoCallView view;
    /**
     * Down time of every event the helpers build; each event's own time is an offset from it.
     */
    private long time;

    /**
     * The call screen of a live call with video both ways, 320x470, after the engine reported
     * 640x480 frames for preview and playback.
     */
    @Before
    public void setUp() {
        // A front camera must exist before the call screen is launched.
        Launcher.addCamera(0, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        CallActivity activity = new Launcher.Call(Conversation.LOCAL_LIVESTATUS.IM_LIVE).launch().get();
        // The VideoCallView is the first child of the activity's content view.
        view = (VideoCallView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ControlUnit.reportState(272, 640, 480);
        ControlUnit.reportState(288, 640, 480);
        // Idling runs whatever the two reports posted, so the layout is final before any test
        // starts.
        ShadowLooper.idleMainLooper();
        time = SystemClock.uptimeMillis();
    }

    private static Rect bounds(VideoCallView.VideoView videoView) {
        View v = videoView.view;
        // The child's layout box in the parent's coordinates, so it can go off screen.
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    private void touch(int action, float x, float y, long at) {
        // The down time stays fixed while the event time moves by at.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, x, y, 0));
    }

    private void doubleTap(float x, float y) {
        // Two taps 100 ms apart, each 50 ms long, make up one double tap.
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_UP, x, y, 50);
        touch(MotionEvent.ACTION_DOWN, x, y, 100);
        touch(MotionEvent.ACTION_UP, x, y, 150);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Two fingers on the full view, spread to each span in turn, then lifted.
     */
    private void pinch(float... spans) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers stay on y 200; only their x positions move.
            coords[i].y = 200;
        }
        // The first finger goes down alone, at the left end of the first span.
        touch(MotionEvent.ACTION_DOWN, 160 - spans[0] / 2, 200, 0);
        // One pass more than there are spans: the first adds the second finger, the middle ones
        // move, and the last lifts it at the last span. For pinch(300, 250, 200) the fingers go
        // from x 10 and 310 to 35 and 285, then to 60 and 260, are lifted at time + 80, and the
        // final up comes at time + 100.
        for (int i = 0; i <= spans.length; i++) {
            coords[0].x = 160 - spans[Math.min(i, spans.length - 1)] / 2;
            coords[1].x = 160 + spans[Math.min(i, spans.length - 1)] / 2;
            // Pointer index 1 is shifted into the action, so the second finger goes down and up.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == spans.length ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Two pointers, with zero meta and button state, precision 1, device 0 and no edge
            // flags, from the touchscreen.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * (i + 1), action, 2, properties, coords,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        touch(MotionEvent.ACTION_UP, 160, 200, 20 * (spans.length + 2));
        // The next gesture starts a full second later, so it is never read as part of this one.
        time += 1000;
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playbackFillsTheViewAndPreviewSitsBottomRight() {
        // 640x480 filled into 320x470 is 626x470, centred and cropped.
        assertEquals(new Rect(-153, 0, 473, 470), bounds(view.playback));
        // The preview's landscape frame stands upright, fitted into 38.2% of each side: 122x162.
        assertEquals(122, VideoCallView.getMaxPipDimension(320));
        // 320 - 122 = 198 and 470 - 162 = 308 put the preview in the bottom right corner.
        assertEquals(new Rect(198, 308, 320, 470), bounds(view.preview));
        // While the preview shows, the overlay rect is its bounds.
        assertEquals(new Rect(198, 308, 320, 470), view.getOverlayRect());
        assertEquals(View.VISIBLE, view.preview.view.getVisibility());
    }

    @Test
    public void zoomFollowsDoubleTapsAndPinches() {
        // (100, 100) lies outside the preview, so the double tap zooms the playback.
        doubleTap(100, 100);
        // FIT letterboxes: 320x240 in the middle.
        assertEquals(new Rect(0, 115, 320, 355), bounds(view.playback));
        doubleTap(100, 100);
        // A second double tap goes back to fill: 640 * 470 / 480 is about 626 wide, and (320 -
        // 626) / 2 = -153.
        assertEquals(new Rect(-153, 0, 473, 470), bounds(view.playback));
        // Fingers closing from 300 to 200 switch to fit, and spreading them again switches back to
        // fill.
        pinch(300, 250, 200);
        assertEquals(new Rect(0, 115, 320, 355), bounds(view.playback));
        pinch(200, 250, 300);
        assertEquals(new Rect(-153, 0, 473, 470), bounds(view.playback));
    }

    @Test
    public void doubleTapOnThePictureInPictureSwapsTheViews() {
        final List<Boolean> swaps = new ArrayList<Boolean>();
        view.setOnSurfaceSwapListener(new OnSurfaceSwapListener() {
            @Override
            public void onSurfaceSwapped(boolean previewIsFull) {
                swaps.add(previewIsFull);
            }
        });
        // (250, 400) lies inside the preview box, so this double tap swaps instead of zooming.
        doubleTap(250, 400);
        assertTrue(view.viewsAreSwapped());
        assertEquals(List.of(true), swaps);
        // The preview is fitted even in FILL; the playback shrinks into the corner.
        assertEquals(new Rect(0, 22, 320, 448), bounds(view.preview));
        // The upright preview, 480x640 scaled to a width of 320, is 426 high, with (470 - 426) / 2
        // = 22 at the top. The playback is 122 wide and 122 * 480 / 640 = 91 high, so its top is
        // 470 - 91 = 379.
        assertEquals(new Rect(198, 379, 320, 470), bounds(view.playback));
        // The playback now sits at child index 1, above the full-size preview.
        assertSame(view.playback.view, view.getChildAt(1));

        // Before Ice Cream Sandwich a swap makes a new playback surface, which takes the old one's
        // place.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored right after the call, so later code sees the real version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB_MR2);
        view.maximizePlayer();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // The playback is back at index 0, with the preview in front of it.
        assertSame(view.playback.view, view.getChildAt(0));
        assertSame(view.preview.view, view.getChildAt(1));
    }

    @Test
    public void draggedPictureInPictureSnapsToTheNearestCorner() {
        final List<Rect> snaps = new ArrayList<Rect>();
        view.setOverlayDragListener(new ViewSnapper.ViewSnapperListener() {
            @Override
            public void onViewSnapped(Rect position) {
                snaps.add(position);
            }
        });
        touch(MotionEvent.ACTION_DOWN, 250, 400, 0);
        touch(MotionEvent.ACTION_MOVE, 200, 300, 20);
        // The down lands inside the preview, and the two moves add up to (-150, -280).
        touch(MotionEvent.ACTION_MOVE, 100, 120, 40);
        ShadowLooper.idleMainLooper();
        // Before release the preview simply follows the finger: 198 - 150 = 48 and 308 - 280 = 28.
        assertEquals(new Rect(48, 28, 170, 190), bounds(view.preview));
        touch(MotionEvent.ACTION_UP, 100, 120, 60);
        ShadowLooper.idleMainLooper();
        // On release it snaps to the nearest corner, here the top left, and the listener is told
        // once.
        assertEquals(new Rect(0, 0, 122, 162), bounds(view.preview));
        assertEquals(List.of(new Rect(0, 0, 122, 162)), snaps);
        // A touch outside it drags nothing.
        touch(MotionEvent.ACTION_DOWN, 250, 400, 500);
        // The preview now sits in the top left corner, so a touch at (250, 400) misses it.
        touch(MotionEvent.ACTION_MOVE, 300, 450, 520);
        touch(MotionEvent.ACTION_UP, 300, 450, 540);
        ShadowLooper.idleMainLooper();
        assertEquals(new Rect(0, 0, 122, 162), view.getOverlayRect());
        // The listener was not called again.
        assertEquals(1, snaps.size());
    }

    @Test
    public void overlayRectIsEmptyWhileThePreviewIsHidden() {
        view.previewHide();
        // A hidden preview gives an empty Rect.
        assertEquals(new Rect(), view.getOverlayRect());
    }

    @Test
    public void surfacesRegisterWithTheEngineWhileTheyExist() {
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            // A real Surface over a SurfaceTexture gives the engine something to register.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        view.preview.surfaceCreated(holder);
        // The preview's surface is registered in ControlUnit.views while it exists and removed
        // once it is destroyed.
        assertTrue(ControlUnit.views.containsValue(holder.getSurface()));
        view.preview.surfaceDestroyed(holder);
        assertFalse(ControlUnit.views.containsValue(holder.getSurface()));
        // A GLES view registers itself; once its surface is destroyed, it registers again when the
        // surface is created anew.
        view.playback.viewType = 2;
        view.playback.surfaceDestroyed(holder);
        // With viewType 2 the view itself, not the holder's surface, is what gets removed and
        // registered again.
        assertFalse(ControlUnit.views.containsValue(view.playback.view));
        view.playback.surfaceCreated(holder);
        assertTrue(ControlUnit.views.containsValue(view.playback.view));
    }

    @Test
    public void displayRotationReachesTheEngine() {
        // The engine's value under 2 starts at 0 and follows the display's rotation.
        assertEquals(Integer.valueOf(0), ControlUnit.commands.get(2));
        Shadows.shadowOf(view.windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ((OrientationEventListener) ReflectionHelpers.getField(view, "orientationListener")).onOrientationChanged(75);
        // The value becomes 90, the display's rotation, even though the sensor angle passed in was
        // 75.
        assertEquals(Integer.valueOf(90), ControlUnit.commands.get(2));
    }

    /**
     * Records the last touch that reached the activity.
     */
    public static class TouchActivity extends Activity {
        MotionEvent touched;

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The event is copied so it can still be read after dispatch.
            touched = MotionEvent.obtain(event);
            return true;
        }
    }

    @Test
    public void singleTapReachesTheActivity() {
        TouchActivity activity = Robolectric.buildActivity(TouchActivity.class).setup().get();
        // A new view in this activity takes the place of the call screen's view for this test.
        view = new VideoCallView(activity);
        touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(MotionEvent.ACTION_UP, 100, 100, 50);
        // Right after the up nothing has been passed on, since a second tap could still follow.
        assertNull(activity.touched);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // After 400 ms of looper time the single tap's up event reaches the activity.
        assertEquals(MotionEvent.ACTION_UP, activity.touched.getAction());
    }
}
