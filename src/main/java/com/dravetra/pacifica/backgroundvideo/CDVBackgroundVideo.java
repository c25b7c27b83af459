/*
 * Plays a looping video behind the Cordova web view, inside a container that holds a video
 * SurfaceView with a second SurfaceView above it for a blurred still of the paused frame.
 * JavaScript reaches the plugin through execute, which plays, pauses, swaps the video, reports
 * duration or position, or toggles the blur. Pausing starts a worker thread that grabs the current
 * frame, blurs it with RenderScript and fades it in. Playing starts a second thread that stops the
 * first and fades the image out. The chosen video and blur method are kept in SharedPreferences,
 * and initialize reads them before any view or player is built.
 */
package com.dravetra.pacifica.backgroundvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;

/**
 * Implements OnPreparedListener so that onPrepared can size the video view and start playback once
 * prepareAsync finishes.
 */
public class CDVBackgroundVideo extends CordovaPlugin implements MediaPlayer.OnPreparedListener {
    private static final String LOGTAG = "CDVBackgroundVideo";

    /**
     * Null between destroyMediaPlayer and the next createMediaPlayer; the video surface's
     * callbacks destroy and rebuild it with the surface.
     */
    private MediaPlayer mp;
    private CordovaWebView webView;
    private SurfaceView surfaceView;
    private SurfaceView imageView;
    /**
     * Stops prepareAsync from being called twice on the same player when the surface is created
     * again.
     */
    private boolean prepareCalled = false;
    /**
     * Set only in onPrepared; until then play and pause do nothing and the duration and position
     * queries report 0.
     */
    private boolean prepareFinished = false;
    private String customVideo;
    /**
     * The URI last handed to the player; the blur thread opens this same source with its own
     * retriever.
     */
    private Uri playerSource;
    private BLUR_METHOD blurMethod = BLUR_METHOD.LIGHT;
    /**
     * Mirrors the stored preference; null means the default resource video is in use.
     */
    private String lastDisplayedVideo = null;
    private BLUR_METHOD lastDisplayedBlur = blurMethod;
    private boolean blurEnabled = true;
    private Thread blurThread = null;
    private Thread clearThread = null;
    /**
     * Written and read only through the synchronized getBlurImage and setBlurImage, since the blur
     * and clear threads share it.
     */
    private Bitmap croppedBlurImage;
    /**
     * Alpha of the last frame the fade-in drew, from 0 up to 246 (255 * 29 / 30); the fade-out
     * scales from it, so a fade-in cut short fades out from where it stopped.
     */
    private int blurAlpha = 0;
    private FrameLayout bgContainer;
    /**
     * Set by pause and cleared by play; it outlives player recreation, so onPrepared pauses a
     * rebuilt player again while it is set.
     */
    private boolean paused = false;
    private SharedPreferences pacificaBGVideoPreferences;

    private static final String BACKGROUND_PREFERENCE = "lastDisplayedBGVideo";
    private static final String BLUR_METHOD_PREFERENCE = "blurTypeBGVideo";

