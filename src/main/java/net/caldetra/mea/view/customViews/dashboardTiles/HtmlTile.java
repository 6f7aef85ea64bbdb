/*
 * Builds a dashboard tile that shows a web page in a WebView, with an optional colored title and a
 * tap target that opens another URL. generateHtmlTile loads the item's JSON into the shared
 * DashboardData singleton and reads the title, colors, the URL to display, the URL to open on tap
 * and three yes/no flags. It then wires views that the subclass's inflateLayout, called from every
 * constructor, must already have inflated. A WebViewClient switches between loading spinner, page
 * content and a reload prompt, enabling the tap overlay only after an error-free load.
 * appendSession adds a session query parameter to either URL when its flag is "yes".
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.DashboardData;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HtmlTile extends RelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = HtmlTile.class.getSimpleName();
    private Context mContext;
    private DashboardData mDashboardData = DashboardData.getInstance();

    public HtmlTile(Context context) {
        super(context);
        mContext = context;
        inflateLayout();
    }

    public HtmlTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflateLayout();
    }

    public HtmlTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        inflateLayout();
    }

    public HtmlTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        inflateLayout();
    }

    /**
     * If the data is not valid JSON the stack trace is printed and the tile is returned
     * unconfigured; if the view URL is null or empty, only background and title are set and the
     * WebView loads nothing.
     */
    public HtmlTile generateHtmlTile(DashboardItems item) {

        try {
            JSONObject data = new JSONObject(item.getData());
            mDashboardData.setData(data);
            final String title = mDashboardData.getTitle();
            final int title_bg_color = mDashboardData.getTitleBackgroundColor();
            final int title_text_color = mDashboardData.getTitleColor();
            String view_url = mDashboardData.getViewUrl();
            // These flags are true only for the exact string "yes"; any other value, including
            // "YES", counts as false.
            boolean addSessionToViewUrl = mDashboardData.getViewSession().equals("yes");
            final String url = mDashboardData.getUrl();
            final boolean extern = mDashboardData.getExtern().equals("yes");
            final boolean session = mDashboardData.getSession().equals("yes");


            // The title background color also tints the tile background, the title badge, and
            // later the reload icon and text.
            setBackgroundColor(title_bg_color);

            final MeaRegularTextView html_title = (MeaRegularTextView) findViewById(R.id.htmlTitle);
            final WebView info_html_webview = (WebView) findViewById(R.id.htmlWebView);
            final LinearLayout info_html_webview_layout = (LinearLayout) findViewById(R.id.htmlWebViewLayout);
            final ProgressBar loading_spinner = (ProgressBar) findViewById(R.id.loadingProgressCircle);
            final RelativeLayout reload_layout = (RelativeLayout) findViewById(R.id.reloadLayout);
            final ImageView reload_icon = (ImageView) findViewById(R.id.reloadIcon);
            final MeaRegularTextView reload_text = (MeaRegularTextView) findViewById(R.id.reloadText);

            final RelativeLayout click_overlay = (RelativeLayout) findViewById(R.id.clickOverlay);

            // An empty title or the literal text "null" hides the title with INVISIBLE, so it
            // still keeps its layout space.
            if (!title.isEmpty() && !title.equals("null")) {
                html_title.setText(title);
                html_title.setTextColor(title_text_color);
                html_title.getBackground().setColorFilter(title_bg_color, PorterDuff.Mode.SRC_ATOP);
                html_title.setVisibility(View.VISIBLE);
            } else {
                html_title.setVisibility(View.INVISIBLE);
            }

            if (view_url != null && !view_url.isEmpty()) {
                // JavaScript, DOM storage and database storage are enabled, and caching is off, so
                // every load fetches the page anew.
                info_html_webview.getSettings().setJavaScriptEnabled(true);
                info_html_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                info_html_webview.getSettings().setDomStorageEnabled(true);
                info_html_webview.getSettings().setDatabaseEnabled(true);

                // Below KitKat the database path must be set explicitly; it is built from the
                // app's package name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    info_html_webview.getSettings().setDatabasePath("/data/data/" + info_html_webview.getContext().getPackageName() + "/databases/");

                // Hardware layer on KitKat and later, software layer on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    info_html_webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    info_html_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                info_html_webview.setWebViewClient(new WebViewClient() {

                    // Per-load error flag: onPageStarted clears it, onReceivedError sets it and
                    // onPageFinished reads it, relying on WebView calling them in that order for a
                    // single load.
                    boolean mError = false;

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every link opens in this same WebView; returning true tells WebView the
                        // navigation was handled here.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        mError = false;
                        // While loading, only the spinner shows; the content stays INVISIBLE so
                        // the layout size doesn't change.
                        loading_spinner.setVisibility(View.VISIBLE);
                        reload_layout.setVisibility(View.GONE);
                        info_html_webview_layout.setVisibility(View.INVISIBLE);
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String pageUrl) {

                        // Only a clean load shows content and the tap overlay; after an error the
                        // reload prompt set in onReceivedError stays visible.
                        if (!mError) {
                            info_html_webview_layout.setVisibility(View.VISIBLE);
                            loading_spinner.setVisibility(View.GONE);
                            reload_layout.setVisibility(View.GONE);
                            click_overlay.setVisibility(View.VISIBLE);

                            // Reassigned on each successful load, replacing the previous listener.
                            click_overlay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Taps do nothing when no target URL is configured.
                                    if (url != null && !url.isEmpty()) {

                                        // URLs in the app's custom schema go to deep-link
                                        // navigation, and no session is appended to them.
                                        if (url.startsWith(getResources().getString(R.string.custom_schema))) {
                                            ViewController.getInstance().deepLinkNavigation(url);
                                        } else {

                                            String targetUrl = url;
                                            if (session) {
                                                // The session flag applies only to ordinary URLs;
                                                // e.g. "page" becomes "page?session=<id>".
                                                targetUrl = appendSession(targetUrl);
                                            }

                                            ViewController.getInstance().changeFragment(targetUrl, extern, false, true);
                                        }
                                    }
                                }
                            });

                        }


                        super.onPageFinished(view, pageUrl);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                        // Hiding the overlay on error keeps a tap on a broken page from
                        // navigating.
                        mError = true;
                        loading_spinner.setVisibility(View.GONE);
                        click_overlay.setVisibility(View.GONE);
                        info_html_webview_layout.setVisibility(View.INVISIBLE);
                        reload_layout.setVisibility(View.VISIBLE);

                        // Reload icon and text take the title background color, and the label
                        // comes from localization.
                        reload_icon.getDrawable().setColorFilter(title_bg_color, PorterDuff.Mode.SRC_ATOP);
                        reload_text.setTextColor(title_bg_color);
                        reload_text.setText(L.get(LKey.DASHBOARD_LBL_RELOAD));
                        reload_layout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reloading starts a new load, so onPageStarted clears the error
                                // flag and shows the spinner again.
                                info_html_webview.reload();
                            }
                        });

                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                });

                // Scrollbars are hidden because the tile content is not meant to scroll.
                info_html_webview.setVerticalScrollBarEnabled(false);
                info_html_webview.setHorizontalScrollBarEnabled(false);
                info_html_webview.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // swallow move events so the tile content doesn't scroll
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                        // All other events return false, so the WebView still handles taps and
                        // other gestures.
                        return false;
                    }
                });


                String shownUrl = view_url;
                // The view-session flag adds a session parameter to the displayed URL
                // independently of the tap URL's flag.
                if (addSessionToViewUrl) {
                    shownUrl = appendSession(view_url);
                }

                info_html_webview.loadUrl(shownUrl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Uses the logged-in user's session identifier, otherwise the device UUID from
     * GlobalPreferences; "page" becomes "page?session=s" and "page?a=1" becomes
     * "page?a=1&session=s".
     */
    private String appendSession(String url) {

        String session;

        if (UserManager.INSTANCE.isLoggedIn()) {
            session = UserPreferences.INSTANCE.getSessionIdentifier();
        } else {
            session = GlobalPreferences.getInstance().getUUID();
        }

        if (url.contains("?")) {
            return url + "&session=" + session;
        } else {
            return url + "?session=" + session;
        }
    }

    public abstract void inflateLayout();
}
