/*
 * A text view that rewrites whatever text it is given before showing it, turning the Arabic-Indic
 * digits U+0660 to U+0669 into ASCII 0 to 9 and U+0635 and U+0645 into AM and PM.
 */
package com.org.jvp7.prayertimes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewWithArabicDigits extends AppCompatTextView {
    public TextViewWithArabicDigits(Context context) {
        super(context);
    }

    public TextViewWithArabicDigits(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The buffer type passes through unchanged, but any spans are lost because the converted text
     * is a plain String.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(replaceEnglishNumbers(text), type);
    }

    /**
     * Null text is returned as null. The patterns contain no regex metacharacters, so each
     * replaceAll replaces literally.
     */
    private String replaceEnglishNumbers(CharSequence text) {

        if (text != null) {
            String str = text.toString();
            str = str.replaceAll("\u0660", "0");
            str = str.replaceAll("\u0661", "1");
            str = str.replaceAll("\u0662", "2");
            str = str.replaceAll("\u0663", "3");
            str = str.replaceAll("\u0664", "4");
            str = str.replaceAll("\u0665", "5");
            str = str.replaceAll("\u0666", "6");
            str = str.replaceAll("\u0667", "7");
            str = str.replaceAll("\u0668", "8");
            str = str.replaceAll("\u0669", "9");
            str = str.replaceAll("\u0635", "AM");
            str = str.replaceAll("\u0645", "PM");
            return str;
        } else
            return null;
    }

}
