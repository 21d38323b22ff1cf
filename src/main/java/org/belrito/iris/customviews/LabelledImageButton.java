package org.belrito.iris.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.swisscom.businesstelephony.android.R;

/**
 * An image button that also writes its word: the content description, which the screens set per
 * state (the call screen's "Mute" / "Unmute", "Hold" / "Resume", ...). The word takes its colour
 * from android:textColor (a colour state list, so on and off differ), else call_control_text.
 */
public class LabelledImageButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList textColors;

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textColor});
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        textColors = colors != null ? colors : ContextCompat.getColorStateList(context, R.color.call_control_text);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (label == null) {
            return;
        }
        paint.setColor(textColors.getColorForState(getDrawableState(), textColors.getDefaultColor()));
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(label.toString(), getWidth() / 2f, y, paint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
