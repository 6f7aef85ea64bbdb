package net.caldetra.mea.view.customViews.editText;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A profile field: its label above an input. The input type tells what the field holds; a text
 * block (INPUT_TEXT_BLOCK) is not typed here but edited on its own screen.
 */
public class MeaProfileEditTextView extends MeaLabelledEditTextView {

    public static final int INPUT_TEXT = 1;
    public static final int INPUT_MAIL = 2;
    public static final int INPUT_PHONE = 3;
    public static final int INPUT_URL = 4;
    public static final int INPUT_TEXT_BLOCK = 5;

    private int mInputType = INPUT_TEXT;

    public MeaProfileEditTextView(Context context) {
        this(context, null);
    }

    public MeaProfileEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getLabel() {
        return mLabelView.getText().toString();
    }

    public TextView getLabelView() {
        return mLabelView;
    }

    public int getInputType() {
        return mInputType;
    }

    public void setInputType(int inputType) {
        mInputType = inputType;
        switch (inputType) {
            case INPUT_MAIL:
                mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case INPUT_PHONE:
                mInputView.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case INPUT_URL:
                mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case INPUT_TEXT_BLOCK:
                // shown in a few lines; a tap opens the text's own screen
                mInputView.setFocusable(false);
                mInputView.setMaxLines(3);
                break;
            default:
                mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    /** A locked field shows its value and cannot be edited. */
    public void setIsLocked(boolean locked) {
        mInputView.setEnabled(!locked);
        mInputView.setAlpha(locked ? 0.5f : 1f);
    }

    public void setInputText(String text) {
        mInputView.setText(text);
    }

    public String getInputText() {
        return mInputView.getText().toString();
    }
}
