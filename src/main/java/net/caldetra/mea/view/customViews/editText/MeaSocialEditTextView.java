package net.caldetra.mea.view.customViews.editText;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A social network profile field (Xing, LinkedIn): the network's name above the profile's address.
 */
public class MeaSocialEditTextView extends MeaLabelledEditTextView {

    public MeaSocialEditTextView(Context context) {
        this(context, null);
    }

    public MeaSocialEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mInputView.setHint("https://");
    }

    public void setProfileUrl(String url) {
        mInputView.setText(url);
    }

    /** The address as typed, without surrounding blanks; "" when empty. */
    public String getProfileUrl() {
        return mInputView.getText().toString().trim();
    }
}
