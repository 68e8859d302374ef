/*
 * Gives text labels the same Liberation Sans faces as the Button: outside edit mode, each
 * constructor loads regular and bold from the assets and sets one on itself. The two-argument
 * constructor, used when inflating from XML, chooses bold from the style name or the textStyle
 * flag; the other two always set regular.
 */
package com.gallatia.tinnitus;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView counterpart of GallatiaButton with the same font loading. Each constructor overwrites the
 * static typeface fields for every reader.
 */
public class GallatiaTextView extends TextView {

    private static final String TAG = GallatiaTextView.class.getSimpleName();

	// ==========================================================================
	// Fields
	// ==========================================================================
	public static Typeface typefaceRegular = null;
	/**
	 * This field is null until the first instance is built outside edit mode. After that it holds
	 * the bold face loaded by the most recent constructor.
	 */
	public static Typeface typefaceBold = null;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public GallatiaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Font loading is skipped in the layout preview, which keeps the default face.
		if (!isInEditMode()) {	
			typefaceRegular = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaReplacement/LiberationSans-Regular.ttf");
			typefaceBold = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaReplacement/LiberationSans-Bold.ttf");
			setTypeface(typefaceRegular);
		}
	}
	
	public GallatiaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String xmlProvidedTextStyle = null;
		String xmlProvidedStyle = null;
		if(attrs != null) {
			// This is the raw text of the android textStyle attribute, which the check below tests
			// for the bold flag 0x1.
			xmlProvidedTextStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle"); //$NON-NLS-1$ //$NON-NLS-2$
			xmlProvidedStyle = attrs.getAttributeValue(null, "style");

		}

		if (!isInEditMode()) {
			typefaceRegular = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaReplacement/LiberationSans-Regular.ttf");
			typefaceBold = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaReplacement/LiberationSans-Bold.ttf");
			
			// Bold applies if the style is tinitus_text_normal or tinitus_text_setting, or if
			// textStyle contains 0x1. A null attrs leaves both strings null and gives regular.
			if(xmlProvidedStyle != null && (xmlProvidedStyle.contentEquals("@style/tinitus_text_normal") || xmlProvidedStyle.contentEquals("@style/tinitus_text_setting")) 
					|| xmlProvidedTextStyle != null && xmlProvidedTextStyle.contains("0x1")){
				setTypeface(typefaceBold);
			}
			else{
				setTypeface(typefaceRegular);
			}
		}
	}

	public GallatiaTextView(Context context) {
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
