/*
 * Shows two video surfaces at once: one fills this view and the other is a smaller inset that
 * ViewSnapper places, snaps and drags. Frame sizes arrive through onStateChanged and are stored on
 * preview or playback. onMeasure turns them into child rects, honouring FIT or FILL zoom and the
 * inset size limit, and onLayout applies those rects. Touches pick the touched surface, then feed
 * gesture, pinch and drag detectors that swap the surfaces, change zoom or move the inset. Display
 * rotation is sent to ControlUnit in degrees at construction and whenever the orientation filter
 * sees the display rotate.
 */
package com.solvanor.android.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The view is its own touch listener, so every touch on it goes through onTouch. It also receives
 * ControlUnit state events for frame-size changes.
 */
public class VideoCallView extends ViewGroup implements View.OnTouchListener, ControlUnit.StateListener { 
    static final int FIT = 0;
    static final int FILL = 1;
    
    private static final String TAG = "VideoCallView";
    
    /**
     * Thresholds are diagonal inches as computed by getScreenSize: 9.2 or more gets the 220 dp
     * limit, 6.5 or more gets 200 dp, and anything smaller gets the ratio limit.
     */
    private static final double SCREEN_7_INCH_THRESHOLD = 6.5;
    private static final double SCREEN_10_INCH_THRESHOLD = 9.2;
    
    // PIP Max Size for 7" and 10" Tablets (dp)
    private static final int PIP_SCREEN_7_INCH_MAX_DP = 200;
    private static final int PIP_SCREEN_10_INCH_MAX_DP = 220;
    
    // PIP Max Size for all other devices (ratio of the view dimension)
    private static final double PIP_SCREEN_MAX_RATIO = 0.382; // (1 - 0.618)
    
    /**
     * Computed once, when the class loads, from the system display metrics, and never recomputed
     * afterwards.
     */
    private static final double screenSize = getScreenSize();
    
    // Full screen gets the playback or preview
    VideoView fullView;
    // PIP view gets the other surface (preview or playback)
    VideoView pipView;
    
    // Keep these references for simplicity
    VideoView preview;
    /**
     * fullView and pipView always hold these two objects in some order; swap only exchanges which
     * role each one fills.
     */
    VideoView playback;
    
    // This is the last touched view. It can be the full view or the pip view.
    VideoView touchedView;
    
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OrientationEventListener orientationListener;
    private OnSurfaceSwapListener swapListener;
    
    /**
     * Both sizes are overwritten in place on every onMeasure pass.
     */
    Size maxPipSize = new Size(0,0);
    Size maxViewSize = new Size(0,0);
    
    // Positions the pip view and handles dragging it
    private ViewSnapper viewSnapper;
    protected WindowManager windowManager;
    private int zoom; // FIT or FILL
    
    public VideoCallView(Context context) {
        this(context, null, 0);
    }

    public VideoCallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public VideoCallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Playback starts zoomed to fill the view.
        zoom = FILL;

        setKeepScreenOn(true);
        setWillNotDraw(true);
        setOnTouchListener(this);
        
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        playback = createPlayback();
        preview = createPreview();
        
        fullView = playback;
        pipView = preview;
        
        // Draw the pip surface above the full screen surface
        fullView.view.setZOrderMediaOverlay(false);
        // The media overlay flag on the inset surface makes it draw above the full-screen surface;
        // swap sets both flags again after the roles change.
        pipView.view.setZOrderMediaOverlay(true);
        
        addView(playback.view);
        addView(preview.view);

        // Initially hide both views
        playback.view.setVisibility(View.INVISIBLE);
        // Both surfaces stay hidden until playerShow or previewShow is called.
        preview.view.setVisibility(View.INVISIBLE);
        
        // Set current rotation (command 2 is the display rotation)
        ControlUnit.sendControlCommand(
                2, 
                windowManager.getDefaultDisplay().getRotation() * 90,
                0);
        
        // The snapper is given the inset's rect and starts it in the bottom-right corner;
        // onMeasure later replaces pipView.rect with the snapper's current position.
        viewSnapper = new ViewSnapper(pipView.rect);
        viewSnapper.snapTo(ViewSnapper.HorizontalSnap.RIGHT, ViewSnapper.VerticalSnap.BOTTOM);

        // Display rotation filter
        orientationListener = new OrientationFilter(context) {
            @Override
            public void onOrientationDisplayChange(int value) {
                ControlUnit.sendControlCommand(2, value, 0);
            }
        };
        
