/*
 * Draws a contact image, looked up by URL through the UI manager, scaled to the drawable's current
 * bounds. The scaled bitmap is cached and rebuilt only when it is missing, recycled or a different
 * size from the bounds. Alpha and color filters are ignored.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanretec.framework.ui.UIManager;

public class OSContactDrawable extends Drawable {

    private UIManager.CachedImage image;
    private Bitmap bitmap;

    public OSContactDrawable(String imgUrl) {
        image = ((OSUIManager) FactoryUIManager.getUIManager()).getImage(imgUrl);
    }

    @Override
    public int getIntrinsicWidth() {
        return image.getSourceWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return image.getSourceHeight();
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();

        // Rescaling is skipped while no activity is current, so nothing is drawn unless an earlier
        // bitmap is still cached.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != bounds.width() || bitmap.getHeight() != bounds.height()){
            Activity activity = OSUIApplication.getCurrentActivity();
            if (activity == null)
                return;
            OSUIManager uiManager = (OSUIManager) FactoryUIManager.getUIManager();
            OSUIManager.OSSizedImage scaled = (OSUIManager.OSSizedImage) uiManager.getSizedImage(image, bounds.width(), bounds.height());
            // If scaling fails, a recycled bitmap is dropped, but a still-valid bitmap of another
            // size is kept and drawn unscaled at the top-left corner.
            if (scaled != null)
                bitmap = scaled.getBitmap();
            else if (bitmap != null && bitmap.isRecycled())
                bitmap = null;
        }

        if (bitmap != null)
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, new Paint());
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Reported as opaque whatever the image content is.
        return PixelFormat.OPAQUE;
    }

}
