/*
 * Shows the lower screen on a secondary Android display. The first display that is on and is not
 * the activity's own gets a Presentation holding a SurfaceView, whose surface, size and touches
 * are passed to native code. The constructor registers for display events on a main-thread handler
 * and starts a 250 ms poll of displayWanted. Both paths call refresh, which opens, moves or
 * dismisses the presentation. close sets the flag that stops the poll and refresh, then releases
 * the touch and the native surface.
 */
package org.garsanex.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Shows the lower screen on a secondary Android display while native code wants it.
 */
final class RetunedDualScreen implements DisplayManager.DisplayListener {
    private final Activity activity;
    private final DisplayManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Presentation lower;
    /**
     * Once true, the polling runnable stops rescheduling itself and refresh does nothing.
     */
    private boolean closed = false;
    /**
     * Starts true so the first refresh can open a display before native code has been polled.
     */
    private boolean wanted = true;

    private final static class Lower extends Presentation
            implements SurfaceHolder.Callback {
        private SurfaceView view;

        Lower(Activity context, Display display) { super(context, display); }

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            view = new SurfaceView(getContext());
            FrameLayout root =
                    new FrameLayout(getContext());
            root.addView(view);
            // Added after the surface view, so the equipment strip is drawn above it and sees
            // touches first.
            root.addView(new RetunedEquipmentStrip(getContext()));
            setContentView(root);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            view.getHolder().addCallback(this);
            view.setOnTouchListener((ignored, event) -> {
                boolean finger = event.getActionMasked()
                        != MotionEvent.ACTION_UP
                        && event.getActionMasked()
                        != MotionEvent.ACTION_CANCEL;
                float width = view.getWidth();
                float height = view.getHeight();
                // Fits a 4:3 area into the view: for a 1000 by 1000 view the area is 1000 by 750,
                // with no horizontal offset.
                float surfaceWidth = Math.min(width, height * 4f / 3f);
                float surfaceHeight = surfaceWidth * 3f / 4f;
                float x = event.getX() - (width - surfaceWidth) / 2f;
                // With the equipment panel on, the screen area sits at the top and leaves room
                // below for the strip. Otherwise it is centred vertically, 125 pixels down in the
                // example above.
                float y = event.getY() - (RetunedEquipmentStrip.panelEnabled()
                        ? 0f : (height - surfaceHeight) / 2f);
                boolean inside = surfaceWidth > 0 && surfaceHeight > 0
                        && x >= 0 && y >= 0
                        && x < surfaceWidth && y < surfaceHeight;
                // Scales to a 320 by 240 grid: a touch at (500, 375) inside a 1000 by 750 area
                // gives (160, 120).
                int touchX = inside ? (int) (x / surfaceWidth * 320f) : 0;
                int touchY = inside ? (int) (y / surfaceHeight * 240f) : 0;
                // Touches outside the area, and up or cancel events, are reported as released at
                // (0, 0).
                touch(touchX, touchY, finger && inside);
                return true;
            });
        }

        @Override public void surfaceCreated(SurfaceHolder holder) {
            surface(holder.getSurface());
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            // The size goes to native code before the new surface.
            size(view.getWidth(), view.getHeight());
            surface(holder.getSurface());
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases any held touch before the surface is withdrawn.
            touch(0, 0, false);
            surface(null);
            size(0, 0);
        }
    }

    RetunedDualScreen(Activity activity) {
        this.activity = activity;
        this.manager = (DisplayManager) activity.getSystemService(
                Context.DISPLAY_SERVICE);
        manager.registerDisplayListener(this, handler);
        refresh();
        handler.post(new Runnable() {
            @Override public void run() {
                if (closed) return;
                boolean current = displayWanted();
                if (current != wanted) {
                    wanted = current;
                    refresh();
                }
                handler.postDelayed(this, 250);
            }
        });
    }

    private void refresh() {
        if (closed) return;
        Display best = null;
        for (Display display : manager.getDisplays()) {
            // When native code does not want the lower screen, no display qualifies, so an open
            // presentation is dismissed below.
            if (!wanted || display.getDisplayId()
                    == activity.getWindowManager().getDefaultDisplay()
                        .getDisplayId()
                    || display.getState() != Display.STATE_ON) continue;
            best = display;
            break;
        }
        // Dismissed when no display qualifies or the chosen display differs from the one it is on;
        // a new one is then opened on the chosen display.
        if (lower != null && (best == null
                || lower.getDisplay().getDisplayId()
                    != best.getDisplayId())) {
            lower.dismiss();
            lower = null;
        }
        if (lower == null && best != null) {
            Log.i("ReTunedDual", "Opening lower display "
                    + best.getDisplayId() + " " + best.getName());
            lower = new Lower(activity, best);
            // Not focusable, so key input stays with the activity while this display is kept
            // awake.
            lower.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            lower.show();
        }
    }

    void close() {
        closed = true;
        manager.unregisterDisplayListener(this);
        // Native code is told the touch is released and the surface is gone, even if no
        // presentation was open.
        touch(0, 0, false);
        if (lower != null) {
            lower.dismiss();
            lower = null;
        }
        surface(null);
    }

    @Override public void onDisplayAdded(int id) { refresh(); }

    @Override public void onDisplayChanged(int id) { refresh(); }

    @Override public void onDisplayRemoved(int id) { refresh(); }

    /**
     * Implemented in native code; displayWanted is polled on the main thread every 250 ms.
     */
    static native void size(int width, int height);
    static native void surface(Surface surface);
    static native boolean displayWanted();
    static native void touch(int x, int y, boolean pressed);
}
