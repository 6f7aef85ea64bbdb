/*
 * Collects a mail address, a password and its confirmation, and then takes one of two paths
 * depending on whether a registration token is held. Without a token it asks RegisterController to
 * register the mail; with one it hands the token, mail and password to the profile setup. The
 * token and mail live in static fields, and initDeepLinkParams fills them. initDeepLinkParams has
 * to run before onCreate, because onCreate clears the statics on a fresh start unless mFromLink is
 * set. onCreateView fills the form from the statics and from any arguments the profile setup sent
 * back, and next() validates the inputs before choosing a path.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.user.RegisterController;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import java.util.ArrayList;

/**
 * Registration. Without a registration token: mail, password and confirmation are sent to the
 * CMS, which mails a link "register/<token>/<mail>". Opened through that link (or again from
 * the profile setup): the password for the account is set and the profile setup follows
 * (SetupProfileFragment, globalSetup) with the token, the mail and the password.
 */
public class SetupPasswordFragment extends MeaFragment {

    // kept while the registration runs, so the profile setup can come back here
    private static String sToken;
    /**
     * The mail from the link, or after a successful register call the address that was sent; being
     * static, it outlives the fragment instance that set it.
     */
    private static String sMail;

    /**
     * Static, so every instance of this fragment shares one name.
     */
    private static String mName;
    /**
     * True only on the instance whose initDeepLinkParams accepted a link, so that onCreate on that
     * instance keeps the token it just read.
     */
    private boolean mFromLink = false;
    private View mLayout;
    private EditText mMailInput;
    private EditText mPasswordInput;
    private EditText mConfirmInput;
    private MeaRegularTextView mErrorText;
    private MeaRegularTextView mInfoText;

