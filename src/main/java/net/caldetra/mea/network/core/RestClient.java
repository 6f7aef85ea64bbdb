/*
 * Creates one OkHttpClient on first use and hands it to NetworkController. The market server uses
 * it directly, and the CMS uses it through newBuilder, which shares its connection pool and
 * threads. It also reports whether the device is connected.
 */
package net.caldetra.mea.network.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.caldetra.mea.controll.Controller;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the app's one OkHttp client and tells whether the device has a network connection.
 */
public class RestClient {

    private static RestClient sClient;

    private final OkHttpClient mHttpClient;

    private RestClient() {
        // A connection gets 15 seconds to open, and each read 30 seconds to bring data.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized RestClient getClient() {
        if (sClient == null) {
            sClient = new RestClient();
        }
        return sClient;
    }

    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    public static boolean hasInternetAccess() {
        ConnectivityManager manager = (ConnectivityManager) Controller.getInstance().getCurrentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
