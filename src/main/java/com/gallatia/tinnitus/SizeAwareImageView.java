/*
 * Image view that, besides its normal measuring, works out the width its drawable would have when
 * scaled down to fit the visible window frame or the view's own size, keeping the aspect ratio.
 * onMeasure stores two such widths for FIT_CENTER images, and calcWidth computes one on demand.
 * Both need a drawable to be set.
 */
package com.gallatia.tinnitus;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SizeAwareImageView extends ImageView {
    private static final String TAG =SizeAwareImageView.class.getSimpleName();
    /**
     * Both stay 0 until an image larger than the frame is measured, and they keep their last value
     * when a later measure finds that the image fits.
     */
    private Integer scaledWidth = 0;
    private Integer scaledWidthTopless = 0;

    public SizeAwareImageView(Context context) {
        super(context);
    }

    public SizeAwareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeAwareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable d = getDrawable();
        int origWidth = d.getIntrinsicWidth();
        int origHeight = d.getIntrinsicHeight();

        final ScaleType scaleType = getScaleType();
        if (scaleType == ScaleType.FIT_CENTER) {
            Rect outRect = new Rect();
            getWindowVisibleDisplayFrame(outRect);

            // Get the actual size of the screen in pixels excluding the height of the status bar:
            int reqHeight = outRect.bottom-outRect.top;
            // The topless height runs from the top of the screen to the bottom of the frame, so it
            // includes the area above the frame.
            int reqHeightTopless = outRect.bottom;
            int reqWidth = outRect.right-outRect.left;
            if ((origHeight > reqHeight) || (origWidth > reqWidth)) {
                final float heightRatioTopless = (float) origHeight / (float) reqHeightTopless;
                final float heightRatio = (float) origHeight / (float) reqHeight;
                final float widthRatio = (float) origWidth / (float) reqWidth;
                // The larger ratio wins so the image fits in both directions. Example: a 2000x1000
                // drawable in a 1080 by 1845 frame gives ratios 1.85 and 0.54, so the scaled width
                // is 2000 / 1.85, about 1080.
                final float inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
                final float inSampleSizeTopless = heightRatioTopless < widthRatio ? widthRatio : heightRatioTopless;
                scaledWidth = (int)(origWidth / inSampleSize);
                scaledWidthTopless = (int)(origWidth / inSampleSizeTopless);
            }

        }
    }
    public Integer getScaledWidth() {
        return scaledWidth;
    }
    public Integer getScaledWidthTopless() {
        return scaledWidthTopless;
    }
    /**
     * Fits the drawable into the view's current size, with actionBarAddHeight added to the height.
     * Example: 800x1200 into 600x900 plus 100 gives a width ratio of 1.33 and a height ratio of
     * 1.2, so 600 is returned and stored in scaledWidth. A view width of 0 makes the width ratio
     * infinite, and 0 is returned.
     */
    public Integer calcWidth(Integer actionBarAddHeight) {
        int reqWidth = getWidth();
        int reqHeight = getHeight() + actionBarAddHeight;

        Drawable d = getDrawable();
        int origWidth = d.getIntrinsicWidth();
        int origHeight = d.getIntrinsicHeight();

        // An image that already fits is returned at its intrinsic width, and scaledWidth is left
        // unchanged.
        if ((origHeight <= reqHeight) && (origWidth <= reqWidth)) {
            return origWidth;
        } else {
            final float heightRatio = (float) origHeight / (float) reqHeight;
            final float widthRatio = (float) origWidth / (float) reqWidth;
            final float inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
            scaledWidth = (int)(origWidth / inSampleSize);
            return scaledWidth;
        }
    }
}
