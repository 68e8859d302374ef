/*
 * A Button that draws its text in Liberation Sans loaded from the app assets. Outside the layout
 * editor, every constructor loads the regular and bold faces into the shared static fields,
 * replacing what an earlier instance stored, and then sets one face on itself. Only the
 * constructor that receives XML attributes can pick bold; the other two always use regular.
 */
package com.gallatia.tinnitus;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class GallatiaButton extends Button {
    // ==========================================================================
    // Fields
    // ==========================================================================

    public static Typeface typefaceRegular = null;

    /**
     * Both typeface fields are shared by all instances and stay null until the first instance is
     * built outside edit mode.
     */
    public static Typeface typefaceBold = null;

    // ==========================================================================
    // Constructors
    // ==========================================================================

    public GallatiaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Font loading is skipped in the layout editor preview, where the view keeps its default
        // typeface.
        if (!isInEditMode()) {
            typefaceRegular = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaReplacement/LiberationSans-Regular.ttf");
            typefaceBold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaReplacement/LiberationSans-Bold.ttf");
            setTypeface(typefaceRegular);
        }
    }

    public GallatiaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        String xmlProvidedTextStyle = null;
        String xmlProvidedStyle = null;
        if (attrs != null) {
            xmlProvidedTextStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle"); //$NON-NLS-1$ //$NON-NLS-2$
            // style is an unprefixed attribute, so it is read with a null namespace and compared
            // as its raw reference text.
            xmlProvidedStyle = attrs.getAttributeValue(null, "style");
        }

        if (!isInEditMode()) {
            typefaceRegular = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaReplacement/LiberationSans-Regular.ttf");
            typefaceBold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaReplacement/LiberationSans-Bold.ttf");

            // && binds tighter than ||, so bold applies for either named style, or on its own when
            // textStyle contains 0x1, the bold flag. For example, textStyle 0x1 with no style
            // still gives bold.
            if (xmlProvidedStyle != null
                    && (xmlProvidedStyle.contentEquals("@style/tinitus_text_normal") || xmlProvidedStyle.contentEquals("@style/tinitus_text_setting"))
                    || xmlProvidedTextStyle != null && xmlProvidedTextStyle.contains("0x1")) {
                setTypeface(typefaceBold);
            } else {
                setTypeface(typefaceRegular);
            }
        }
    }

    public GallatiaButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            typefaceRegular = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaReplacement/LiberationSans-Regular.ttf");
            typefaceBold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaReplacement/LiberationSans-Bold.ttf");
            setTypeface(typefaceRegular);
        }
    }

}
