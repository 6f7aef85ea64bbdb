/*
 * Collects and saves the user's profile in the four modes named by eSetupType: the first global
 * setup, the convention setup, and editing of the global or the convention profile. onCreate reads
 * the arguments left by neighbouring screens: token and mail, password, cached inputs, an edited
 * text block, a picture and privacy flags. onStart then builds one view per profile meta field
 * from a DynamicProfileData, wires validation and the next button, and restores cached values by
 * position. The next button either hands mData to SetupConventionTags or saves it and routes on
 * the response code. Picture changes run from the permission check through imageDialog,
 * onActivityResult, uCrop and ProfileImgTask into mBitImage, and mImageOperationsRunning tells
 * updateImage whether to show a spinner. onPause and every outgoing bundle snapshot the inputs
 * with getAllInputs, so a returning instance can refill them in the same order.
 */
package net.caldetra.mea.view.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.refac.ConventionController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.model.dataStructures.DynamicProfileData;
import net.caldetra.mea.model.greenDao.MetaFields;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.model.refac.PError;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.AccessibilityHelper;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.util.GalleryAccess;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaDialogHelper;
import net.caldetra.mea.util.MeaGlide;
import net.caldetra.mea.util.PermissionHelper;
import net.caldetra.mea.util.TitlebarMoreButtonHelper;
import net.caldetra.mea.util.TypeFaces;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.builders.DynamicProfileLayoutBuilder;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;
import net.caldetra.mea.view.customViews.editText.MeaProfileEditTextView;
import net.caldetra.mea.view.customViews.editText.MeaSocialEditTextView;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * While started, the fragment is the activity's back-button listener and activity-result target.
 * Its state lives in the fields below and is shared by the anonymous listeners and by the inner
 * ProfileImgTask, which reads and writes mBitImage, mOutputFileUri and mImageOperationsRunning.
 */
public class SetupProfileFragment extends MeaFragment implements BackButtonListener {
    private static final String TAG = SetupProfileFragment.class.getSimpleName();

    private MeaRegularTextView mErrorLabel;
    private View mLayout;
    private LinearLayout mDynamicFieldContainer;
    private MeaButton mNextButton;
    private DynamicProfileData mData;
    /**
     * Tracks whether the error label is shown, so showError makes it visible only once and
     * hideError does nothing when it is already hidden.
     */
    private boolean mIsErrorLabelVisible = false;
    private String mToken;
    /**
     * Password passed in from the password step. getString without a default leaves it null when
     * the key is absent, and the save path checks for that before copying it.
     */
    private String mPassword = "";
    /**
     * Two-element argument array: index 0 is the token and index 1 the registered mail address.
     */
    private String[] mTokenEmail;
    private String mRegisteredMail;
    private MeaProfileEditTextView mMailInput;
    private MeaProfileEditTextView mUsernameInput;

    /**
     * Bitmap currently shown as the profile picture; null shows the placeholder. It is written by
     * Glide callbacks, by onActivityResult and by the background work of ProfileImgTask.
     */
    private Bitmap mBitImage = null;
    private PermissionHelper mPermissionHelper = new PermissionHelper();
    /**
     * URI of the local picture file. Once it is non-null it wins over a remote photo in onStart
     * and is passed on as "setupPicture" when leaving for the password step.
     */
    private Uri mOutputFileUri = null;
    private Dialog mDialog;
    /**
     * True from the start of a pick, capture or crop until the crop-mode ProfileImgTask finishes
     * or the result is cancelled. While it is set, updateImage shows the spinner instead of the
     * picture.
     */
    private boolean mImageOperationsRunning = false;
    private ProfileImgTask mProfileImgTask = null;
    private UCrop.Options mOptions = new UCrop.Options();
    /**
     * Set as soon as any picture option is chosen. Only then is the picture path written into
     * mData before moving on or saving.
     */
    private boolean mImageChanged = false;
    /**
     * mSaved is set after a successful save in a profile mode, and mSomethingChanged by any text
     * edit. Together they decide whether back asks about unsaved changes and whether the next
     * button can be enabled in profile modes.
     */
    private boolean mSaved = false;
    private boolean mSomethingChanged = false;
    /**
     * Mode of this screen. It travels between fragments as its ordinal under "profileType".
     */
    private eSetupType mSelectedType = eSetupType.globalSetup;
    /**
     * Text block and its meta field id handed back by ProfileDescriptionFragment. onStart applies
     * them only when the text has content and the id matches a text-block field.
     */
    private String mTextblock = "";
    private long mTextBlockId = 0;
    private MeaSocialEditTextView mXingInput;
    private MeaSocialEditTextView mLinkedInInput;
    /**
     * Whether the screen was reached after a SAML login. It changes the progress arguments, the
     * button label and the back handling.
     */
    private boolean mSAML = false;

    /**
     * Privacy choices from SetupConventionPrivacy, read only in convention setup. They are written
     * into the profile as "yes" or "no" and sent back when leaving for the privacy or description
     * screen.
     */
    private boolean mEmailFlag = false;
    private boolean mChatFlag = false;
    private boolean mVisibleFlag = false;

    /**
     * Field values in view order: entry n belongs to the n-th profile or social input view. The
     * "setupInputs" argument replaces the list and can leave it null; onPause refills it.
     */
    private ArrayList<String> mInputCache = new ArrayList<>();

    private final static Pattern xingRegex = Pattern.compile("http(s)?:\\/\\/([w]{3}\\.)?xing\\.com\\/profile\\/([a-zA-Z0-9-_]*)\\/?");
    /**
     * Full-match pattern for the mLinkedInInput URL under the /in/ path. The id must be 5 to 30
     * letters, digits or '-', so an id of 4 characters, or one containing '_', is rejected.
     */
    private final static Pattern linkedInRegex = Pattern.compile("http(s)?:\\/\\/([w]{3}\\.)?linkedin\\.com\\/in\\/([a-zA-Z0-9-]{5,30})\\/?");

