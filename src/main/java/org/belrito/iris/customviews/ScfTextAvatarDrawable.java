/*
 * Paints an avatar into its bounds in one of three ways, chosen in draw: a bitmap cropped into the
 * shape, another drawable drawn as it is, or a background colour with centred text. The static
 * factories set the Builder's bitmap and pixel size, and the Builder adds style, presence and a
 * fallback drawable. build or buildText then fixes the text and background. After the main layer,
 * draw adds a white border for the bordered style and a presence dot when a presence was given.
 */
package org.belrito.iris.customviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * An avatar: a picture (or another drawable) or initials on a coloured background, shaped by the
 * style code of AvatarDrawableGenerator (0 default circle, 1 bordered circle, 2 round, 3 square,
 * 4 initials, 5 status, 6 placeholder), with a presence dot when a presence is set.
 */
public class ScfTextAvatarDrawable extends Drawable {
    /**
     * Only these two style codes change the drawing. Every other code gets a corner radius of half
     * the shorter side, which gives a circle for square bounds.
     */
    private static final int STYLE_BORDERED = 1;
    private static final int STYLE_SQUARE = 3;

    private final Bitmap bitmap;
    private final Drawable inner;
    private final String text;
    private final int backgroundColor;
    private final int size;
    private final int style;
    private final PresenceBean presence;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ScfTextAvatarDrawable(Builder builder, String text, int backgroundColor) {
        this.bitmap = builder.bitmap;
        this.inner = builder.drawable;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.size = builder.size;
        this.style = builder.style;
        this.presence = builder.presence;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** A builder for an avatar around any drawable (setDrawable). */
    public static Builder builder() {
        return new Builder(null, 0);
    }

    /** A builder for a text avatar of the given size in pixels. */
    public static Builder textBuilder(int size) {
        return new Builder(null, size);
    }

    public static Builder bitmapBuilder(Drawable drawable) {
        // A BitmapDrawable is unwrapped and cropped into the shape; any other drawable is kept as
        // the inner drawable.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        Builder builder = new Builder(bitmap, 0);
        if (bitmap == null) {
            builder.setDrawable(drawable);
        }
        return builder;
    }

    public static class Builder {
        private final Bitmap bitmap;
        private final int size;
        private Drawable drawable;
        private int style;
        private PresenceBean presence;

        Builder(Bitmap bitmap, int size) {
            this.bitmap = bitmap;
            this.size = size;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setPresence(PresenceBean presence) {
            this.presence = presence;
            return this;
        }

        public Builder setDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public ScfTextAvatarDrawable build() {
            // This gives no text and a grey background, so with neither bitmap nor drawable set it
            // draws a plain grey shape.
            return new ScfTextAvatarDrawable(this, null, Color.GRAY);
        }

        /** Initials (or any short text) drawn on backgroundColor. */
        public ScfTextAvatarDrawable buildText(String text, int backgroundColor) {
            // Null text becomes empty, which draw skips, leaving only the coloured shape.
            return new ScfTextAvatarDrawable(this, text == null ? "" : text, backgroundColor);
        }
    }

    /** Presence colour by priority: online green, away amber, busy red. */
    private static int presenceColor(PresenceBean bean) {
        int priority = bean.getPriority();
        if (priority == -10) {
            return Color.rgb(0x4C, 0xAF, 0x50);
        }
        // This test runs before the >= 60 test, so 105 is amber rather than red. -10 is green, and
        // any other value below 60, such as 0, is grey.
        if (priority == -30 || priority == 105) {
            return Color.rgb(0xFF, 0xB3, 0x00);
        }
        if (priority >= 60) {
            return Color.rgb(0xE5, 0x39, 0x35);
        }
        return Color.GRAY;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        RectF area = new RectF(b);
        float radius = style == STYLE_SQUARE ? 0 : Math.min(area.width(), area.height()) / 2f;
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // This is a centre-crop: the larger ratio fills the bounds and the overflow is split
            // evenly on both sides. A 100x50 bitmap in 40x40 bounds scales by max(0.4, 0.8) = 0.8
            // to 80x40 and shifts left by 20.
            float scale = Math.max(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(area.left + (area.width() - bitmap.getWidth() * scale) / 2f,
                    area.top + (area.height() - bitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawRoundRect(area, radius, radius, paint);
            paint.setShader(null);
        } else if (inner != null) {
            // The inner drawable gets the full bounds and is not clipped to the round shape.
            inner.setBounds(b);
            inner.draw(canvas);
        } else {
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(area, radius, radius, paint);
            if (text != null && !text.isEmpty()) {
                // The text height is 40% of the bounds. Subtracting half of ascent plus descent
                // puts the glyphs' vertical middle on the centre line.
                textPaint.setTextSize(area.height() * 0.4f);
                float y = area.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(text, area.centerX(), y, textPaint);
            }
        }
        if (style == STYLE_BORDERED) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            // The stroke is a thirtieth of the width, at least 1px, so 90px bounds give a 3px
            // ring.
            border.setStrokeWidth(Math.max(1f, area.width() / 30f));
            border.setColor(Color.WHITE);
            canvas.drawRoundRect(area, radius, radius, border);
        }
        if (presence != null) {
            // The dot's radius is a quarter of the shorter side, and the dot sits inside the
            // bottom-right corner. 80px bounds give a white disc of radius 20, centred 20px in
            // from the right and bottom, with a coloured disc of radius 15 on top, leaving a white
            // ring.
            float dot = Math.min(area.width(), area.height()) / 4f;
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(Color.WHITE);
            canvas.drawCircle(area.right - dot, area.bottom - dot, dot, dotPaint);
            dotPaint.setColor(presenceColor(presence));
            canvas.drawCircle(area.right - dot, area.bottom - dot, dot * 0.75f, dotPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // The bitmap's own size comes first. A fallback drawable supplies its size only when no
        // pixel size was given, and -1 means no intrinsic size.
        if (bitmap != null) {
            return bitmap.getWidth();
        }
        if (inner != null && size == 0) {
            return inner.getIntrinsicWidth();
        }
        return size > 0 ? size : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        if (bitmap != null) {
            return bitmap.getHeight();
        }
        if (inner != null && size == 0) {
            return inner.getIntrinsicHeight();
        }
        return size > 0 ? size : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the two shared paints take alpha and colour filter. The inner drawable and the
        // border and dot paints built in draw keep their own.
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The result is translucent because the corners outside a round shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
