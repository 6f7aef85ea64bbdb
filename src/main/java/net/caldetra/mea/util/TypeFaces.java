package net.caldetra.mea.util;

import android.graphics.Typeface;

/**
 * The app's typefaces: the platform's bold and italic faces.
 */
public class TypeFaces {
    public static Typeface mBold = Typeface.DEFAULT_BOLD;
    public static Typeface mItalic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
}
