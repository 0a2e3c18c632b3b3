/*
 * Shows one channel photo full screen with pinch, double-tap and drag zoom. decode reads only the
 * JPEG's bounds first and picks a power-of-two sample size with sample. It then decodes for real
 * and rechecks that neither side exceeds the limit. ZoomImage keeps a fit-to-view scale (base), a
 * user zoom clamped to 1..5, and an offset that clampOffset keeps centred or covering the view.
 * Dismissing the dialog runs release, which recycles the bitmap.
 */
package com.ixtetix.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;

final class ChannelPhotoViewer extends Dialog {
    static final int MAX_BYTES = 450_000, MAX_SIDE = 2_048; Bitmap bitmap; ZoomImage image;

    ChannelPhotoViewer(Context context, String encoded) throws Exception {
        super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen); bitmap = decode(encoded, MAX_SIDE);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        // Pads the root by the system window insets so the close button and image clear the system
        // bars.
        root.setOnApplyWindowInsetsListener((v, c) -> { v.setPadding(c.getSystemWindowInsetLeft(),c.getSystemWindowInsetTop(),c.getSystemWindowInsetRight(),c.getSystemWindowInsetBottom()); return c; });
        Button close = new Button(context); close.setText(L10n.t("Close")); close.setOnClickListener(v -> dismiss());
        root.addView(close, new LinearLayout.LayoutParams(-1, -2)); root.addView(image = new ZoomImage(context, bitmap), new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root); setOnDismissListener(d -> release());
    }

    /**
     * Returns the smallest power-of-two divisor that brings both sides, rounded up, within
     * maxSide. For 5000×3000 and 2048, sample 2 gives 2500, which is too big, and sample 4 gives
     * 1250 and 750, so 4 is returned. long arithmetic keeps the sum from overflowing.
     */
    static int sample(int width, int height, int maxSide) throws Exception {
        ChannelCrypto.require(width > 0 && height > 0 && maxSide > 0 && maxSide <= MAX_SIDE); int sample = 1;
        while (((long)width + sample - 1) / sample > maxSide || ((long)height + sample - 1) / sample > maxSide) { ChannelCrypto.require(sample < (1 << 29)); sample *= 2; }
        return sample;
    }

    static Bitmap decode(String encoded, int maxSide) throws Exception {
        // The base64 length bound, 600,004 characters, is checked before decoding.
        ChannelCrypto.require(encoded != null && encoded.length() <= (MAX_BYTES / 3) * 4 + 4); byte[] bytes = Crypto.dec(encoded);
        // The decoded bytes are zeroed in finally whether or not decoding succeeds.
        try {
            ChannelCrypto.require(bytes.length >= 4 && bytes.length <= MAX_BYTES && (bytes[0] & 255) == 255 && (bytes[1] & 255) == 216 && (bytes[bytes.length-2] & 255) == 255 && (bytes[bytes.length-1] & 255) == 217);
            // This first pass only fills outWidth and outHeight. Unreadable data leaves them
            // non-positive, and sample rejects that.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); options.inSampleSize = sample(options.outWidth, options.outHeight, maxSide); options.inJustDecodeBounds = false; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); ChannelCrypto.require(result != null);
            // The decoded size is checked again, and an oversized bitmap is recycled before
            // throwing so it is not left allocated.
            if (result.getWidth() > maxSide || result.getHeight() > maxSide) { result.recycle(); throw new SecurityException("Photo exceeds decoded size limit"); }
            return result;
        } finally { Arrays.fill(bytes, (byte)0); }
    }

    /**
     * The view drops its reference first, so a redraw never reaches the recycled bitmap. Nulling
     * both fields makes a second call do nothing.
     */
    void release() { if (image != null) { image.release(); image = null; } if (bitmap != null && !bitmap.isRecycled()) { bitmap.recycle(); bitmap = null; } }

    static final class ZoomImage extends View {
        /**
         * base fits the bitmap to the view, zoom multiplies base, and x, y are the drawn image's
         * top-left corner in view pixels.
         */
        Bitmap bitmap; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float base = 1f, zoom = 1f, x, y, lastX, lastY; boolean dragging; final ScaleGestureDetector scale; final GestureDetector gestures;
        /**
         * A double tap returns to 1 from any zoom above 1.1 and otherwise jumps to 3. onDown
         * returns true so the detector keeps receiving the tap sequence.
         */
        ZoomImage(Context context, Bitmap image) { super(context); bitmap = image; setContentDescription(L10n.t("Photo")); setFocusable(true); scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() { public boolean onScale(ScaleGestureDetector d) { resize(clampZoom(zoom*d.getScaleFactor()), d.getFocusX(), d.getFocusY()); return true; } }); gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() { public boolean onDown(MotionEvent e) { return true; } public boolean onDoubleTap(MotionEvent e) { resize(zoom > 1.1f ? 1f : 3f, e.getX(), e.getY()); return true; } }); }
        void release() { bitmap = null; invalidate(); }
        /**
         * For a 1000×500 bitmap in a 500×800 view, base is min(0.5, 1.6) = 0.5, so the image draws
         * at 500×250 with y = 275. Zoom resets to 1 on every size change.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) { if (bitmap == null) return; base = Math.min(w/(float)bitmap.getWidth(), h/(float)bitmap.getHeight()); zoom = 1f; x = (w - bitmap.getWidth()*base)/2f; y = (h - bitmap.getHeight()*base)/2f; invalidate(); }
        /**
         * Scales about the pivot so the image point under it stays still: x' = pivot − (pivot − x)
         * × next/zoom.
         */
        void resize(float next, float pivotX, float pivotY) { if (bitmap==null || base <= 0) return; float ratio = next/zoom; x = pivotX-(pivotX-x)*ratio; y = pivotY-(pivotY-y)*ratio; zoom = next; clamp(); }
        void clamp() { if (bitmap==null) return; x = clampOffset(x, getWidth(), bitmap.getWidth()*base*zoom); y = clampOffset(y, getHeight(), bitmap.getHeight()*base*zoom); invalidate(); }
        protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (bitmap == null || bitmap.isRecycled()) return; canvas.save(); canvas.translate(x,y); canvas.scale(base*zoom, base*zoom); canvas.drawBitmap(bitmap, 0, 0, paint); canvas.restore(); }
        /**
         * Both detectors see every event first. A one-finger move pans only while no pinch is in
         * progress. Lifting any finger of a multi-touch stops dragging, so the remaining finger
         * does not make the image jump.
         */
        public boolean onTouchEvent(MotionEvent event) { scale.onTouchEvent(event); gestures.onTouchEvent(event); switch(event.getActionMasked()) { case MotionEvent.ACTION_DOWN: lastX=event.getX(); lastY=event.getY(); dragging=true; return true; case MotionEvent.ACTION_MOVE: if(!scale.isInProgress()&&dragging&&event.getPointerCount()==1){x+=event.getX()-lastX; y+=event.getY()-lastY; clamp();} lastX=event.getX(); lastY=event.getY(); return true; case MotionEvent.ACTION_POINTER_UP: dragging=false; return true; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: dragging=false; performClick(); return true; default: return true; } }
        public boolean performClick() { super.performClick(); return true; }
    }
    static float clampZoom(float value) { return Math.max(1f, Math.min(5f, value)); }
    /**
     * An image smaller than the view is centred at slack / 2. A larger one stays between slack and
     * 0, so for view 1000 and scaled 1500 the offset is held within −500..0.
     */
    static float clampOffset(float value, float view, float scaled) { float slack = view-scaled; return scaled <= view ? slack/2f : Math.max(slack, Math.min(0f, value)); }
}
