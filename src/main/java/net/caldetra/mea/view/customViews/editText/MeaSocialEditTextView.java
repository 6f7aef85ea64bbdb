package net.caldetra.mea.view.customViews.editText;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A social network profile field (Xing, LinkedIn): the network's name above the profile's address.
 */
public class MeaSocialEditTextView extends LinearLayout {

    private final MeaRegularTextView mLabelView;
    private final EditText mInputView;

    public MeaSocialEditTextView(Context context) {
        this(context, null);
    }

    public MeaSocialEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, 0);
        mLabelView = new MeaRegularTextView(context);
        mLabelView.setTextColor(MeaColor.getInstance().getLighterFontColor());
        mInputView = new EditText(context);
        mInputView.setTextColor(MeaColor.getInstance().getFontColor());
        mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mInputView.setHint("https://");
        addView(mLabelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mInputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
        mInputView.setContentDescription(label);
    }

    public EditText getInputView() {
        return mInputView;
    }

    public void setImeOptions(int imeOptions) {
        mInputView.setImeOptions(imeOptions);
    }

    public void setProfileUrl(String url) {
        mInputView.setText(url);
    }

    /** The address as typed, without surrounding blanks; "" when empty. */
    public String getProfileUrl() {
        return mInputView.getText().toString().trim();
    }

    public void setErrorColor(boolean error) {
        mLabelView.setTextColor(error ? ContextCompat.getColor(getContext(), R.color.failColor) : MeaColor.getInstance().getLighterFontColor());
    }
}
