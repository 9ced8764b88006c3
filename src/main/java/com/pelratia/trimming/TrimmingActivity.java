/*
 * A crop screen for wallpapers. Subclasses supply loadBitmap and saveBitmap. onCreate asks for a
 * square picture that covers both the wallpaper's desired size and the display, and cancels if
 * none comes. FrameView draws that picture and turns drags into frameOffset, in the picture's
 * pixels. onClick reads the same frameOffset to build the crop rectangle, so the view and the
 * result always agree. Because the drag works in picture pixels, not view pixels, a layout change
 * never moves the crop.
 */
package com.pelratia.trimming;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvelio.android.graphics.BitmapUtils;

/**
 * Crops a square out of a picture: the picture is fitted to the window under a square frame, as
 * tall or as wide as its shorter side, which the user drags along the longer side. OK hands the
 * frame to saveBitmap in the picture's pixels.
 */
public abstract class TrimmingActivity extends Activity implements View.OnClickListener {
    /**
     * Set once in onCreate. When it is null the activity finishes before any view exists, so
     * FrameView and onClick never see null.
     */
    private Bitmap bitmap;
    private Button okButton;
    /** Where the frame starts along the picture's longer side, in the picture's pixels. */
    private float frameOffset;

    /**
     * Asked for a square of the side computed in onCreate; returning null ends the screen with
     * RESULT_CANCELED.
     */
    protected abstract Bitmap loadBitmap(int width, int height);

    /**
     * Width and height both equal the picture's shorter side, and one of left or top is always 0.
     */
    protected abstract void saveBitmap(Bitmap bitmap, int left, int top, int width, int height);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size that the wallpaper wants, as SelectPictureListener asks for it.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: desired 960x800 on a 480x800 display gives max(960, 480) = 960 and max(800,
        // 800) = 800, so the side is 960.
        int size = Math.max(Math.max(wallpaperManager.getDesiredMinimumWidth(), metrics.widthPixels),
                            Math.max(wallpaperManager.getDesiredMinimumHeight(), metrics.heightPixels));
        bitmap = loadBitmap(size, size);
        // Returning before setContentView keeps FrameView from ever drawing without a picture.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(this);
        LinearLayout buttons = new LinearLayout(this);
        // Width 0 with weight 1 on both buttons splits the row in half.
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the picture all the height the button row leaves.
        layout.addView(new FrameView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public void onClick(View view) {
        // Compared by identity, so any view other than OK, such as Cancel, cancels.
        if (view == okButton) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            boolean wide = bitmap.getWidth() > bitmap.getHeight();
            // Example: an 800x600 picture has side 600 and range 200; frameOffset 123.6 rounds to
            // 124, so the crop is 124..724 across and 0..600 down.
            int offset = Math.round(frameOffset);
            saveBitmap(bitmap, wide ? offset : 0, wide ? 0 : offset, side, side);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Shows the picture with the frame, and moves the frame with a drag. */
    private final class FrameView extends View {
        /**
         * One paint serves both the picture and the frame; onDraw switches its style between FILL
         * and STROKE.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        /**
         * Updated on every event, DOWN included, so the first MOVE is measured from the touch
         * point.
         */
        private float lastX;
        private float lastY;

        FrameView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
        }

        /**
         * View pixels per picture pixel. onDraw and onTouchEvent both call this, so drawing and
         * dragging use the same ratio.
         */
        private double scale() {
            return BitmapUtils.computeScale(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight(), false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // saveBitmap may have recycled the picture while the screen closes.
            if (bitmap.isRecycled()) {
                return;
            }
            float scale = (float) scale();
            // Centres the picture. With scale 0.6, an 800x600 picture in a 480x700 view gives left
            // (480 - 480) / 2 = 0 and top (700 - 360) / 2 = 170.
            float left = (getWidth() - bitmap.getWidth() * scale) / 2;
            float top = (getHeight() - bitmap.getHeight() * scale) / 2;
            rect.set(left, top, getWidth() - left, getHeight() - top);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawBitmap(bitmap, null, rect, paint);
            // The frame side in view pixels, for example 600 x 0.6 = 360.
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight()) * scale;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // frameOffset is in picture pixels, so it is scaled before being added.
                left += frameOffset * scale;
            } else {
                top += frameOffset * scale;
            }
            rect.set(left, top, left + side, top + side);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN and UP only record the position, so a new touch never makes the frame jump.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                boolean wide = bitmap.getWidth() > bitmap.getHeight();
                // Example: a 30 pixel drag at scale 0.6 moves the frame 50 picture pixels.
                float moved = (wide ? event.getX() - lastX : event.getY() - lastY) / (float) scale();
                // For a square picture the range is 0, so the frame stays put.
                float range = Math.abs(bitmap.getWidth() - bitmap.getHeight());
                frameOffset = Math.max(0, Math.min(range, frameOffset + moved));
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            // Returning true for DOWN keeps the later MOVE events of the gesture coming to this
            // view.
            return true;
        }
    }
}
