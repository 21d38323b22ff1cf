/*
 * Indents every line of quoted text by a fixed 54 pixels and draws a filled vertical bar at the
 * leading edge of each line, using the paint it is given.
 */
package app.spark.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import androidx.annotation.NonNull;

public class QuoteBarSpan implements LeadingMarginSpan
{

    QuoteBarSpan()
    {
    }

    @Override
    public int getLeadingMargin(boolean first)
    {
        return 54;
    }

    @Override
    public void drawLeadingMargin(
            @NonNull Canvas c,
            @NonNull Paint p,
            int x,
            int dir,
            int top,
            int baseline,
            int bottom,
            @NonNull CharSequence text,
            int start,
            int end,
            boolean first,
            @NonNull Layout layout)
    {
        // Saves the paint's style and color and restores them after drawing, so later text drawn
        // with the same paint keeps its own style.
        Paint.Style style = p.getStyle();
        int color = p.getColor();

        p.setStyle(Paint.Style.FILL);
        // vertical bar four pixels wide in the text direction
        c.drawRect(x, top, x + dir * 4f, bottom, p);
        p.setStyle(style);
        p.setColor(color);
    }
}
