/*
 * Builds a dashboard tile that shows the logged-in user's QR code under a colored title.
 * generateQRCodeTile loads the item's JSON into the shared DashboardData singleton and styles the
 * title from it. Only when a user is logged in, it renders the current user ID as a QR image that
 * opens the profile QR-code screen through a deep link when tapped. Views are found by id, so the
 * subclass's inflateLayout, called from every constructor, must inflate a layout containing them.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.DashboardData;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.profile.QRCodeGenerator;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QRCodeTile extends RelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = QRCodeTile.class.getSimpleName();
    private Context mContext;
    private DashboardData mDashboardData = DashboardData.getInstance();

    public QRCodeTile(Context context) {
        super(context);
        mContext = context;
        inflateLayout();
    }

    public QRCodeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflateLayout();
    }

    public QRCodeTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        inflateLayout();
    }

    public QRCodeTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        inflateLayout();
    }

    /**
     * Returns this tile; if the item data is not valid JSON the stack trace is printed and the
     * title stays unstyled.
     */
    public QRCodeTile generateQRCodeTile(DashboardItems item) {

        try {
            JSONObject data = new JSONObject(item.getData());
            mDashboardData.setData(data);
            final String title = mDashboardData.getTitle();
            final int title_bg_color = mDashboardData.getTitleBackgroundColor();
            final int title_text_color = mDashboardData.getTitleColor();

            //qr_title
            final MeaRegularTextView qr_title = (MeaRegularTextView) findViewById(R.id.qrTitle);
            // The title is applied as returned, with no empty or "null" check, and its badge
            // background is tinted with the title background color.
            qr_title.setText(title);
            qr_title.setTextColor(title_text_color);
            qr_title.getBackground().setColorFilter(title_bg_color, PorterDuff.Mode.SRC_ATOP);

            // When logged out, the QR image keeps whatever the layout gives it and gets no click
            // handler.
            if(UserManager.INSTANCE.isLoggedIn()){
                String userId = UserPreferences.INSTANCE.getCurrentUserId();

                final ImageView qrImage = findViewById(R.id.qrcodeImage);
                QRCodeGenerator qrCodeGenerator = new QRCodeGenerator();
                // The QR code encodes only the current user ID.
                qrCodeGenerator.generate(qrImage, userId);

                qrImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String schema = getResources().getString(R.string.custom_schema);
                        String conventionId = GlobalPreferences.getInstance().getCurrentConventionString();
                        String deeplink = schema + "://" + conventionId + "/profile/qr-code";
                        ViewController.getInstance().deepLinkNavigation(deeplink);
                    }
                });
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }


    public abstract void inflateLayout();
}