    /** Takes the link "register/<token>/<mail>". */
    @Override
    public boolean initDeepLinkParams(String params) {
        // For example, "register/t1/m" splits into ["register", "t1", "m"], which gives token "t1"
        // and mail "m"; any parts after the third are ignored.
        String[] parts = params.split("/");
        // A link with fewer than three parts or another first segment is declined with false, and
        // the statics keep their earlier values.
        if (parts.length < 3 || !parts[0].equals("register")) {
            return false;
        }
        sToken = parts[1];
        sMail = parts[2];
        mFromLink = true;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The clearing below only runs when there are no arguments and no link, so a return from
        // the profile setup (which brings arguments) keeps the token.
        super.onCreate(savedInstanceState);
        // a new registration starts from the splash screen without arguments
        if (getArguments() == null && !mFromLink) {
            sToken = null;
            sMail = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.setup_password_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getLighterBackgroundColor());
        mMailInput = mLayout.findViewById(R.id.setupMail);
        mPasswordInput = mLayout.findViewById(R.id.setupPassword);
        mConfirmInput = mLayout.findViewById(R.id.setupPasswordConfirm);
        mErrorText = mLayout.findViewById(R.id.errorText);
        mInfoText = mLayout.findViewById(R.id.passwordInfo);
        mMailInput.setHint(L.get(LKey.LOGIN_LBL_EMAIL));
        mPasswordInput.setHint(L.get(LKey.LOGIN_LBL_PASSWORD));
        mConfirmInput.setHint(L.get(LKey.USER_LBL_PASSWORD_CONFIRM));
        mInfoText.setText(L.get(LKey.USER_LBL_PASSWORD_INFO));

        // With a token the mail field is locked, because the profile setup receives sMail rather
        // than the typed text; the field then only feeds the format check in next().
        if (sToken != null) {
            mMailInput.setText(sMail);
            mMailInput.setEnabled(false);
        }

        Bundle arguments = getArguments();
        // Arguments are only read here; with none, the password fields start empty.
        if (arguments != null) {
            // back from the profile setup: a refused password is typed again
            String error = arguments.getString("setupErrorPw");
            // With an error, both password fields stay empty and the message shows. Without one,
            // the earlier password refills both fields, or "" when the key is absent.
            if (Utils.hasContent(error)) {
                showError(error);
            } else {
                mPasswordInput.setText(arguments.getString("setupPassword", ""));
                mConfirmInput.setText(arguments.getString("setupPassword", ""));
            }
        }

        MeaButton nextButton = mLayout.findViewById(R.id.nextButton);
        // The label follows the same sToken test that next() uses to pick between registering and
        // going on to the profile setup.
        nextButton.setText(sToken == null ? L.get(LKey.LOGIN_BTN_REGISTER) : L.get(LKey.GENERAL_BTN_NEXT));
        nextButton.setOnClickListener(v -> next());
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("password", null, mActivity.getApplicationContext());
        setTitle(L.get(LKey.SETUP_NAV_ITEM_TITLE_PASSWORD));
        disableMenuButton();
        // Back leads to a new splash screen, not to whatever screen came before.
        enableLeftMultiPurposeButton(R.drawable.back_icon, v -> mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true));
        addProgressToBigTitlebar(0, 2);
    }

    private void next() {
        String mail = mMailInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString();
        // emailErrorHandling signals an accepted mail with an empty string. The checks run mail,
        // then empty password, then mismatch, and only the first failure is shown: a bad mail with
        // an empty password shows only the mail message.
        String error = emailErrorHandling(mail);
        if (error.isEmpty() && password.isEmpty()) {
            error = L.get(LKey.USER_LBL_PASSWORD_INFO);
        } else if (error.isEmpty() && !password.equals(mConfirmInput.getText().toString())) {
            error = L.get(LKey.USER_ALERT_MSG_PASSWORD_MISMATCH);
        }
        if (!error.isEmpty()) {
            showError(error);
            return;
        }
        // Hides any earlier message before the request or the screen change.
        mErrorText.setVisibility(View.GONE);

        if (sToken == null) {
            // The password is passed as both password and confirmation, since the two already
            // matched. sToken stays null after success, so another press registers again.
            RegisterController.INSTANCE.register(mail, password, password, response -> {
                sMail = mail;
                // sMail is stored even when the view is gone; only the text update needs a live
                // view.
                if (isValidViewState) {
                    mInfoText.setText(L.get(LKey.USER_LBL_REGISTER_MAIL_SENT));
                }
                return null;
            }, (code, pError, connectionError) -> {
                if (isValidViewState) {
                    // Code 409 means the mail already exists; any other code, including a
                    // connection failure, shows the general message.
                    showError(code == 409 ? L.get(LKey.USER_ALERT_MSG_MAIL_ALREADY_EXISTS) : L.get(LKey.USER_ALERT_MSG_SETUP_NOT_AVAILABLE));
                }
                return null;
            });
        } else {
            Bundle bundle = new Bundle();
            // The array order is token first, mail second.
            bundle.putStringArray("tokenSetup", new String[]{sToken, sMail});
            bundle.putString("setupPassword", password);
            // The setup type travels as an enum ordinal, so the receiver must map it back through
            // the same enum order.
            bundle.putInt("profileType", SetupProfileFragment.eSetupType.globalSetup.ordinal());
            bundle.putBoolean("fromSAML", false);
            Bundle arguments = getArguments();
            // Inputs and picture from an earlier profile setup go back to it unchanged; a fresh
            // start sends an empty input list and no picture.
            if (arguments != null) {
                bundle.putStringArrayList("setupInputs", arguments.getStringArrayList("setupInputs"));
                bundle.putString("setupPicture", arguments.getString("setupPicture", ""));
            } else {
                bundle.putStringArrayList("setupInputs", new ArrayList<>());
            }
            SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
            setupProfileFragment.setArguments(bundle);
            mViewController.changeFragment(setupProfileFragment, false, true, true);
        }
    }

    /**
     * Shared by the input checks, the register failure and the returned error from the profile
     * setup.
     */
    private void showError(String error) {
        mErrorText.setText(error);
        mErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
