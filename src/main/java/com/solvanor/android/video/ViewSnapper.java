/*
 * Moves a caller-owned rect in place. snapTo parks it in a corner of the bounds, and onTouchEvent
 * drags it within the bounds while a touch that began on it moves. The lift then snaps it to the
 * corner nearest its centre and reports the new position to every listener. The remembered corner
 * also decides which edges updateRectSize keeps, and setBounds re-snaps to it.
 */
package com.solvanor.android.video;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a rect in a corner of its bounds and lets a finger drag it. When the finger lifts, the
 * rect snaps to the nearest corner.
 */
public class ViewSnapper {
    public enum HorizontalSnap {
        LEFT, RIGHT
    }

    public enum VerticalSnap {
        TOP, BOTTOM
    }

    public interface ViewSnapperListener {
        void onViewSnapped(Rect position);
    }

    /**
     * Shared with the caller and changed in place; getCurrentPosition hands out copies.
     */
    private final Rect rect;
    // The whole display until set
    private Rect bounds;
    private HorizontalSnap horizontalSnap = HorizontalSnap.RIGHT;
    private VerticalSnap verticalSnap = VerticalSnap.BOTTOM;
    private final List<ViewSnapperListener> listeners = new ArrayList<ViewSnapperListener>();
    /**
     * touched means the current gesture began inside the rect; dragging means it has moved since.
     */
    private boolean touched;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public ViewSnapper(Rect rect) {
        this.rect = rect;
    }

    /**
     * A new display-sized rect on each call while no bounds are set.
     */
    private Rect getBounds() {
        if (bounds != null) {
            return bounds;
        }
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    public void setBounds(Rect bounds) {
        // Copied, so later changes to the caller's rect don't move the area.
        this.bounds = new Rect(bounds);
        snapTo(horizontalSnap, verticalSnap);
    }

    public void snapTo(HorizontalSnap horizontal, VerticalSnap vertical) {
        horizontalSnap = horizontal;
        verticalSnap = vertical;
        Rect area = getBounds();
        // Right or bottom aligns the far edge; for example, a 100-wide rect in bounds 0..1080 gets
        // left 980.
        rect.offsetTo(horizontal == HorizontalSnap.LEFT ? area.left : area.right - rect.width(),
                vertical == VerticalSnap.TOP ? area.top : area.bottom - rect.height());
    }

    /**
     * Keeps the edges of the corner that the rect is snapped to.
     */
    public void updateRectSize(int width, int height) {
        if (horizontalSnap == HorizontalSnap.LEFT) {
            rect.right = rect.left + width;
        } else {
            rect.left = rect.right - width;
        }
        if (verticalSnap == VerticalSnap.TOP) {
            rect.bottom = rect.top + height;
        } else {
            rect.top = rect.bottom - height;
        }
    }

    public Rect getCurrentPosition() {
        return new Rect(rect);
    }

    public boolean isViewTouched(MotionEvent event) {
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    public void addViewSnapperListener(ViewSnapperListener listener) {
        listeners.add(listener);
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the rect can start a drag; the point is kept so moves can
                // use deltas.
                touched = isViewTouched(event);
                dragging = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touched) {
                    dragging = true;
                    Rect area = getBounds();
                    // Moves by the finger's travel since the last event, cut to whole pixels.
                    int left = rect.left + (int) (event.getX() - lastX);
                    int top = rect.top + (int) (event.getY() - lastY);
                    // Clamps so the rect stays wholly inside the bounds; for example, left 1000
                    // for a 100-wide rect in 0..1080 becomes 980.
                    rect.offsetTo(Math.max(area.left, Math.min(left, area.right - rect.width())),
                            Math.max(area.top, Math.min(top, area.bottom - rect.height())));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap moved nothing, so only a drag snaps.
                if (dragging) {
                    touched = false;
                    dragging = false;
                    Rect area = getBounds();
                    // Compares centres on each axis; a centre exactly on the middle goes right or
                    // bottom.
                    snapTo(rect.centerX() < area.centerX() ? HorizontalSnap.LEFT : HorizontalSnap.RIGHT,
                            rect.centerY() < area.centerY() ? VerticalSnap.TOP : VerticalSnap.BOTTOM);
                    for (ViewSnapperListener listener : listeners) {
                        listener.onViewSnapped(getCurrentPosition());
                    }
                }
                break;
            default:
                break;
        }
    }
}
