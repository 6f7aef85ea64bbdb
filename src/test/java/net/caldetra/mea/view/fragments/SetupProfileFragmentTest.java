/*
 * Drives the profile setup and profile edit screens end to end under Robolectric, with a MeaServer
 * on a MockWebServer answering the app's requests. setUp starts the server and then the app
 * process. Each test reaches a screen through ViewController and works its views by id through
 * small static helpers. screen() idles the main looper before it reads the current fragment's
 * view, so work posted by the previous step has already run. Waits go through
 * ServerTestSupport.waitFor because server replies are handled off the test's own sequence of
 * calls. tearDown stops the server after each test.
 */
package net.caldetra.mea.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.MetaFields;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.network.core.NetworkController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;
import net.caldetra.mea.view.customViews.editText.MeaSocialEditTextView;
import net.caldetra.mea.R;
import net.caldetra.mea.ServerTestSupport;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.stubs.MeaServer;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.PermissionHelper;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.editText.MeaProfileEditTextView;
import net.caldetra.mea.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The registration and profile screens in the app, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupProfileFragmentTest {

    /**
     * Started in setUp before AppProcess.start and stopped in tearDown, so each test talks to its
     * own instance and its own request count.
     */
    private MeaServer server;

    @Before
    public void setUp() throws Exception {
        server = new MeaServer().start();
        AppProcess.start();
        // Runs the work that AppProcess.start posted to the main looper, so a test begins from a
        // settled state.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Every view helper below goes through here, so each read first drains the main looper.
     * Without that, a fragment that changeFragment has just switched to may not have its view yet.
     */
    private static View screen() {
        ShadowLooper.idleMainLooper();
        return ViewController.getCurrentFragment().getView();
    }

    /**
     * Sets the text without idling. The next click or screen() call runs any work the text change
     * posted.
     */
    private static void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that handlers it posted, such as fragment changes or validation
     * messages, run before the next assertion.
     */
    private static void click(int id) {
        screen().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The n-th field of the profile screen. */
    private static MeaProfileEditTextView field(int n) {
        // Counts the children of R.id.dynamicProfile in order. The tests treat index 0 as the
        // mail, 1 as the username, 3 and 4 as first and last name, and later indices as fields
        // built from database metadata.
        return (MeaProfileEditTextView) ((ViewGroup) screen().findViewById(R.id.dynamicProfile)).getChildAt(n);
    }

    private static boolean checked(int id) {
        return ((CheckBox) screen().findViewById(id)).isChecked();
    }

    private static String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /**
     * The wait polls for the type. The assertion then repeats the check with the current
     * fragment's simple name as its message, so a wait that ends without the screen shows which
     * screen was there instead.
     */
    private static void waitForScreen(Class<?> type) {
        ServerTestSupport.INSTANCE.waitFor(() -> type.isInstance(ViewController.getCurrentFragment()));
        assertTrue(ViewController.getCurrentFragment().getClass().getSimpleName(), type.isInstance(ViewController.getCurrentFragment()));
    }

    /**
     * Same pattern for the current screen's error text. Expected strings come from L, so the check
     * follows the active language.
     */
    private static void waitForError(String error) {
        ServerTestSupport.INSTANCE.waitFor(() -> text(R.id.errorText).equals(error));
        assertEquals(error, text(R.id.errorText));
    }

    @Test
    public void registerThroughProfileSetup() {
        // Starts at the splash screen, whose register button leads to the password step.
        ViewController.getInstance().changeFragment(new SplashscreenGlobalFragment(), false, false, true);
        waitForScreen(SplashscreenGlobalFragment.class);
        click(R.id.registerButton);
        waitForScreen(SetupPasswordFragment.class);
        // an existing mail is told
        type(R.id.setupMail, "anna@example.org");
        type(R.id.setupPassword, "Autumn-2024");
        type(R.id.setupPasswordConfirm, "Autumn-2024");
        click(R.id.nextButton);
        waitForError(L.get(LKey.USER_ALERT_MSG_MAIL_ALREADY_EXISTS));

        // Only the mail changes. The password fields keep the text typed above.
        type(R.id.setupMail, "new@example.org");
        click(R.id.nextButton);
        // mailedToken stays null until the server has handled the registration for that address,
        // so this wait also covers the network round trip.
        ServerTestSupport.INSTANCE.waitFor(() -> server.mailedToken("new@example.org") != null);
        // the mailed link opens the app at the password step for the account, then the profile setup
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mea://0/register/" + server.mailedToken("new@example.org") + "/new@example.org"));
        // Checks that the manifest routes the link to MainActivity before building that activity
        // with the link as its intent.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Set before the activity is built, so the version comparison that runs at start sees the
        // installed versionName.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("net.caldetra.mea").versionName = "1.1"; // no update hint
        // setup() takes the new activity through create, start and resume. The link it carries
        // decides which screen opens.
        Robolectric.buildActivity(MainActivity.class, link).setup();
        waitForScreen(SetupPasswordFragment.class);
        // This password is refused later at the profile step, which sends the flow back here with
        // a reason.
        type(R.id.setupPassword, "password");
        type(R.id.setupPasswordConfirm, "password");
        click(R.id.nextButton);
        waitForScreen(SetupProfileFragment.class);
        // The mail from the link is prefilled in the first field.
        assertEquals("new@example.org", field(0).getInputText());
        field(1).setInputText("anna");
        field(3).setInputText("Nora");
        field(4).setInputText("Lind");

        // a taken username: the stand-in's suggestion is filled in
        click(R.id.nextButton);
        // The username-taken text holds a %@ placeholder that the app fills with the suggestion it
        // receives. The expected string is built by the same replacement.
        waitForError(L.get(LKey.USER_ALERT_MSG_USERNAME_TAKEN).replace("%@", "anna1"));
        // The suggestion replaces the typed username in the field, so the next save sends it.
        assertEquals("anna1", field(1).getInputText());

        // a refused password: back to the password step with the reason
        click(R.id.nextButton);
        waitForScreen(SetupPasswordFragment.class);
        assertEquals(L.get(LKey.GENERAL_LBL_PW_NOT_ALLOWED), text(R.id.errorText));
        type(R.id.setupPassword, "Autumn-2024");
        type(R.id.setupPasswordConfirm, "Autumn-2024");
        click(R.id.nextButton);
        waitForScreen(SetupProfileFragment.class);
        // The suggested username survives the trip back to the password step and forward again.
        assertEquals("anna1", field(1).getInputText());

        click(R.id.nextButton);
        // Login is the sign that registration finished. The stored profile is then read from
        // UserPreferences.
        ServerTestSupport.INSTANCE.waitFor(() -> UserManager.INSTANCE.isLoggedIn());
        assertEquals("Nora", UserPreferences.INSTANCE.getProfile().getFirstName());
        assertEquals("anna1", UserPreferences.INSTANCE.getProfile().getUsername());
    }

    /**
     * The setup type travels as its ordinal under the key profileType. setArguments is called
     * before changeFragment adds the fragment, while the arguments can still be set.
     */
    private static void open(SetupProfileFragment.eSetupType type, Bundle bundle) {
        bundle.putInt("profileType", type.ordinal());
        SetupProfileFragment fragment = new SetupProfileFragment();
        fragment.setArguments(bundle);
        ViewController.getInstance().changeFragment(fragment, false, false, true);
        waitForScreen(SetupProfileFragment.class);
    }

    /** Logs in on the splash screen. */
    private static void login(String mail, String password) {
        // Uses the real login form, so the session and profile come from the server. It waits for
        // the overview that follows a successful login.
        ViewController.getInstance().changeFragment(new SplashscreenGlobalFragment(), false, false, true);
        waitForScreen(SplashscreenGlobalFragment.class);
        type(R.id.loginMail, mail);
        type(R.id.loginPassword, password);
        click(R.id.loginButton);
        waitForScreen(ConventionOverviewFragment.class);
    }

    /**
     * Writes the feature flags straight into the globalPreferences file. commit stores them
     * synchronously, before the next screen reads them. Convention 1 is then made current, the id
     * that the metadata and tags inserted by the convention test carry as their last argument.
     */
    private static void enableFeatures() {
        RuntimeEnvironment.getApplication().getSharedPreferences("globalPreferences", 0).edit()
                .putBoolean("matchmakingEnabled", true).putBoolean("chatEnabled", true)
                .putBoolean("userProfileEmailEnabled", true).commit();
        GlobalPreferences.getInstance().setCurrentConvention("1");
    }

    @Test
    public void fieldsAreCheckedBeforeSaving() throws Exception {
        GlobalPreferences.getInstance().setCurrentConvention("1");
        // With convention 1 current, these two social fields follow the five fixed fields as
        // children 5 and 6.
        DatabaseController.getDaoSession().getMetaFieldsDao().insertInTx(new MetaFields(20L, "Xing", "xing", "", false, 1, 1L),
                new MetaFields(21L, "LinkedIn", "linkedin", "", false, 2, 1L));
        open(SetupProfileFragment.eSetupType.globalSetup, new Bundle());
        // Taken after the screen has loaded, so the final comparison sees only requests caused by
        // the save attempts below.
        int requests = server.getMockWebServer().getRequestCount();
        // Each save below breaks one rule at a time: an empty username, a username with a space, a
        // mail without a domain, then the social URLs. The expected message shows which check
        // fires first.
        field(3).setInputText("Nora");
        field(4).setInputText("Lind");
        click(R.id.nextButton);
        assertEquals(L.get(LKey.USER_ALERT_MSG_USERNAME_EMPTY), text(R.id.errorText));
        field(1).setInputText("no ra");
        click(R.id.nextButton);
        assertEquals(L.get(LKey.USER_ALERT_MSG_USERNAME_INVALID), text(R.id.errorText));
        field(1).setInputText("nora");
        field(0).setInputText("nora@");
        click(R.id.nextButton);
        assertEquals(L.get(LKey.USER_ALERT_MSG_MAIL_INVALID), text(R.id.errorText));
        field(0).setInputText("nora@example.org");
        MeaSocialEditTextView xing = (MeaSocialEditTextView) ((ViewGroup) screen().findViewById(R.id.dynamicProfile)).getChildAt(5);
        MeaSocialEditTextView linkedIn = (MeaSocialEditTextView) ((ViewGroup) screen().findViewById(R.id.dynamicProfile)).getChildAt(6);
        // A URL on a host other than the field's service is refused with the invalid-URL message.
        xing.setProfileUrl("https://www.example.org/profile/Nora_Lind");
        click(R.id.nextButton);
        assertEquals(L.get(LKey.USER_LBL_INVALID_URL), text(R.id.errorText));
        xing.setProfileUrl("https://www.xing.com/profile/Nora_Lind");
        // Xing now passes, but the LinkedIn value is refused as well, so the same message stays.
        linkedIn.setProfileUrl("https://www.linkedin.com/in/nl");
        click(R.id.nextButton);
        assertEquals(L.get(LKey.USER_LBL_INVALID_URL), text(R.id.errorText));
        // Gives any request that a save might have started time to reach the server. An unchanged
        // count shows that each failed save stopped before the network.
        Thread.sleep(300);
        assertEquals(requests, server.getMockWebServer().getRequestCount());
    }

    /**
     * Writes a 40 by 30 PNG into the cache directory. The width 40 is what later checks use to
     * tell this picture from whatever the view showed before.
     */
    private static File png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the picture and then the dialog's entry at the position. */
    private static void chooseInPictureDialog(int position) {
        // The dialog's entries are the children of the first child of android.R.id.custom. The
        // tests use position 0 for the camera, 1 for the gallery and 2 for delete.
        click(R.id.userImageLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup entries = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        entries.getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * NATIVE graphics mode makes Bitmap.compress write real PNG data and makes decoding report
     * real sizes, which the width checks depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePictureFromCameraOrGalleryIsCroppedSquare() throws Exception {
        open(SetupProfileFragment.eSetupType.globalSetup, new Bundle());
        Activity activity = Controller.getInstance().getCurrentActivity();
        SetupProfileFragment fragment = (SetupProfileFragment) ViewController.getCurrentFragment();
        // refused: the reason is explained
        click(R.id.userImageLayout);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The tap first asks for permissions. The test answers that request itself by calling
        // onRequestPermissionsResult with both permissions denied.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        fragment.onRequestPermissionsResult(PermissionHelper.REQUEST_EXTERNAL_STORAGE_AND_CAMERA, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The explanation is searched for across the whole window, since it has no known view id.
        assertTrue(hasText(activity.getWindow().getDecorView(), activity.getString(R.string.permission_camera_explanation)));

        // Discards anything started before the grant, so the next read returns the intent from the
        // camera entry.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // the camera: its photo is cropped
        chooseInPictureDialog(0);
        // The camera intent comes wrapped in a chooser under EXTRA_INTENT. Its output is a content
        // URI, so the photo is written through a provider.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // the camera app writes the photo to the file behind the provider's URI
        copy(png("photo.png"), new File(Environment.getExternalStorageDirectory(), "mea_temporay_camera_person_photo.png"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // The crop screen is started after the result has been handled. peek waits without taking
        // the intent, so the next line can still read it.
        ServerTestSupport.INSTANCE.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The camera path ends by cancelling the crop screen, so the gallery path below starts
        // from a fresh picture dialog.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);

        // the gallery: the picked picture is cropped to a square, then shown
        chooseInPictureDialog(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // The picked picture comes back as a file URI in the result's data.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("picked.png"))));
        crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Both aspect ratio extras must be 1 for a square crop. The default of 0 makes a missing
        // extra fail.
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The cropped PNG is written where UCrop was told to put its output. The success result
        // carries an empty intent, so the app has to use the output URI it chose itself.
        copy(png("cropped.png"), new File(cropped.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        RoundedImageViewGlide image = screen().findViewById(R.id.userImage);
        // The view loads asynchronously. A bitmap width of 40 shows the cropped file is displayed.
        ServerTestSupport.INSTANCE.waitFor(() -> width(image) == 40);
        assertEquals(40, width(image));
        // the dialog opened again and dismissed keeps the chosen picture's file
        click(R.id.userImageLayout);
        ShadowDialog.getLatestDialog().dismiss();
        // Opening the dialog and dismissing it without a choice leaves the cropped file in place.
        assertTrue(new File(cropped.getPath()).exists());

        // delete
        chooseInPictureDialog(2);
        // Delete replaces the picture, so the width moves away from 40: either another bitmap's
        // width, or -1 for a drawable that is not a BitmapDrawable.
        ServerTestSupport.INSTANCE.waitFor(() -> width(image) != 40);
        assertNotEquals(40, width(image));
    }

    /** The width of the picture shown, or -1. */
    private static int width(RoundedImageViewGlide image) {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * Creates missing parent folders and overwrites an existing target, so copying a second time
     * to the same path does not fail.
     */
    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the string. Hidden views are
     * searched too.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void profileEditSavesAndAsksBeforeLeavingUnsaved() throws Exception {
        // Logs in first, so the profile screen has a stored profile to edit.
        login("anna@example.org", "Summer-2024");
        ViewController.getInstance().changeFragment(new ProfileFragment(), false, false, true);
        waitForScreen(ProfileFragment.class);
        click(R.id.profileEditButton);
        waitForScreen(SetupProfileFragment.class);
        assertEquals("Anna", field(3).getInputText());
        field(3).setInputText("Annika");
        // Back with an unsaved change opens a prompt instead of leaving. The negative button keeps
        // the edit screen open, as the field edits that follow show.
        Controller.getInstance().getCurrentActivity().onBackPressed();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(L.get(LKey.USER_ALERT_MSG_UNSAVED), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A mail that belongs to another account is refused by the server, and the edit screen
        // stays.
        field(0).setInputText("ben@example.org");
        click(R.id.nextButton);
        waitForError(L.get(LKey.USER_ALERT_MSG_MAIL_ALREADY_EXISTS));
        field(0).setInputText("anna@example.org");
        click(R.id.nextButton);
        waitForScreen(ProfileFragment.class);
        // The new first name is checked twice: on the server through a fresh fetch, and in the
        // local preferences.
        assertEquals("Annika", NetworkController.INSTANCE.getApi().fetchGlobalProfile().execute().body().getFirstName());
        assertEquals("Annika", UserPreferences.INSTANCE.getProfile().getFirstName());
    }

    @Test
    public void conventionSetupTakesFlagsTextAndTags() throws Exception {
        login("anna@example.org", "Summer-2024");
        enableFeatures();
        // This textarea meta field for convention 1 becomes field 5, which opens its own editor
        // screen.
        DatabaseController.getDaoSession().getMetaFieldsDao().insert(new MetaFields(22L, "About me", "textarea", "", false, 1, 1L));
        DatabaseController.getDaoSession().getTagDao().insertInTx(new Tag(3L, "Robotics", 1L), new Tag(4L, "Design", 1L));
        ViewController.getInstance().changeFragment(new SetupConventionPrivacy(), false, false, true);
        waitForScreen(SetupConventionPrivacy.class);
        // Email and visible are switched on and chat stays off. The expected list below is in
        // email, chat, visible order.
        click(R.id.privacyEmailFlag);
        click(R.id.privacyVisibleFlag);
        click(R.id.nextButton);
        waitForScreen(SetupProfileFragment.class);
        // back on the privacy screen the choices are kept
        Controller.getInstance().getCurrentActivity().onBackPressed();
        waitForScreen(SetupConventionPrivacy.class);
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(checked(R.id.privacyEmailFlag), checked(R.id.privacyChatFlag), checked(R.id.privacyVisibleFlag)));
        click(R.id.nextButton);
        waitForScreen(SetupProfileFragment.class);

        // the text block is edited on its own screen and comes back into its field
        field(5).getInputView().performClick();
        waitForScreen(ProfileDescriptionFragment.class);
        type(R.id.profileDescriptionText, "Robots and bicycles");
        // The description is confirmed through the title bar's right text. That view belongs to
        // the activity, not to the fragment's view, so it is found on the activity.
        Controller.getInstance().getCurrentActivity().findViewById(R.id.titlebar_right_text).performClick();
        waitForScreen(SetupProfileFragment.class);
        assertEquals("Robots and bicycles", field(5).getInputText());

        click(R.id.nextButton);
        waitForScreen(SetupConventionTags.class);
        ((ViewGroup) screen().findViewById(R.id.tagsHas)).getChildAt(0).performClick();
        click(R.id.nextButton);
        waitForScreen(DashboardFragment.class);
        // The convention profile is read back from the server. Flags come back as the strings yes
        // and no.
        Profile stored = NetworkController.INSTANCE.getApi().fetchConventionProfile(1L).execute().body();
        assertEquals("yes", stored.getEmailFlag());
        assertEquals("no", stored.getChat());
        assertEquals("yes", stored.getVisible());
        assertEquals(Arrays.asList("4"), stored.getHasTags(false));
        assertEquals("Robots and bicycles", stored.getMeta().get(0).getValue());
    }
}