    public CDVBackgroundVideo()
    {
        Log.d(LOGTAG, "CDVBackgroundVideo created");
    }
    /**
     * customVideo is used once and then cleared. Later calls resolve from lastDisplayedVideo or
     * the default. The blur thread reads playerSource instead, the source the player was given.
     * Only sources that are not android.resource URIs are persisted. Choosing a resource source
     * erases the stored video and blur method and resets the blur to LIGHT.
     */
    private Uri getMediaSource() {
        String source = customVideo;
        if (source == null) {
            // A stored resource URI counts as no stored video, so the default source is used.
            if (lastDisplayedVideo == null || lastDisplayedVideo.startsWith("android.resource")) {
                source = getDefaultSource();
            } else {
                source = lastDisplayedVideo;
            }
        }
        customVideo = null;
        // Preferences are written only when the source or blur method differs from what is stored;
        // rebuilding with the same video and blur skips the commit.
        if (lastDisplayedVideo == null || !lastDisplayedVideo.equals(source) || lastDisplayedBlur != blurMethod) {
            if (source.startsWith("android.resource")) {
                lastDisplayedVideo = null;
                lastDisplayedBlur = BLUR_METHOD.LIGHT;
                SharedPreferences.Editor editor = pacificaBGVideoPreferences.edit();
                editor.remove(BACKGROUND_PREFERENCE);
                editor.remove(BLUR_METHOD_PREFERENCE);
                editor.commit();
            } else {
                lastDisplayedVideo = source;
                lastDisplayedBlur = blurMethod;
                SharedPreferences.Editor editor = pacificaBGVideoPreferences.edit();
                editor.putString(BACKGROUND_PREFERENCE, lastDisplayedVideo);
                editor.putString(BLUR_METHOD_PREFERENCE, lastDisplayedBlur.toString());
                editor.commit();
            }
        }
        return Uri.parse(source);
    }
    /**
     * Nulling mp lets the next createMediaPlayer build a fresh player with both prepare flags
     * reset.
     */
    public void destroyMediaPlayer() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }
    /**
     * Does nothing while a player exists, so surfaceCreated and onReset can call it freely.
     * Preparation is left to surfaceCreated, which first attaches the display.
     */
    public void createMediaPlayer() {
        if (mp == null) {
            // Create MediaPlayer
            prepareCalled = false;
            prepareFinished = false;
            mp = new MediaPlayer();
            mp.setLooping(true);
            mp.setOnPreparedListener(this);
            try {
                playerSource = getMediaSource();
                mp.setDataSource(this.webView.getContext(), playerSource);
            } catch (IOException e) {
                Log.e(LOGTAG, "Error setting data source", e);
                // Clearing both fields makes the retry resolve to the default source, which also
                // erases the stored video and blur method.
                customVideo = null;
                lastDisplayedVideo = null;
                try {
                    playerSource = getMediaSource();
                    mp.setDataSource(this.webView.getContext(), playerSource);
                } catch (IOException ex) {
                    Log.e(LOGTAG, "Error reverting data source", ex);
                }
            }
        }
    }
    /**
     * In a FrameLayout the child at index 0 is drawn first, so re-adding it there puts it beneath
     * its siblings. A view without a parent is left alone.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
    /**
     * Uses the web view itself when it is a FrameLayout, otherwise its parent, which must then be
     * a FrameLayout or the cast throws.
     */
    private FrameLayout getFrameLayout() {
        FrameLayout frameLayout;
        if (webView.getView() instanceof FrameLayout) {
            frameLayout = (FrameLayout) this.webView.getView();
        }
        else {
            frameLayout = (FrameLayout) this.webView.getView().getParent();
        }
        return frameLayout;
    }
    /**
     * Adds the video surface before the blur surface so the blur is drawn above the video. The
     * player is created here, but it is prepared only once the video surface exists.
     */
    private void createViews() {
        final FrameLayout frameLayout = getFrameLayout();
        // Create container
        bgContainer = new FrameLayout(frameLayout.getContext());
        bgContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Create media view
        surfaceView = new SurfaceView(frameLayout.getContext());
        // The video surface stays behind the window, and the blur surface's media-overlay flag
        // places it above the video surface but still beneath the window.
        surfaceView.setZOrderOnTop(false);
        surfaceView.setZOrderMediaOverlay(false);
        // Create blur view
        imageView = new SurfaceView(frameLayout.getContext());
        imageView.setZOrderMediaOverlay(true);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Create MediaPlayer
        createMediaPlayer();
        // Add callback methods
        imageView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Canvas canvas = null;
                try {
                    // A transparent format lets undrawn pixels show the video through, and the
                    // first frame is cleared to transparent.
                    holder.setFormat(PixelFormat.TRANSPARENT);
                    canvas = holder.lockCanvas();
                    canvas.drawColor(Color.TRANSPARENT);
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(LOGTAG, "IMAGE surface changed  format: " + format + " width: " + width + " height: " + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // Ties the player's life to the video surface: destroying the surface releases the player,
        // and creating it builds a player, attaches the display and prepares once.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                Log.e(LOGTAG, "surface destroyed");
                destroyMediaPlayer();
            }
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.d(LOGTAG, "surface created");
                createMediaPlayer();
                mp.setDisplay(surfaceView.getHolder());
                if (!prepareCalled) {
                    mp.prepareAsync();
                    prepareCalled = true;
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                Log.d(LOGTAG, "MEDIA surface changed  format: " + format + " width: " + width + " height: " + height);
            }
        });
        // When the first child is a SystemWebView or a class whose name contains "XWalk", the
        // container is moved to index 0 so the web view is drawn over it.
        boolean sendToBack = false;
        if (frameLayout.getChildCount() > 0) {
            View child = frameLayout.getChildAt(0);
            String className = child.getClass().getName();
            if (className.contains("XWalk") || child instanceof SystemWebView) {
                sendToBack = true;
            }
        }
        bgContainer.addView(surfaceView);
        bgContainer.addView(imageView);
        frameLayout.addView(bgContainer);
        if (sendToBack) {
            sendViewToBack(bgContainer);
        }
    }
    /**
     * Runs on the UI thread because it changes the view tree. The rebuilt player's getMediaSource
     * consumes the customVideo that setVideo stored.
     */
    public void recreateVideoView() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyMediaPlayer();
                if (bgContainer != null) {
                    getFrameLayout().removeView(bgContainer);
                }
                createViews();
            }
        });
    }
    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        Log.d(LOGTAG, "CDVBackgroundVideo pluginInitialize called");
        pacificaBGVideoPreferences = cordova.getActivity().getSharedPreferences("pacificaBGVideoPreferences", Context.MODE_PRIVATE);
        lastDisplayedVideo = pacificaBGVideoPreferences.getString(BACKGROUND_PREFERENCE, null);
        if (lastDisplayedVideo != null && lastDisplayedVideo.contains("android.resource")) {
            lastDisplayedVideo = null;
        }
        else {
            String blurString = pacificaBGVideoPreferences.getString(BLUR_METHOD_PREFERENCE, null);
            if (blurString != null) {
                try {
                    blurMethod = BLUR_METHOD.valueOf(blurString);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Error retrieving blur method.", e);
                }
            }
        }
        // Must be assigned before createViews, which reads the web view's view and context.
        this.webView = webView;

        final View view = webView.getView();
        // No views or player are built here when the web view is not a ViewGroup.
        if (view instanceof ViewGroup) {
            createViews();
            // Clear the backgrounds of the web view and its parents so this view will show through
            ViewParent parent = (ViewGroup)view;
            // Walks up through every ancestor and makes each ViewGroup transparent, so nothing
            // above the video paints over it.
            while (parent != null) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).setBackgroundColor(Color.TRANSPARENT);
                }
                parent = parent.getParent();
            }
        }
    }
    @Override
    public void onReset() {
        createMediaPlayer();
        super.onReset();
    }
    @Override
    public void onDestroy() {
        destroyMediaPlayer();
        super.onDestroy();
    }
    @Override
    public void onPrepared(MediaPlayer player) {
        // Adjust SurfaceView layout params
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        float videoHeight = mp.getVideoHeight();
        int viewHeight = this.webView.getView().getHeight();
        float ratio = viewHeight / videoHeight;
        layoutParams.width = (int) (mp.getVideoWidth() * ratio);
        layoutParams.height = viewHeight;
        surfaceView.setLayoutParams(layoutParams);
        mp.start();
        // Set before the paused check, because pause returns early unless prepareFinished is true.
        prepareFinished = true;
        if (paused) {
            this.pause();
        }
    }
    /**
     * LIGHT only blurs the frame; DARK also halves each colour channel after blurring.
     */
    private enum BLUR_METHOD {
        LIGHT,
        DARK
    }
    /**
     * Also serves as the marker for the default video: getMediaSource and initialize treat any
     * android.resource source as "nothing stored".
     */
    private String getDefaultSource() {
        return "android.resource://com.dravetra.pacifica/2131755012";
    }
    /**
     * Reads the position on the calling thread, then does the work on a new thread: it waits out
     * any fade-out, fetches the frame, blurs it, optionally darkens it, fades it in over 30 steps
     * and stores it for a later fade-out.
     */
    private void createBlur() {
        if (blurEnabled) {
            int position = mp.getCurrentPosition();
            if (position < 0) {
                position = 0;
            }
            // getCurrentPosition reports milliseconds and getFrameAtTime expects microseconds:
            // 12,345 ms becomes 12,345,000. The int product stays in range for positions up to
            // 2,147,483 ms.
            position *= 1000;
            final int microSeconds = position;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Clear the current blur
                    clearBlur(false);
                    long t1 = System.currentTimeMillis();
                    // Create retriever
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(webView.getContext(), playerSource);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Could not open file.", e);
                        try {
                            retriever.release();
                        } catch (IOException ex) {
                            Log.e(LOGTAG, "Could not release retriever.", ex);
                        }
                        return;
                    }
                    // Get the current bitmap from the video
                    Bitmap image = retriever.getFrameAtTime(microSeconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        Log.e(LOGTAG, "Could not release retriever.", e);
                    }
                    if (image == null) {
                        return;
                    }
                    long t2 = System.currentTimeMillis();
                    Log.d(LOGTAG, "Time to get image from video: " + (t2 - t1));
                    // Convert to ARGB_8888
                    final Bitmap output = image.copy(Bitmap.Config.ARGB_8888, true);
                    // Resize to increase performance
                    final Bitmap input = Bitmap.createScaledBitmap(output, image.getWidth() / 2, image.getHeight() / 2, true);
                    long t3 = System.currentTimeMillis();
                    Log.d(LOGTAG, "Time to get reformatted bitmap: " + (t3 - t2));
                    // ScriptIntrinsicBlur caps the radius at 25, so three passes are stacked for a
                    // stronger blur. Each pass copies its result back into input, which the next
                    // pass reads.
                    for (int i = 0; i < 3; i++) {
                        RenderScript rs = RenderScript.create(webView.getContext());
                        Allocation inputAlloc = Allocation.createFromBitmap(rs, input, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                        Allocation outputAlloc = Allocation.createTyped(rs, inputAlloc.getType());
                        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                        script.setRadius(25.0f);
                        script.setInput(inputAlloc);
                        script.forEach(outputAlloc);
                        outputAlloc.copyTo(input);
                        rs.destroy();

                        long t4 = System.currentTimeMillis();
                        Log.d(LOGTAG, "Time to blur image: " + (t4 - t3));
                        t3 = t4;
                    }
                    // The 3x3 matrix scales red, green and blue by 0.5 and leaves alpha as it is,
                    // so a channel value of 200 becomes 100.
                    if (blurMethod == BLUR_METHOD.DARK) {
                        RenderScript rs = RenderScript.create(webView.getContext());
                        Allocation inputAlloc = Allocation.createFromBitmap(rs, input, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                        Allocation outputAlloc = Allocation.createTyped(rs, inputAlloc.getType());
                        ScriptIntrinsicColorMatrix scriptColorMatrix = ScriptIntrinsicColorMatrix.create(rs, Element.U8_4(rs));
                        float[] colorMatrix = new float[]{
                                0.5f, 0f, 0f,
                                0f, 0.5f, 0f,
                                0f, 0f, 0.5f
                        };
                        scriptColorMatrix.setColorMatrix(new Matrix3f(colorMatrix));
                        scriptColorMatrix.forEach(inputAlloc, outputAlloc);
                        outputAlloc.copyTo(input);
                        rs.destroy();
                    }
                    // Fade the blur in
                    for (int alpha = 0; alpha < 30; alpha++) {
                        // An interrupt from a fade-out stops the fade-in here. The image is stored
                        // so that the fade-out fades what was drawn.
                        if (Thread.interrupted()) {
                            setBlurImage(input);
                            return;
                        }
                        // Get the blur image height and width
                        int blurWidth = (webView.getView().getWidth() * input.getHeight()) / webView.getView().getHeight();
                        int blurHeight = input.getHeight();
                        // Create the canvas
                        Canvas canvas = null;
                        try {
                            if (imageView.getHolder().getSurface().isValid()) {
                                canvas = imageView.getHolder().lockCanvas();
                            } else {
                                // When the surface is not valid the thread ends without storing
                                // the image, so a later fade-out finds nothing to fade.
                                return;
                            }
                            if (canvas != null) {
                                // Create the source and destination Rect
                                Rect src = new Rect(0, 0, blurWidth, blurHeight);
                                Rect dst = new Rect(0, 0, webView.getView().getWidth(), webView.getView().getHeight());
                                // Create the paint
                                Paint paint = new Paint();
                                // For example, step 15 gives (int) (255 * 0.5) = 127.
                                blurAlpha = (int) (255.0f * (alpha / 30f));
                                paint.setAlpha(blurAlpha);
                                // Draw the image
                                canvas.drawBitmap(input, src, dst, paint);
                            }
                        } finally {
                            if (canvas != null) {
                                imageView.getHolder().unlockCanvasAndPost(canvas);
                            }
                        }
                        // Sleep
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            setBlurImage(input);
                            return;
                        }
                    }
                    // Set the blur image
                    setBlurImage(input);
                }
            };
            blurThread = new Thread(runnable);
            blurThread.start();
        }
    }
    /**
     * Always stops a running fade-out and waits for it, blocking the caller until it ends. Only
     * when createClear is true does it start a new fade-out thread; the blur thread passes false.
     */
    private void clearBlur(boolean createClear) {
        // See if the clear thread is still running
        if (clearThread != null && clearThread.isAlive()) {
            // Interrupt the clear thread
            clearThread.interrupt();
            // Wait for the clear thread to finish
            try {
                clearThread.join();
            } catch (InterruptedException e) {
            }
        }
        if (createClear) {
            // Make sure there is a blur image to fade out, or a blur thread that is drawing one
            if (getBlurImage() == null && (blurThread == null || !blurThread.isAlive())) {
                return;
            }
            // Create the unblur thread
            clearThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Shut down the blur thread
                    if (blurThread != null && blurThread.isAlive()) {
                        // Interrupt the blur thread
                        blurThread.interrupt();
                        // Wait for the blur thread to destroy itself
                        try {
                            blurThread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Get the blur image. A blur thread that ended before drawing left none.
                    Bitmap image = getBlurImage();
                    if (image == null) {
                        return;
                    }
                    // Fade the blur out
                    for (int alpha = 29; alpha >= 0; alpha--) {
                        // Get the blur image height and width
                        int blurWidth = (webView.getView().getWidth() * image.getHeight()) / webView.getView().getHeight();
                        int blurHeight = image.getHeight();
                        // Create the canvas
                        Canvas canvas = null;
                        try {
                            if (imageView.getHolder().getSurface().isValid()) {
                                canvas = imageView.getHolder().lockCanvas();
                            } else {
                                return;
                            }
                            if (canvas != null) {
                                // Clearing first means each lower alpha really shows less;
                                // otherwise the previous, more opaque frame would stay behind the
                                // new one.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                // Create the source and destination Rect
                                Rect src = new Rect(0, 0, blurWidth, blurHeight);
                                Rect dst = new Rect(0, 0, webView.getView().getWidth(), webView.getView().getHeight());
                                // Create the paint
                                Paint paint = new Paint();
                                int newAlpha = (int) (blurAlpha * (alpha / 30f));
                                paint.setAlpha(newAlpha);
                                // Draw the image
                                canvas.drawBitmap(image, src, dst, paint);
                            }
                        } finally {
                            if (canvas != null) {
                                imageView.getHolder().unlockCanvasAndPost(canvas);
                            }
                        }
                        // Sleep
                        try {
                            // The interrupt is swallowed and the loop goes on, so a caller joining
                            // this thread waits for the whole fade-out.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                    }
                    // The blur is gone, so a later fade-out has nothing to fade, and a fade-in
                    // stopped before its first frame leaves nothing shown.
                    setBlurImage(null);
                    blurAlpha = 0;
                }
            });
            clearThread.start();
        }
    }
    /**
     * Acts only on a prepared, playing player. Otherwise paused stays as it was and no blur is
     * made.
     */
    private void pause() {
        if (mp != null && mp.isPlaying() && prepareFinished) {
            mp.pause();
            paused = true;
            createBlur();
        }
    }
    /**
     * Restarting playback starts a fade-out of the blur, which also stops a fade-in still in
     * progress.
     */
    private void play() {
        if (mp != null && !mp.isPlaying() && prepareFinished) {
            mp.start();
            paused = false;
            clearBlur(true);
        }
    }
    /**
     * Enabling while paused draws a blur at once; disabling fades out any blur shown or being
     * drawn.
     */
    private void setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
        if (enabled) {
            if (paused) {
                createBlur();
            }
        } else {
            clearBlur(true);
        }
    }
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.d(LOGTAG, "CDVBackgroundVideo execute called: " + action);
        if ("play".equals(action)) {
            this.play();
            callbackContext.success();
        } else if ("pause".equals(action)) {
            this.pause();
            callbackContext.success();
        } else if ("setVideo".equals(action)) {
            // The local shadows the field, which is set only after the comparison below decides
            // the view must change.
            String customVideo = null;
            if (args.length() > 0) {
                try {
                    customVideo = args.getString(0);
                    if (args.length() > 1) {
                        // The second argument is upper-cased, so "dark" selects DARK; an unknown
                        // name throws and is caught below.
                        blurMethod = BLUR_METHOD.valueOf(args.getString(1).toUpperCase());
                    }
                } catch (Exception e) {
                    LOG.e(LOGTAG, "Error parsing video location", e);
                    this.customVideo = null;
                }
            }
            else {
                // With no arguments the default video and LIGHT are requested.
                customVideo = getDefaultSource();
                blurMethod = BLUR_METHOD.LIGHT;
            }
            // Skips the rebuild when the requested video and blur match what is shown. A request
            // for the default while lastDisplayedVideo is null does not match, since customVideo
            // then holds the default string rather than null, so the view is rebuilt.
            if (
                    ((lastDisplayedVideo == null && customVideo == null) || (lastDisplayedVideo != null && lastDisplayedVideo.equals(customVideo))) &&
                            ((lastDisplayedBlur == null && blurMethod == null) || lastDisplayedBlur == blurMethod)
                    ) {
                callbackContext.success();
                return true;
            }
            this.customVideo = customVideo;
            recreateVideoView();
            callbackContext.success();
        } else if ("getVideoDuration".equals(action)) {
            int length = 0;
            if (mp != null && prepareFinished) {
                length = mp.getDuration() / 1000;
            }
            callbackContext.success(length);
        } else if ("getVideoPosition".equals(action)) {
            int current = 0;
            if (mp != null && prepareFinished) {
                current = mp.getCurrentPosition() / 1000;
            }
            callbackContext.success(current);
        } else if ("setBlurEnabled".equals(action)) {
            try {
                this.setBlurEnabled(args.getBoolean(0));
                callbackContext.success();
            } catch (Exception e) {
                LOG.e(LOGTAG, "Error setting blur enabled.", e);
                callbackContext.error("Error setting blur enabled.");
            }
        } else if ("isBlurAvailable".equals(action)) {
                // Always answers with the string "true", not a boolean.
                callbackContext.success("true");
        } else {
            callbackContext.success();
        }
        return true;
    }
    // This method is called from another thread and should be synchronized to keep it from being called at the same time as setBlurImage...
    private synchronized Bitmap getBlurImage() {
        return croppedBlurImage;
    }
    // This method is called from another thread and should be synchronized to keep it from being called at the same time as getBlurImage...
    private synchronized void setBlurImage(Bitmap image) {
        croppedBlurImage = image;
    }
}