    /**
     * Modes are stored in bundles by ordinal and read back with values()[n], so the order of the
     * constants is part of the contract with other screens.
     */
    public enum eSetupType{
        globalSetup,
        globalProfile,
        conventionSetup,
        conventionProfile
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (getArguments() != null) {
            // Mail and token come from the token flow. The mail later fills and locks the "login"
            // field and is sent together with the token when saving.
            if(getArguments().getStringArray("tokenSetup") != null) {
                mTokenEmail = getArguments().getStringArray("tokenSetup");
                mToken = mTokenEmail[0];
                mRegisteredMail = mTokenEmail[1];
            }

            mPassword = getArguments().getString("setupPassword");

            // Replaces the field initializer. Without the key this becomes null, which both
            // onStart and onPause check.
            mInputCache = getArguments().getStringArrayList("setupInputs");

            // Falls back to globalSetup's ordinal when no type is given; an int outside the enum
            // range would throw here.
            mSelectedType = eSetupType.values()[getArguments().getInt("profileType", eSetupType.globalSetup.ordinal())];

            mTextblock = getArguments().getString("profileTextBlock", "");
            mTextBlockId = getArguments().getLong("profileTextBlockId", 0);

            String imgPath = getArguments().getString("setupPicture", "");

            mSAML = getArguments().getBoolean("fromSAML", false);

            if (imgPath.contains("file://")) {
                mOutputFileUri = Uri.parse(imgPath);

                mProfileImgTask = new ProfileImgTask(true, null);
                // Set here and reset only when a crop-mode ProfileImgTask finishes.
                Utils.setSelectingImg(true);
                mProfileImgTask.execute();
            } else if (imgPath.contains("https://")) {
                Glide.with(this)
                        .asBitmap()
                        .load(imgPath)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                mBitImage = resource;
                                updateImage();
                            }
                        });
                }

            // The flags are read only in convention setup, under the same keys that are written
            // when leaving for the privacy or description screen.
            if(mSelectedType.equals(eSetupType.conventionSetup)){
                mEmailFlag = getArguments().getBoolean("emaiLFlag", false);
                mChatFlag = getArguments().getBoolean("chatFlag", false);
                mVisibleFlag = getArguments().getBoolean("visibleFlag", false);
            }
        }

        // Lets the window shrink above the keyboard so the lower fields and the next button stay
        // reachable.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.setup_profile_fragment, container, false);

        mLayout.setBackgroundColor(mColors.getLighterBackgroundColor());

        // The uCrop colours are set once here and reused by every crop started from
        // onActivityResult and ProfileImgTask.
        mOptions.setStatusBarColor(mColors.getCorporateColorDark());
        mOptions.setToolbarWidgetColor(mColors.getCorporateContrastColor());
        mOptions.setActiveWidgetColor(mColors.getCorporateBackgroundColor());
        mOptions.setToolbarColor(mColors.getCorporateBackgroundColor());
        mOptions.setDimmedLayerColor(Color.BLACK);
        mOptions.setCropFrameColor(Color.WHITE);
        mOptions.setCropGridColor(Color.WHITE);
        mOptions.setLogoColor(mColors.getCorporateLinkColor());
        mOptions.setToolbarTitle(mActivity.getResources().getString(R.string.ucrop_title));

        return mLayout;
    }

    /**
     * Builds the whole form on every start, because returning from a pushed fragment starts this
     * instance again. mData is kept across starts, so edits already stored in it survive.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Makes the activity forward camera, gallery and crop results here; onDestroy clears it.
        mActivity.setFragmentForCustomActivityResult(this);
        mActivity.setBackButtonListener(this);
        disableMenuButton();
        enableLeftMultiPurposeButton(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });

        setTitle(L.get(LKey.SETUP_NAV_ITEM_TITLE_PROFILE));

        mPiwikTracker.trackScreenView("profile", null, mActivity.getApplicationContext());

        mColors.updateMainColors();

        RelativeLayout relativeLayout = (RelativeLayout) mLayout.findViewById(R.id.userImageLayout);
        mErrorLabel = (MeaRegularTextView) mLayout.findViewById(R.id.errorText);
        mNextButton = (MeaButton) mLayout.findViewById(R.id.nextButton);
        mDynamicFieldContainer = (LinearLayout) mLayout.findViewById(R.id.dynamicProfile);
        final DynamicProfileLayoutBuilder tmpLayoutBuilder = new DynamicProfileLayoutBuilder(mActivity);
        tmpLayoutBuilder.setIsPrivateAndSystem(true);

        // Setup modes put a progress into the big title bar. Global setup passes (1, 2), or (0, 1)
        // after a SAML login. Convention setup passes (1, 3) with matchmaking and (1, 2) without.
        // Profile modes lock the title bar instead.
        switch (mSelectedType) {
            case globalSetup:
                tmpLayoutBuilder.setLayoutTag("setup");
                tmpLayoutBuilder.setIsSetup(true);
                if(mSAML) {
                    addProgressToBigTitlebar(0, 1);
                } else {
                    addProgressToBigTitlebar(1, 2);
                }
                TitlebarMoreButtonHelper.generateDropdownOnboarding(mLayout, this);
                setBigTitlebarIconAndDesc(R.drawable.profile_header, L.get(LKey.SETUP_LBL_HEADER_MESSAGE_PROFILE));
                break;
            case conventionSetup:
                tmpLayoutBuilder.setLayoutTag("setup");
                addProgressToBigTitlebar(1, GlobalPreferences.getInstance().getMatchmakingEnabled() ? 3 : 2);
                TitlebarMoreButtonHelper.generateDropdownOnboarding(mLayout, this);
                setBigTitlebarIconAndDesc(R.drawable.profile_header, L.get(LKey.SETUP_LBL_HEADER_MESSAGE_PROFILE));
                break;
            case globalProfile:
            case conventionProfile:
                tmpLayoutBuilder.setLayoutTag("profile");
                lockBigTitlebar();
                break;
            default:
        }

        // The person id is set only for a logged-in user.
        if(UserManager.INSTANCE.isLoggedIn()) {
            tmpLayoutBuilder.setPerson(UserPreferences.INSTANCE.getProfile().getPersonId());
        }
        tmpLayoutBuilder.setConventionId(mGlobalPreferences.getCurrentConventionString());
        // Generated once per fragment instance. Later starts reuse it so values set on it, such as
        // privacy flags, the text block or the picture, are not lost.
        if (mData == null) {
            mData = tmpLayoutBuilder.generateDynamicProfileData();
        }

        // In convention setup, the privacy flags from the arguments override the profile and are
        // stored as "yes" or "no"; the save that ends the setup stores its time (Unix seconds).
        if(mSelectedType.equals(eSetupType.conventionSetup)){
            mData.getUserProfile().setEmailFlag(mEmailFlag ? "yes" : "no");
            mData.getUserProfile().setChat(mChatFlag ? "yes" : "no");
            mData.getUserProfile().setVisible(mVisibleFlag ? "yes" : "no");
            mData.getUserProfile().setConventionSetupCompleteUnixTS(System.currentTimeMillis() / 1000L);
        }


        // Shared by fields without a regex, by the "login" field and by all social fields. Any
        // edit marks the form as changed and rechecks whether next can be enabled.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSomethingChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                isNextPossible();
            }
        };

        // Clears the views of an earlier start before rebuilding.
        mDynamicFieldContainer.removeAllViews();
        // Index into mInputCache. It advances only for profile and social edit views, the same
        // views getAllInputs collects in the same order. Example: views profile, other, social
        // take cache entries 0 and 1, since the other view is skipped both when writing and when
        // reading.
        int currentInputPosition = 0;
        for (int i = 0; i < mData.getMetaFields().size(); i++) {
            final MetaFields item = mData.getMetaFields().get(i);
            final View currentView = tmpLayoutBuilder.viewFactory(item, mData, null);
            if (currentView != null) {
                if (currentView instanceof MeaProfileEditTextView) {
                    final MeaProfileEditTextView meaProfileEditTextView = (MeaProfileEditTextView) currentView;
                    // The tag "true" or "false" marks required fields for isNextPossible.
                    currentView.setTag(String.valueOf(item.getRequired()));
                    if (item.getRequired()) {
                        meaProfileEditTextView.setLabel(meaProfileEditTextView.getLabel() + "*");
                    }
                    // A field with a regex gets its own watcher instead of the shared one. Empty
                    // text or a full match restores the label colour and rechecks the button. A
                    // mismatch colours the label with failColor and disables the button.
                    if (Utils.hasContent(item.getFieldRegex())) {
                        final Pattern regEx = Pattern.compile(item.getFieldRegex());
                        meaProfileEditTextView.getInputView().addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                mSomethingChanged = true;
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (s.toString().isEmpty() || regEx.matcher(s.toString()).matches()) {
                                    ((MeaProfileEditTextView) currentView).getLabelView().setTextColor(mColors.getLighterFontColor());
                                    isNextPossible();
                                } else {
                                    ((MeaProfileEditTextView) currentView).getLabelView().setTextColor(mActivity.getColor(R.color.failColor));
                                    mNextButton.setEnabled(false);
                                    mNextButton.setAlpha(0.25f);
                                }
                            }
                        });
                    }

                    // Every field but the last loses its keyboard action; the last keeps its own.
                    if (i < mData.getMetaFields().size() - 1) {
                        meaProfileEditTextView.setImeOptions(EditorInfo.IME_ACTION_NONE);
                    }

                    // Requires a cache written by getAllInputs over the same field list. With
                    // fewer entries than edit views, get() would throw.
                    if (mInputCache != null && mInputCache.size() > 0) {
                        meaProfileEditTextView.getInputView().setText(mInputCache.get(currentInputPosition));
                    }

                    // The "login" field is the mail input used by validation and save. A
                    // registered mail from the token flow fills and locks it.
                    if(item.getType().equals("login")) {
                        mMailInput = meaProfileEditTextView;
                        mMailInput.getInputView().addTextChangedListener(textWatcher);
                        mMailInput.setLabel(mMailInput.getLabel() + "*");

                        if(Utils.hasContent(mRegisteredMail)) {
                            meaProfileEditTextView.setIsLocked(true);
                            meaProfileEditTextView.setInputText(mRegisteredMail);
                        }

                    }

                    // The "login_username" field is checked on next and can be refilled with a
                    // suggested name after a 409.
                    if(item.getType().equals("login_username")) {
                        mUsernameInput = meaProfileEditTextView;
                        mUsernameInput.setLabel(mUsernameInput.getLabel() + "*");
                    }

                    if (!Utils.hasContent(item.getFieldRegex())) {
                        meaProfileEditTextView.getInputView().addTextChangedListener(textWatcher);
                    }

                    // Text block fields are not edited here. A click opens
                    // ProfileDescriptionFragment instead.
                    if (meaProfileEditTextView.getInputType() == MeaProfileEditTextView.INPUT_TEXT_BLOCK) {
                        // Applies the text returned from ProfileDescriptionFragment only to the
                        // field with the same id. It goes into both the profile data and the
                        // person meta fields, so the click handler below reopens the editor with
                        // the current text.
                        if(Utils.hasContent(mTextblock) && mTextBlockId == item.getId()){
                            meaProfileEditTextView.getInputView().setText(Utils.prepareContent(mTextblock));
                            mData.updateUserProfile(mTextBlockId, mTextblock, false);

                            if(mData.getPersonMetaFields().get(mTextBlockId) != null) {
                                mData.getPersonMetaFields().get(mTextBlockId).setDataValue(mTextblock);
                            } else {
                                PersonMetaFields personMetaFields = new PersonMetaFields();
                                personMetaFields.setDataValue(mTextblock);
                                mData.getPersonMetaFields().put(mTextBlockId, personMetaFields);
                            }
                        }

                        // The bundle carries the mode, the flags and the current inputs. A new
                        // instance of this fragment, built from these arguments on return, can
                        // then restore the form.
                        meaProfileEditTextView.getInputView().setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("profileTextBlock", mData.getPersonMetaFields().get(item.getId()) == null ? "" : mData.getPersonMetaFields().get(item.getId()).getDataValue());
                                bundle.putLong("profileTextBlockId", item.getId());
                                bundle.putInt("profileType",  mSelectedType.ordinal());
                                if(mSelectedType.equals(eSetupType.conventionSetup)) {
                                    bundle.putBoolean("emaiLFlag",  mEmailFlag);
                                    bundle.putBoolean("chatFlag",  mChatFlag);
                                    bundle.putBoolean("visibleFlag",  mVisibleFlag);
                                }
                                bundle.putStringArrayList("setupInputs", getAllInputs());
                                ProfileDescriptionFragment tmpFrag = new ProfileDescriptionFragment();
                                tmpFrag.setArguments(bundle);
                                tmpFrag.setName(meaProfileEditTextView.getLabel());
                                mViewController.changeFragment(tmpFrag, false, true);
                            }
                        });
                    }
                    // The view takes its cache slot whether or not a value was restored.
                    currentInputPosition++;
                }

                // Social fields use the shared watcher. Their URLs are checked against the
                // patterns only when next is pressed.
                if (currentView instanceof MeaSocialEditTextView) {
                    MeaSocialEditTextView meaSocialEditTextView = (MeaSocialEditTextView) currentView;
                    meaSocialEditTextView.getInputView().addTextChangedListener(textWatcher);

                    if (i < mData.getMetaFields().size() - 1) {
                        meaSocialEditTextView.setImeOptions(EditorInfo.IME_ACTION_NONE);
                    }

                    if (mInputCache != null && mInputCache.size() > 0) {
                        meaSocialEditTextView.setProfileUrl(mInputCache.get(currentInputPosition));
                    }
                    currentInputPosition++;

                    // The "xing" and "linkedin" field types are kept so the click handler can
                    // check their URLs; other social types get no check.
                    switch (item.getType()) {
                        case "xing":
                            mXingInput = meaSocialEditTextView;
                            break;

                        case "linkedin":
                            mLinkedInInput = meaSocialEditTextView;
                            break;
                    }

                }

                // Views the factory returns as null are skipped and take no cache slot.
                mDynamicFieldContainer.addView(currentView);
            }
        }

        // In global setup the current state is drawn at once, and so it is in every mode when a
        // local bitmap or file exists, no foto path is stored, or an image job runs. Only profile
        // modes and convention setup with a stored foto path and nothing picked load that path
        // with Glide. Example: globalProfile with a stored path and no pick takes the Glide
        // branch; the same with mOutputFileUri set redraws the local picture.
        if(!(mSelectedType.equals(eSetupType.globalProfile) || mSelectedType.equals(eSetupType.conventionProfile) || mSelectedType.equals(eSetupType.conventionSetup)) || mBitImage != null || mOutputFileUri != null || !Utils.hasContent(mData.getPerson().getFotoPath())  || mImageOperationsRunning) {
            updateImage();
        } else {
            Glide.with(this)
                    .asBitmap()
                    .load(mData.getPerson().getFotoPath())
                    .apply(new RequestOptions().placeholder(R.drawable.profile_placeholder).dontAnimate().dontTransform())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                            mBitImage = resource;
                            updateImage();
                        }
                    });
        }

        relativeLayout.setContentDescription("Profilbild bearbeiten");
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the helper returns true the dialog opens at once. Otherwise only a log line
                // is written here, and onRequestPermissionsResult opens the dialog if the answer
                // allows it.
                if (mPermissionHelper.requestExternalStorageAndCamera(SetupProfileFragment.this)) {
                    // The delete option is offered only while a picture is shown.
                    imageDialog(true, true, mBitImage != null);
                } else {
                    Log.d(TAG, "Camera and write external storage permissions denied");
                }
            }
        });

        mLayout.findViewById(R.id.nextButtonBackground).setBackgroundColor(mColors.getLighterBackgroundColor());

        // The button reads Save unless this is convention setup with matchmaking enabled and no
        // SAML login, where it reads Next.
        if(!mSelectedType.equals(eSetupType.conventionSetup) || (mSelectedType.equals(eSetupType.conventionSetup) && !GlobalPreferences.getInstance().getMatchmakingEnabled()) || mSAML) {
            mNextButton.setText(L.get(LKey.GENERAL_BTN_SAVE));
        } else {
            mNextButton.setText(L.get(LKey.GENERAL_BTN_NEXT));
        }

        // Validates the inputs, then either hands the data on to the tags step or saves it.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                String tmpError = "";

                // The username is checked first. Each later check may overwrite tmpError, so only
                // the last failing message is shown.
                if (mUsernameInput != null) {
                    mUsernameInput.setErrorColor(false);

                    if (mUsernameInput.getInputText().trim().isEmpty()) {
                        mUsernameInput.setErrorColor(true);
                        tmpError = L.get(LKey.USER_ALERT_MSG_USERNAME_EMPTY);
                    } else if (!Utils.validateUsername(mUsernameInput.getInputText().trim())) {
                        mUsernameInput.setErrorColor(true);
                        tmpError = L.get(LKey.USER_ALERT_MSG_USERNAME_INVALID);
                    }
                }

                if (mMailInput != null) {
                    mMailInput.setErrorColor(false);
                    // The mail is checked only when the username passed; an empty result from
                    // emailErrorHandling counts as valid.
                    if (tmpError.isEmpty()) {
                        tmpError = emailErrorHandling(mMailInput.getInputText());
                    }

                    if (!tmpError.isEmpty()) {
                        mMailInput.setErrorColor(true);
                    }
                }

                // Social URLs are checked only when not empty, and they must match the whole
                // pattern.
                if(mXingInput != null) {
                    mXingInput.setErrorColor(false);
                    if (!mXingInput.getProfileUrl().isEmpty() && !xingRegex.matcher(mXingInput.getProfileUrl()).matches()) {
                        tmpError = L.get(LKey.USER_LBL_INVALID_URL);
                        mXingInput.setErrorColor(true);
                    }
                }

                if(mLinkedInInput != null) {
                    mLinkedInInput.setErrorColor(false);
                    if (!mLinkedInInput.getProfileUrl().isEmpty() && !linkedInRegex.matcher(mLinkedInInput.getProfileUrl()).matches()) {
                        tmpError = L.get(LKey.USER_LBL_INVALID_URL);
                        mLinkedInInput.setErrorColor(true);
                    }
                }

                if (tmpError.isEmpty()) {

                    // With matchmaking in convention setup nothing is saved here. The picture path
                    // goes into mData, and SetupConventionTags receives mData to continue.
                    if(mSelectedType.equals(eSetupType.conventionSetup) && GlobalPreferences.getInstance().getMatchmakingEnabled()){
                        if(mImageChanged) {
                            // Picture changes are written under id 0; after a delete the path is
                            // empty.
                            mData.updateUserProfile(0 , mOutputFileUri == null ? "" : mOutputFileUri.getPath(), mImageChanged);
                        }
                        mViewController.changeFragment(new SetupConventionTags(mData), false, true);
                    } else {
                        if (mToken != null) {
                            mData.getUserProfile().setPersonEmail(mRegisteredMail + ";" + mToken);
                        } else if (mMailInput != null) {
                            mData.getUserProfile().setPersonEmail(mMailInput.getInputText());
                        }

                        if (mUsernameInput != null) {
                            mData.getUserProfile().setUsername(mUsernameInput.getInputText().trim());
                        }

                        if(mImageChanged) {
                            mData.updateUserProfile(0 , mOutputFileUri == null ? "" : mOutputFileUri.getPath(), mImageChanged);
                        }

                        // The password from the previous step is sent as both password and
                        // confirmation, and only when it is not empty.
                        if (mPassword != null && !mPassword.isEmpty()) {
                            mData.getUserProfile().setPassword(mPassword);
                            mData.getUserProfile().setPasswordConfirm(mPassword);
                        }

                        InputMethodManager input = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        input.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);

                        // The callback's handling runs on the UI thread because it changes views
                        // and fragments.
                        mData.save(new DynamicProfileData.SaveListener() {
                            @Override
                            public void isSaved(int responseCode, PError error) {
                                Utils.runInUiThread(() -> {
                                    switch (responseCode) {
                                        case 200: //ok
                                            reqSuccess();
                                            break;
                                        case 401: //unauthorized
                                            reqError();
                                            break;
                                        case 409: //conflict, username or e-mail already taken
                                            if (error != null && error.getMessage() != null) {
                                                // The server message is compared as an exact string.
                                                // For a taken username the suggestion replaces "%@"
                                                // in the message and is written into the username
                                                // field. Any other 409 message counts as a taken
                                                // mail, and a 409 without a message shows nothing.
                                                if (error.getMessage().equals("username already exists")) {
                                                    showError(L.get(LKey.USER_ALERT_MSG_USERNAME_TAKEN).replace("%@", error.getSuggestion()));
                                                    if (mUsernameInput != null) {
                                                        mUsernameInput.setInputText(error.getSuggestion());
                                                    }
                                                } else {
                                                    showError(L.get(LKey.USER_ALERT_MSG_MAIL_ALREADY_EXISTS));
                                                }
                                            }
                                            break;
                                    // Returns to the password step with the password, inputs and
                                    // mode. The error text is chosen by the server message, and
                                    // unknown messages show the generic password info.
                                    case 424: //failed dependency, password rejected
                                        Bundle bundle = new Bundle();
                                        bundle.putString("setupPassword", mPassword);
                                        bundle.putStringArrayList("setupInputs", getAllInputs());
                                        bundle.putInt("profileType", mSelectedType.ordinal());

                                        if (error.getMessage() != null) {
                                            switch (error.getMessage()) {
                                                case "password already used":
                                                    bundle.putString("setupErrorPw", L.get(LKey.GENERAL_LBL_PW_ALREADY_USED));
                                                    break;
                                                case "not dictionary attack safe":
                                                    bundle.putString("setupErrorPw", L.get(LKey.GENERAL_LBL_PW_NOT_ALLOWED));
                                                    break;
                                                default:
                                                    bundle.putString("setupErrorPw", L.get(LKey.USER_LBL_PASSWORD_INFO));
                                                    break;
                                            }
                                        }

                                        // Picture rule: "" when there is no picture and the file
                                        // URI when one exists. When only a remote bitmap is shown,
                                        // the key is left out.
                                        if (mOutputFileUri == null && mBitImage == null) {
                                            bundle.putString("setupPicture", "");
                                        } else if (mOutputFileUri != null) {
                                            bundle.putString("setupPicture", mOutputFileUri.toString());
                                        }

                                        SetupPasswordFragment setupPasswordFragment = new SetupPasswordFragment();
                                        setupPasswordFragment.setArguments(bundle);
                                        mViewController.changeFragment(setupPasswordFragment, false, true, true);
                                        break;
                                    default:
                                        reqError();
                                }
                            });
                            }
                        });
                    }
                } else {
                    showError(tmpError);
                }
            }
        });

        // Sets the first button state from the restored inputs.
        isNextPossible();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If an image task is still running after the view was rebuilt, the spinner is shown
        // again; the task's onPostExecute hides it.
        if(mProfileImgTask != null) {
            if (mProfileImgTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                updateImage();
            }
        }

    }

    /**
     * Hides the loading screen, then shows the message. The first call also sets the bold face and
     * visibility; later calls replace the text only when it is not empty. Focus moves to the label
     * so screen readers announce it.
     */
    private void showError(String _error) {
        ViewController.hideLoadingScreen();
        if (!mIsErrorLabelVisible) {
            mIsErrorLabelVisible = true;
            mErrorLabel.setText(_error);
            mErrorLabel.setTypeface(TypeFaces.mBold);
            mErrorLabel.setVisibility(View.VISIBLE);
            AccessibilityHelper.Companion.requestFocus(mErrorLabel);
        } else if(!_error.isEmpty()){
            mErrorLabel.setText(_error);
        }
        AccessibilityHelper.Companion.requestFocus(mErrorLabel);
    }

    /**
     * Empties and hides the label only if showError made it visible.
     */
    private void hideError() {
        if (mIsErrorLabelVisible) {
            mIsErrorLabelVisible = false;
            mErrorLabel.setText("");
            mErrorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Enables next when every required profile field (tag "true") has content, and either
     * something was edited or the mode is a setup mode. Social fields and untagged fields are
     * ignored, and the loop stops at the first empty required field. Example: globalProfile with
     * all fields filled but no edit keeps the button disabled at alpha 0.25.
     */
    private void isNextPossible() {
        boolean isFilled = true;
        for (int i = 0; i < mDynamicFieldContainer.getChildCount(); i++) {
            if (!isFilled) {
                break;
            }

            View childView = mDynamicFieldContainer.getChildAt(i);
            if (childView instanceof MeaProfileEditTextView) {
                if (childView.getTag().equals("true")) {
                    if (!Utils.hasContent(((MeaProfileEditTextView) childView).getInputView().getText().toString())) {
                        isFilled = false;
                    }
                }
            }
        }

        if (isFilled && ( mSomethingChanged || (mSelectedType.equals(eSetupType.conventionSetup) || mSelectedType.equals(eSetupType.globalSetup)))) {
            mNextButton.setEnabled(true);
            mNextButton.setAlpha(1f);
        } else {
            mNextButton.setEnabled(false);
            mNextButton.setAlpha(0.25f);
        }
    }

    /**
     * Builds a vertical list of up to three options (camera, gallery, delete) in a MeaDialogHelper
     * dialog. Camera and gallery start activities whose results reach onActivityResult with
     * request code 1.
     */
    private void imageDialog(boolean showCamera, boolean showGallery, boolean showDelete) {
        // A single fixed file under external storage serves as both the camera output and the crop
        // destination. It is deleted first so an earlier photo is not picked up again, unless it
        // holds the picture this screen uses (mOutputFileUri set).
        File photoFile = new File(Environment.getExternalStorageDirectory(), "/mea_temporay_camera_person_photo.png");

        if (photoFile.exists() && mOutputFileUri == null) {
            photoFile.delete();
        }

        // From here on mOutputFileUri points to the temp file, even if the dialog is closed
        // without a choice; only the delete option sets it back to null.
        mOutputFileUri = Uri.fromFile(photoFile);

        LinearLayout linearLayout = new LinearLayout(mActivity);

        MeaRegularTextView camera = new MeaRegularTextView(mActivity);
        MeaRegularTextView fromGallery = new MeaRegularTextView(mActivity);
        MeaRegularTextView delete = new MeaRegularTextView(mActivity);
        // The list is 200 dp wide, and each option row is 45 dp high.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(200), LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Utils.convertDpToPixel(45));

        if(showCamera) {
            camera.setTextColor(mColors.getFontColor());
            camera.setText(getResources().getString(R.string.from_camera));
            camera.setLayoutParams(linLayoutParam);
            camera.disableColorChange();
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // the camera app writes the photo through the app's file provider; a file URI may not leave the app
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", new File(mOutputFileUri.getPath())));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, "");
                    // mImageChanged is set at click time, before any result arrives.
                    mActivity.startActivityForResult(chooser, 1);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mImageChanged = true;
                }
            });
            linearLayout.addView(camera);
        }

        if(showGallery) {
            fromGallery.setTextColor(mColors.getFontColor());
            fromGallery.setText(getResources().getString(R.string.from_gallery));
            fromGallery.setLayoutParams(linLayoutParam);
            fromGallery.disableColorChange();
            fromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    // Below API 19 the media store picker is used; from 19 on, the document picker
                    // limited to openable images is used.
                    if (Build.VERSION.SDK_INT < 19) {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                    }

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                    mActivity.startActivityForResult(intent, 1);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mImageChanged = true;
                }
            });
            linearLayout.addView(fromGallery);
        }

        if(showDelete) {
            delete.setTextColor(mColors.getFontColor());
            delete.setText(getResources().getString(R.string.delete_image));
            delete.setLayoutParams(linLayoutParam);
            delete.disableColorChange();
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing both the bitmap and the file URI shows the placeholder and makes a
                    // later save send an empty picture path.
                    mBitImage = null;
                    mOutputFileUri = null;
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    updateImage();
                    mImageChanged = true;
                }
            });
            linearLayout.addView(delete);
        }

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The helper is configured first and the dialog created from it. mDialog is kept so each
        // option can dismiss it.
        MeaDialogHelper.get().setTitle(getResources().getString(R.string.choose_image)).setContentView(linearLayout);
        mDialog = MeaDialogHelper.createDialog(null);

        mDialog.show();
    }

    /**
     * Needs mLayout from onCreateView. While an image job runs, the picture is hidden and a
     * spinner and text tinted with the link colour are shown. Otherwise Glide gets a request with
     * an empty-string model whose placeholder is either the placeholder resource or mBitImage
     * wrapped as a drawable.
     */
    public void updateImage() {

        final ProgressBar progressBar = (ProgressBar) mLayout.findViewById(R.id.loadingProgressCircle);
        final MeaRegularTextView loadingText = (MeaRegularTextView) mLayout.findViewById(R.id.loadingText);
        final RoundedImageViewGlide userImage = (RoundedImageViewGlide) mLayout.findViewById(R.id.userImage);

        if (mImageOperationsRunning) {
            userImage.setVisibility(View.INVISIBLE);

            progressBar.getIndeterminateDrawable().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            loadingText.setTextColor(mColors.getCorporateLinkColor());

            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);

            if (mBitImage == null) {
                MeaGlide.with(this)
                        .load("")
                        .apply(new RequestOptions().placeholder(R.drawable.profile_placeholder).dontAnimate())
                        .into(userImage);
            } else {
                MeaGlide.with(this)
                        .load("")
                        .apply(new RequestOptions().placeholder(new BitmapDrawable(mActivity.getResources(), mBitImage)).dontAnimate())
                        .into(userImage);
            }
            userImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a 200. Global setup goes on to 2FA or a convention, and convention setup opens the
     * dashboard. Profile modes mark the state as saved, refresh the main menu profile and leave
     * through backButtonPressed, which, unless mSAML is set, exits without asking because mSaved
     * is now true.
     */
    private void reqSuccess() {
        if (mSelectedType.equals(eSetupType.globalSetup)) {
            // Conventions are fetched asynchronously. The callback then either opens the 2FA step
            // or enters a convention, unless one was entered at once from the stored conventions.
            final boolean storedConventions = !ConventionQueries.getInstance().getConventionList().isEmpty();
            ConventionController.INSTANCE.fetchConventions(conventions -> {
                // The mode is checked again inside the callback. 2FA setup is offered only to a
                // logged-in user with 2FA enabled, no stored mobile number and no provider id.
                if (mSelectedType.equals(eSetupType.globalSetup)) {
                    if (UserManager.INSTANCE.isLoggedIn() && mGlobalPreferences.isTwoFactorAuthEnabled()
                            && !Utils.hasContent(UserPreferences.INSTANCE.getProfile().getMobile())
                            && UserPreferences.INSTANCE.getProfile().getProviderId() == null) {
                        mViewController.changeFragment(new Setup2FAFragment(), false, true);
                    } else if (!storedConventions) {
                        EnterConventionHelper.INSTANCE.enterConvention();
                    }
                }
                return null;
            });

            if (storedConventions) {
                EnterConventionHelper.INSTANCE.enterConvention();
            }
        } else if (mSelectedType.equals(eSetupType.conventionSetup)) {
            mViewController.changeFragment(new DashboardFragment(), false, false);
        } else {
            mSaved = true;
            mSomethingChanged = false;
            MainMenuFragment.getInstance().updateProfileInformation();
            backButtonPressed();
        }
    }

    /**
     * Shows the generic setup error for 401 and any response code not handled above.
     */
    private void reqError() {
        ViewController.hideLoadingScreen();
        showError(L.get(LKey.USER_ALERT_MSG_SETUP_NOT_AVAILABLE));
    }

    /**
     * The request code is not checked. Both permissions granted opens the full dialog, and storage
     * alone opens it without the camera option. The other cases explain the denial: a snackbar
     * linking to the app settings when the system says no rationale should be shown, otherwise a
     * short toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // All Permissions Granted
            imageDialog(true, true, mBitImage != null);
        } else if(perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission Denied
                Snackbar snackbar = Snackbar.make(getView(), R.string.permission_external_explanation, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.permission_to_setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setData(Uri.parse("package:" + getActivity().getString(R.string.custom_schema))), 0);
                    }
                });
                snackbar.show();
            } else {
                // Permission Denied
                Toast.makeText(mActivity, R.string.permission_external_deny, Toast.LENGTH_SHORT)
                        .show();
            }

        }  else if(perms.get(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Camera is not allowed
            imageDialog(false, true,mBitImage != null);

        } else {
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission Denied
                Snackbar snackbar = Snackbar.make(getView(), R.string.permission_camera_explanation, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.permission_to_setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setData(Uri.parse("package:" + getActivity().getString(R.string.custom_schema))), 0);
                    }
                });
                snackbar.show();
            } else {
                // Permission Denied
                Toast.makeText(mActivity, R.string.permission_camera_deny, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Request code 1 comes from the camera or gallery option, and UCrop.REQUEST_CROP from the
     * cropper. A result with a data URI (gallery) is cropped straight into mOutputFileUri. A
     * result without one (camera) starts a task that reads and rotates the temp file and then
     * starts the crop itself. Any other result code ends the image job and shows the placeholder,
     * also dropping a bitmap shown before.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        mBitImage = null;
                        mImageOperationsRunning = true;

                        if (data != null && data.getData() != null) {
                            // From API 19 on, the returned URI is turned into a file path by
                            // Utils.realFile and wrapped as a file URI for the cropper.
                            if (Build.VERSION.SDK_INT >= 19) {
                                String path = Utils.realFile(data.getData());
                                data.setData(Uri.fromFile(new File(path)));
                            }

                            try {
                                // The crop output is a square PNG of at most 512 by 512 pixels,
                                // written over the temp file.
                                mOptions.setCompressionFormat(Bitmap.CompressFormat.PNG);
                                UCrop.of(data.getData(), mOutputFileUri)
                                        .withAspectRatio(1, 1)
                                        .withMaxResultSize(512, 512)
                                        .withOptions(mOptions)
                                        .start(mActivity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mProfileImgTask = new ProfileImgTask(false, null);
                            Utils.setSelectingImg(true);
                            mProfileImgTask.execute();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "*** Error During Image Loading ***");
                        mBitImage = null;
                    }
                    break;
                // The cropped file is read back from mOutputFileUri by a crop-mode task.
                case UCrop.REQUEST_CROP:
                    try {
                        mBitImage = null;
                        mProfileImgTask = new ProfileImgTask(true, null);
                        Utils.setSelectingImg(true);
                        mProfileImgTask.execute();
                    } catch (Exception e) {
                        Log.e(TAG, "*** Error During Image Loading ***");
                        mBitImage = null;
                    }
                    break;
            }
        } else {
            try {
                mImageOperationsRunning = false;
                mBitImage = null;
                updateImage();
            } catch (Exception e) {
                Log.e(TAG, "*** Error During Image Loading ***");
                mBitImage = null;
            }
        }
    }

    /**
     * Loads the picture into the fragment's fields off the UI thread. In crop mode it only decodes
     * mOutputFileUri. Otherwise it decodes the gallery intent, when one is given, or the camera
     * file, and afterwards starts uCrop in place on mOutputFileUri; that crop's result comes back
     * as REQUEST_CROP and starts a crop-mode task. The image job therefore stays marked as running
     * across both steps.
     */
    private class ProfileImgTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "ProfileImgTask";
        private boolean cropTask = false;
        private Intent intGallery = null;

        public ProfileImgTask(boolean crop, Intent _intGallery) {
            Log.d(TAG, "ProfileImgTask - crop: " + crop);
            cropTask = crop;
            intGallery = _intGallery;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mImageOperationsRunning = true;

        }

        @Override
        protected Void doInBackground(Void... params) {
            GalleryAccess galleryAccess = new GalleryAccess(mActivity);

            if (cropTask) {
                if (mOutputFileUri != null) {
                    try {
                        // decodeFile returns null for a missing or undecodable file, which leaves
                        // the placeholder.
                        mBitImage = BitmapFactory.decodeFile(mOutputFileUri.getEncodedPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (intGallery != null && intGallery.getData() != null) {
                // from Gallery
                try {
                    mBitImage = galleryAccess.loadBitmap(intGallery, -1);
                } catch (Exception e) {
                    Log.e(TAG, "error while load from gallery");
                }
            } else if (mOutputFileUri != null) {
                // from Cam
                try {
                    mBitImage = BitmapFactory.decodeFile(mOutputFileUri.getEncodedPath());

                    // Utils.rotateImage gets the file path and the decoded bitmap. When it returns
                    // a bitmap, that bitmap replaces the decoded one and is written back as PNG at
                    // quality 100, so the cropper reads the rotated picture from the same file.
                    Bitmap tmpRotatedImg = Utils.rotateImage(mOutputFileUri.getEncodedPath(), mBitImage);

                    if (tmpRotatedImg != null) {
                        mBitImage = tmpRotatedImg;
                        FileOutputStream fileOutputStream = new FileOutputStream(mOutputFileUri.getEncodedPath());
                        mBitImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "error while prepare image from cam");
                }
            }
            return null;
        }

        /**
         * Clears only the busy flag; the selecting flag and the view are left as they are.
         */
        @Override
        protected void onCancelled() {
            mImageOperationsRunning = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Camera or gallery mode hands over to the cropper, using the same URI as source and
            // destination. Crop mode ends the image job and redraws.
            if (!cropTask) {
                try {
                    UCrop.of(mOutputFileUri, mOutputFileUri)
                            .withOptions(mOptions)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(512, 512)
                            .start(mActivity);
                } catch (Exception e) {
                    Log.e(TAG, "error while trying to prepare crop intent");
                }
            } else {
                Utils.setSelectingImg(false);
                mImageOperationsRunning = false;
                updateImage();
            }
        }
    }

    /**
     * SAML: after confirmation the user is logged out if logged in and the splash screen opens.
     * Global setup returns to the password screen with the password, inputs and picture, so it can
     * come back here with them. Convention setup returns to the privacy screen with the flags.
     * Profile modes ask first when something changed and was not saved.
     */
    @Override
    public void backButtonPressed() {
        if(mSAML) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(L.get(LKey.ALERT_TITLE_ADVICE));
            builder.setMessage(L.get(LKey.USER_ALERT_MSG_UNSAVED))
                    .setPositiveButton(L.get(LKey.GENERAL_BTN_CONTINUE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(UserManager.INSTANCE.isLoggedIn()) {
                                UserManager.INSTANCE.logout();
                            }

                            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, false, false);
                        }
                    })
                    .setNegativeButton(L.get(LKey.GENERAL_BTN_CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // goes back to fragment
                        }
                    });

            // Create and show the AlertDialog
            builder.create().show();
        } else if(mSelectedType.equals(eSetupType.globalSetup)) {
            Bundle bundle = new Bundle();
            bundle.putString("setupPassword", mPassword);
            bundle.putStringArrayList("setupInputs", getAllInputs());

            // Same picture rule as after a 424: "" with no picture, the file URI when one exists,
            // and no key when only a remote bitmap is shown.
            if (mOutputFileUri == null && mBitImage == null) {
                bundle.putString("setupPicture", "");
            }else if (mOutputFileUri != null) {
                bundle.putString("setupPicture", mOutputFileUri.toString());
            }

            SetupPasswordFragment setupPasswordFragment = new SetupPasswordFragment();
            setupPasswordFragment.setArguments(bundle);

            mViewController.changeFragment(setupPasswordFragment, false, true, true);
        } else if(mSelectedType.equals(eSetupType.conventionSetup)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("emaiLFlag", mEmailFlag);
            bundle.putBoolean("chatFlag", mChatFlag);
            bundle.putBoolean("visibleFlag", mVisibleFlag);

            SetupConventionPrivacy setupConventionPrivacy = new SetupConventionPrivacy();
            setupConventionPrivacy.setArguments(bundle);

            mViewController.changeFragment(setupConventionPrivacy, false, true, true);
        } else if (!mSaved && mSomethingChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(L.get(LKey.ALERT_TITLE_ADVICE));
            builder.setMessage(L.get(LKey.USER_ALERT_MSG_UNSAVED))
                    .setPositiveButton(L.get(LKey.GENERAL_BTN_CONTINUE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The listener is removed before handleBackButton so this fragment no
                            // longer receives back presses while it is being left.
                            mActivity.removeBackButtonListener(SetupProfileFragment.this);
                            handleBackButton();
                        }
                    })
                    .setNegativeButton(L.get(LKey.GENERAL_BTN_CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // goes back to fragment
                        }
                    });

            // Create and show the AlertDialog
            builder.create().show();
        } else {
            mActivity.removeBackButtonListener(this);
            handleBackButton();
        }
    }

    /**
     * Collects the text of each profile edit view and the URL of each social view in child order.
     * The restore loop in onStart and mInputCache both rely on this order.
     */
    private ArrayList<String> getAllInputs() {
        ArrayList<String> tmpInputCache = new ArrayList<>();

        for (int i = 0; i < mDynamicFieldContainer.getChildCount(); i++) {
            View view = mDynamicFieldContainer.getChildAt(i);
            if (view instanceof MeaProfileEditTextView) {
                tmpInputCache.add(((MeaProfileEditTextView) view).getInputView().getText().toString());
            }
            if (view instanceof MeaSocialEditTextView) {
                tmpInputCache.add(((MeaSocialEditTextView) view).getProfileUrl());
            }
        }

        return tmpInputCache;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    /**
     * Unregisters from back presses, which onStart registers again. The current inputs are copied
     * into mInputCache so the next onStart refills the rebuilt views; the list is created when the
     * arguments left it null.
     */
    @Override
    public void onPause() {
        mActivity.removeBackButtonListener(this);

        if(mInputCache == null) {
            mInputCache = new ArrayList<>();
        }

        mInputCache.clear();
        mInputCache.addAll(getAllInputs());

        super.onPause();
    }

    /**
     * Stops the activity from forwarding activity results to this fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        mActivity.setFragmentForCustomActivityResult(null);

        super.onDestroy();
    }
}
