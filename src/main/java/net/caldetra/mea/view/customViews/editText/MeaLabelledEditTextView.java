/*
 * Stacks a label over an EditText, both full width, in MeaColor's lighter and normal font colours.
 * Subclasses reach both views through the protected fields. setLabel() also names the input for
 * accessibility, and setErrorColor() switches the label between the fail colour and its usual
 * colour.
 */
package net.caldetra.mea.view.customViews.editText;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * The base of the profile's input fields: a label above an input, in the app's colours.
 */
public abstract class MeaLabelledEditTextView extends LinearLayout {

    protected final MeaRegularTextView mLabelView;
    protected final EditText mInputView;

    public MeaLabelledEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Converts 8 dp to pixels, so a density of 2 gives 16 px; the bottom gets no padding.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, 0);
        mLabelView = new MeaRegularTextView(context);
        mLabelView.setTextColor(MeaColor.getInstance().getLighterFontColor());
        mInputView = new EditText(context);
        mInputView.setTextColor(MeaColor.getInstance().getFontColor());
        addView(mLabelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mInputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
        // The label also becomes the input's content description, so screen readers announce the
        // field by name.
        mInputView.setContentDescription(label);
    }

    public EditText getInputView() {
        return mInputView;
    }

    public void setImeOptions(int imeOptions) {
        mInputView.setImeOptions(imeOptions);
    }

    /** Marks the label as faulty or shows it normally again. */
    public void setErrorColor(boolean error) {
        // False restores the same lighter colour that the constructor set.
        mLabelView.setTextColor(error ? ContextCompat.getColor(getContext(), R.color.failColor) : MeaColor.getInstance().getLighterFontColor());
    }
}