        // Register and deregister SKE preview rotation listener as appropriate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            // The orientation sensor and the state listener follow window attachment here; on
            // older versions the state listener is registered at once, and this class never
            // unregisters it.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {
                    if (orientationListener != null) {
                        orientationListener.enable();
                    }
                    ControlUnit.registerStateListener(VideoCallView.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (orientationListener != null) {
                        orientationListener.disable();
                    }
                    ControlUnit.unregisterStateListener(VideoCallView.this);
                }
            });
        } 
        else {
            ControlUnit.registerStateListener(this);
        }

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector following the gesture, which it
                // needs to report taps and double taps.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Change the action from MotionEvent.ACTION_DOWN to MotionEvent.ACTION_UP
                event.setAction(MotionEvent.ACTION_UP);

                // Assumes the context is an Activity, or this cast throws. The confirmed single
                // tap is sent back to the activity as an up event.
                Activity activity = (Activity) VideoCallView.this.getContext();
                if (activity != null) {
                    activity.dispatchTouchEvent(event);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double tap does nothing at Gingerbread MR1 or below. Above it, a double tap on
                // the inset swaps the surfaces and one on the full view toggles zoom.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    if (pipView.equals(touchedView)) {
                        swap();
                    }
                    // Double tap to toggle zoom
                    else {
                        toggleZoom();
                    }
                }
                return true;
            }
        });
        
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Only a pinch that ends on the full view changes zoom: a final scale factor above
                // 1 fills, and anything else fits.
                if (fullView.equals(touchedView)) {
                    if (detector.getScaleFactor() > 1) {
                        zoomIn();
                    }
                    else {
                        zoomOut();
                    }
                }
            }
        });
    }
    
    private VideoView createPlayback(){
        SurfaceView sv = null;
        // DeviceProfile picks a GL surface or a plain one; role 16 marks playback for ControlUnit.
        if (DeviceProfile.useGLESPlaybackRenderer()) {
            sv = new GLSurfaceView(getContext());
        }
        else {
            sv = new SurfaceView(getContext());
        }
        // role 16 is playback
        return new VideoView(sv, 16);
    }
    
    private VideoView createPreview(){
        SurfaceView sv = null;
        if (DeviceProfile.useGLESPreviewRenderer()) {
            sv = new GLSurfaceView(getContext());
        }
        else {
            sv = new SurfaceView(getContext());
            // Only a plain preview surface is set to push buffers; a GL preview skips this.
            sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // role 0 is preview
        return new VideoView(sv, 0);
    }
    
    public static int dpToPixels(int dp) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // The result is truncated: 200 dp at density 1.5 gives 300 px, and 220 dp at 2.0 gives 440
        // px.
        return (int) (dp * dm.density);
    }
    

    /**
     * screenDimension matters only below the 7-inch tier. A 1080 px side gives (int)(0.382 × 1080)
     * = 412 px, while tablets get a fixed dp limit for both axes.
     */
    public static int getMaxPipDimension(double screenDimension) {
        int pixels;

        if (screenSize >= SCREEN_10_INCH_THRESHOLD) {
            pixels = dpToPixels(PIP_SCREEN_10_INCH_MAX_DP);
        }
        else if (screenSize >= SCREEN_7_INCH_THRESHOLD) {
            pixels = dpToPixels(PIP_SCREEN_7_INCH_MAX_DP);
        }
        else {
            pixels = (int) (PIP_SCREEN_MAX_RATIO * screenDimension);
        }
        return pixels;
    }
    
    /**
     * Uses densityDpi for both axes. For example, 1200 × 1920 px at 240 dpi gives 5 × 8 in, a
     * diagonal of √89 ≈ 9.43, which is the 10-inch tier.
     */
    private static double getScreenSize(){
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        double wPx = dm.widthPixels;
        double hPx = dm.heightPixels;
        double d = dm.densityDpi;
        double width = wPx / d;
        double height = hPx / d;
        double x = Math.pow(width, 2);
        double y = Math.pow(height, 2);
        return Math.sqrt(x+y);
    }

    private void swap(){
        // Runs under the view's lock, like the zoom methods, so role changes and zoom changes do
        // not interleave.
        synchronized (this) {
            final VideoView tempView = pipView;
            pipView = fullView;
            fullView = tempView;
            
            // Both children are removed and re-added full first, then inset, so the inset is
            // always the later child after a swap.
            removeView(fullView.view);
            removeView(pipView.view);
            
            // On these versions the playback surface is recreated, and whichever role held the
            // playback points to the new object. The new playback starts at the default 320x240
            // size until the next playback size event.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                // The freshly created playback starts with the default 320 × 240 size, and
                // whichever role held role 16 is pointed at it.
                playback = createPlayback();
                // make sure the role that held the playback uses the new object.
                if(fullView.role == 16){
                    fullView = playback;
                }else if(pipView.role == 16){
                    pipView = playback;
                }
            }
            if(fullView != null && fullView.view !=null){
                fullView.view.setZOrderMediaOverlay(false);
            }
            if(pipView != null && pipView.view !=null){
                pipView.view.setZOrderMediaOverlay(true);
            }
            // The snapper gets the inset's raw video size here; the next onMeasure fits it into
            // maxPipSize.
            viewSnapper.updateRectSize(pipView.videoSize.w, pipView.videoSize.h);
            addView(fullView.view);
            addView(pipView.view);
        
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                // On these versions GLES surfaces (type 2) are made visible after re-adding,
                // whatever playerHide or previewHide had set.
                if(fullView.viewType == 2){
                    fullView.view.setVisibility(View.VISIBLE);
                }
                if(pipView.viewType == 2){
                    pipView.view.setVisibility(View.VISIBLE);
                }
            }
            
            if (swapListener != null){
                // The listener receives true when the preview now fills the view.
                swapListener.onSurfaceSwapped(fullView == preview);
            }
            requestLayout();    
        }
    }
    
    private void toggleZoom() {
        synchronized (this) {
            if (zoom == FILL ) {
                zoom = FIT;
            }
            else {
                zoom = FILL;
            }
            requestLayout();
        }
    }
    
    private void zoomOut() {
        synchronized (this) {
            // zoomIn and zoomOut request layout only when the mode actually changes, unlike
            // toggleZoom.
            if (zoom != FIT) {
                zoom = FIT;
                requestLayout();
            }
        }
    }

    private void zoomIn() {
        synchronized (this) {
            if (zoom != FILL ) {
                zoom = FILL;
                requestLayout();
            }
        }
    }

    public Rect getOverlayRect() {
        Rect rect;
        // Checks whichever surface is currently the inset, which after a swap is playback; a
        // hidden inset yields an empty rect.
        if (pipView.view.getVisibility() == View.VISIBLE) {
            rect = viewSnapper.getCurrentPosition();
        }
        else {
            rect = new Rect();
        }
        return rect;
    }

    @Override
    public void onStateChanged(int category, int arg1, int arg2) {
        // 272: preview frame size changed, 288: playback frame size changed
        if (category == 272) {
            if(preview != null){
                preview.videoSize = new Size(arg1, arg2);
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                 });
            }
        }
        else if (category == 288) {
            if(playback != null){
                playback.videoSize = new Size(arg1, arg2);
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                 });
            }
         }
    }
    
    /**
     * Spec sizes are used whatever the measure mode. The preview size is rotated first so that
     * both the fill and fit calculations see display-oriented dimensions.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        preview.videoSize.fixSize(degrees);
        
        maxViewSize.w = MeasureSpec.getSize(widthMeasureSpec);
        maxViewSize.h = MeasureSpec.getSize(heightMeasureSpec);

        // Limit the maximum size of the pip view
        maxPipSize.w = getMaxPipDimension(maxViewSize.w);
        maxPipSize.h = getMaxPipDimension(maxViewSize.h);

        // The fullscreen video fills the view when zoomed in, unless the
        // preview is full screen; otherwise it fits the view
        Size fillSize;
        // The preview is always fitted. For 640 × 480 in 1080 × 1920, fill takes max(1.6875, 4.0)
        // and gives 2560 × 1920, while fit takes 1.6875 and gives 1080 × 810.
        if (zoom == FILL && fullView != preview) {
            fillSize = fullView.videoSize.fill(maxViewSize);
        }
        else {
            fillSize = fullView.videoSize.fitTo(maxViewSize);
        }

        // Video frame is centered in full screen view
        if (fillSize.h == maxViewSize.h) {
            fullView.rect.top = 0;
            fullView.rect.bottom = fillSize.h;
        } else {
            fullView.rect.top = (maxViewSize.h - fillSize.h) / 2;
            fullView.rect.bottom = (maxViewSize.h + fillSize.h) / 2;
        }

        if (fillSize.w == maxViewSize.w) {
            fullView.rect.left = 0;
            fullView.rect.right = fillSize.w;
        } else {
            fullView.rect.left = (maxViewSize.w - fillSize.w) / 2;
            fullView.rect.right = (maxViewSize.w + fillSize.w) / 2;
        }

        // Picture in a picture is limited to max dimensions
        Size sz = pipView.videoSize.fitTo(maxPipSize);
        viewSnapper.updateRectSize(sz.w, sz.h);
        pipView.rect = viewSnapper.getCurrentPosition();

        setMeasuredDimension(maxViewSize.w, maxViewSize.h);
    }
    
    /**
     * The arguments are ignored; each child gets the rect computed during the last onMeasure.
     */
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        if (fullView.view != null) {
            fullView.view.layout(fullView.rect.left, fullView.rect.top, fullView.rect.right, fullView.rect.bottom);
        }
        
        if (pipView.view != null) {
            pipView.view.layout(pipView.rect.left, pipView.rect.top, pipView.rect.right, pipView.rect.bottom);
        }
    }
    
    public void playerShow(){
        if (playback.view != null) {
            playback.view.setVisibility(View.VISIBLE);
        }
    }
    
    public void playerHide(){
        if (playback.view != null) {
            playback.view.setVisibility(View.INVISIBLE);
        }
    }
    
    public void previewShow(){
        if(preview.view != null){
            preview.view.setVisibility(View.VISIBLE);
        }
        // Showing the preview also starts rotation tracking, and previewHide stops it before
        // hiding.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }
    
    public void previewHide(){
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if(preview.view != null){
            preview.view.setVisibility(View.INVISIBLE);
        }
    }
    
    public void maximizePlayer() {
        // Swaps only when playback is the inset, so calling it twice has no further effect.
        if (viewsAreSwapped()) {
            swap();
        }
    }
    
    public void maximizePreview() {
        if (fullView != preview) {
            swap();
        }
    }
    
    public boolean viewsAreSwapped() {
        return fullView != playback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touched surface is chosen before the detectors run, so their callbacks see it. The
        // inset counts only when it is visible and the snapper reports a hit on it.
        if (pipView.view.getVisibility() == View.VISIBLE && viewSnapper.isViewTouched(event)) {
            touchedView = pipView;
        }
        else {
            touchedView = fullView;
        }

        // Every event reaches all three detectors. Layout is requested on each event so a drag
        // moves the inset at once, and every event is consumed.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        viewSnapper.onTouchEvent(event);

        requestLayout();
        
        return true;
    }
    
    /**
     * Set text descriptions on the playback and preview surfaces.
     */
    public void setSurfacesContentDescription(String playbackDesc, String previewDesc) {
        if (playback.view != null) {
            playback.view.setContentDescription(playbackDesc);
        }

        if (preview.view != null) {
            preview.view.setContentDescription(previewDesc);
        }
    }
    
    public void setOverlayDragListener(ViewSnapper.ViewSnapperListener listener) {
        viewSnapper.addViewSnapperListener(listener);
    }

    public void setOverlayDraggableBounds(Rect bounds) {
        viewSnapper.setBounds(bounds);
        requestLayout();
    }

    public void setOnSurfaceSwapListener(OnSurfaceSwapListener listener) {
        swapListener = listener;
    }
    
    /**
     * Wraps one surface and keeps its ControlUnit registration in step with the surface's life.
     * The id returned by registerView is needed later to unregister it.
     */
    class VideoView implements SurfaceHolder.Callback {
        public SurfaceView view;
        public Size videoSize = new Size(320, 240);
        public Rect rect = new Rect(0, 0, 320, 240);
        public int role;
        public int viewType;
        private int viewId;
        
        public VideoView(SurfaceView view, int role){
            this.role = role;
            this.view = view;
            // view types: 2 GLES, 3 native surface holder, 0 surface
            if((DeviceProfile.useGLESPlaybackRenderer() && this.role == 16) ||
               (DeviceProfile.useGLESPreviewRenderer() && this.role == 0)){
                // GLES use is decided per role; a native surface holder applies only to the
                // preview, and everything else is type 0.
                viewType = 2;
            }else if(this.role == 0 && DeviceProfile.usesPreviewSurfaceHolder()){
                viewType = 3;
            }else{
                viewType = 0;
            }
            
            if(viewType == 2){
                // GLES surfaces are registered at once with the view object itself; other types
                // wait for surfaceCreated.
                viewId = ControlUnit.registerView(view, viewType, this.role);
            }
            view.getHolder().addCallback(this);
         }
         
         @Override
         public void surfaceCreated(SurfaceHolder holder) {
            // GLES views are registered in the constructor, and here again once surfaceDestroyed
            // has unregistered them; all others here.
            if(viewType != 2){
                // Type 3 registers the holder and type 0 the Surface. A GLES view registers again
                // only when viewId is 0, which surfaceDestroyed sets.
                if(viewType == 3){
                    // set the holder object for native surface holder, surface for all others.
                    viewId = ControlUnit.registerView(holder, viewType, role);
                }else{
                    viewId = ControlUnit.registerView(holder.getSurface(), viewType, role);
                }
            }else if(viewId == 0){
                viewId = ControlUnit.registerView(view, viewType, role);
            }
         }
         
         @Override
         public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         }
         
         @Override
         public void surfaceDestroyed(SurfaceHolder holder) {
            // Unregisters with the stored id, releases the Surface, and resets viewId so a later
            // surfaceCreated registers again.
            ControlUnit.unregisterView(viewId, viewType, role);
            holder.getSurface().release();
            viewId = 0;
         }
    };
    
    /**
     * Sensor callbacks come often; only a change in display rotation index passes through.
     * oldOrientation starts at -1, so the first callback always reports. Index 3 becomes 270
     * degrees.
     */
    public static class OrientationFilter extends OrientationEventListener {
        private WindowManager wm;
        private int oldOrientation = -1;

        public OrientationFilter(Context context) {
            super(context, SensorManager.SENSOR_DELAY_UI);
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        @Override
        public void onOrientationChanged(int value) {
            int rotation = wm.getDefaultDisplay().getRotation();
            if (oldOrientation != rotation) {
                oldOrientation = rotation;
                onOrientationDisplayChange(rotation * 90);
            }
        }

        /**
         * Empty by default; subclasses override it, as the constructor's anonymous filter does.
         */
        protected void onOrientationDisplayChange(int value) {
        }
    };

    // Simple width/height pair
    class Size {
        public int w;
        public int h;
        
        /**
         * Rotation in degrees last applied by fixSize; -1 means none applied yet.
         */
        int rot = -1;

        public Size(int w, int h) {
            this.w = w;
            this.h = h;
        }
        
        public Size(Size size){
            this.w = size.w;
            this.h = size.h;
        }
        
        public Size fill(Size screen){
            // Uses the larger scale, so the result covers the screen and may overflow one side;
            // for example, 320 × 240 in 1080 × 1920 scales by 8.0 to 2560 × 1920.
            float factor = Math.max((float)(screen.w)/w, (float)(screen.h)/h);
            return new Size((int)(factor*w), (int)(factor*h));
        }
        
        public Size fitTo(Size screen){
            // Uses the smaller scale, so the result fits inside the screen; 320 × 240 in 1080 ×
            // 1920 scales by 3.375 to 1080 × 810.
            float factor = Math.min((float)(screen.w) / w, (float)(screen.h) / h);
            return new Size((int)(factor * w), (int)(factor * h));
        
        }
        
        /**
         * Nothing happens if the rotation is unchanged. On the first call, DeviceProfile decides
         * from the current camera and rotation whether width and height are exchanged. Later, a
         * change of 90 or 270 degrees exchanges them: 0 to 90 gives -90 % 180 ≠ 0, so they swap,
         * while 90 to 270 gives -180 % 180 = 0, so they stay.
         */
        public void fixSize(int degrees) {
            if (rot == degrees) {
                return;
            }
            
            if (rot == -1) {
                // initialize
                if (DeviceProfile.changePreviewDimensions(ControlUnit.getCurrentCamera(), degrees)) {
                    // Inside Size this calls Size.swap, exchanging w and h, not the view's surface
                    // swap.
                    swap();
                }
            }
            else if ((rot - degrees) % 180 != 0) {
                // row 0, col 0 and row 180, col 180 is same size
                // row 0, col 90 and row 180, col 270 is same size
                // otherwise, swap row/col
                swap();
            }
            rot = degrees; 
        }
        
        public void swap() {
            int tmp = w;
            w = h;
            h = tmp;
        }

        @Override
        public String toString() {
            return w + "," + h;
        }
    }
}
