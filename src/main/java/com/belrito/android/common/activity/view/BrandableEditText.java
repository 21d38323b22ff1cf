/*
 * Builds an edit field styled in code rather than from layout XML: the one constructor applies the
 * selector background, the text colour and one padding value on all four sides, all taken from
 * resources, then sets wrap-content LinearLayout parameters with zero margins.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.util.SelectorDrawables;
import com.swisscom.businesstelephony.android.R;


public class BrandableEditText extends AppCompatEditText {

    public BrandableEditText(Context context) {
        super(context);
        applyBrandStyle(context);
    }

    private void applyBrandStyle(Context context) {
        setBackground(SelectorDrawables.createEditTextBackground(context));
        setTextColor(ContextCompat.getColor(context, R.color.editTextColor));
        int padding = getResources().getDimensionPixelOffset(R.dimen.editTextPadding);
        setPadding(padding, padding, padding, padding);
        // These are LinearLayout parameters, so they suit a LinearLayout parent; other parents
        // need their own.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);
    }
}
