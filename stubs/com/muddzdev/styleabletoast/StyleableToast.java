// Stand-in for the StyleableToast library (not served here): a plain Toast coloured by the style's android:textColor and android:colorBackground.
package com.muddzdev.styleabletoast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

public class StyleableToast {

    // obtainStyledAttributes needs the attributes in ascending id order.
    private static final int[] ATTRS = {android.R.attr.colorBackground, android.R.attr.textColor};

    private final Toast toast;

    private StyleableToast(Context context, String text, int duration, int style) {
        TypedArray attributes = context.obtainStyledAttributes(style, ATTRS);
        int background = attributes.getColor(0, Color.DKGRAY);
        int textColor = attributes.getColor(1, Color.WHITE);
        attributes.recycle();

        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        // Corner radius and text size are fixed here, where the library takes them from the
        // style's own attributes.
        shape.setCornerRadius(20 * density);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Math.round(12 * density);
        textView.setPadding(2 * padding, padding, 2 * padding, padding);
        textView.setBackground(shape);

        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(textView);
    }

    public static StyleableToast makeText(Context context, String text, int duration, int style) {
        return new StyleableToast(context, text, duration, style);
    }

    public void show() {
        toast.show();
    }
}
