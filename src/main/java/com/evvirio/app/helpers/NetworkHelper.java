/*
 * Holds the API endpoint paths and the app's network session state: a stable device id, the user
 * token, connectivity checks and logout. The device id and token are cached in static fields and
 * backed by stored settings; refreshLoginState either reports an invalid token at once or hands
 * the token to a CheckTokenTask. Methods that read settings, show toasts or query system services
 * go through AppState.currentActivity, which must be set.
 */
package com.evvirio.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.CheckTokenTask;

import java.util.UUID;

public class NetworkHelper {
    public static final boolean IS_LIVE = true;
    public static final String API_PROTOCOL = "https://";
    public static final String API_HOST = "junkyard.example";

    /**
     * Relative paths, joined to API_PROTOCOL and API_HOST by callers such as ImageDownloaderHelper
     * when they start with "/".
     */
    public static final String API_URL_SEARCH = "/api/v1/vehicle/getvehicles/";
    public static final String API_URL_VIN_DETAIL = "/api/v1/vehicle/getvindetails/";
    public static final String API_URL_VEHICLE_DETAIL = "/api/v1/vehicle/getvehicledetails/";
    public static final String API_URL_AUTHENTICATE = "/api/v1/account/authenticate/";
    public static final String API_URL_CHECK_TOKEN = "/api/v1/account/tokenisvalid/";
    public static final String API_URL_IS_FAVORITE = "/api/v1/favorite/exists/";
    public static final String API_URL_GET_FAVORITES = "/api/v1/favorite/";
    public static final String API_URL_ADD_FAVORITE = "/api/v1/favorite/post/";
    public static final String API_URL_REMOVE_FAVORITE = "/api/v1/favorite/delete/";
    public static final String API_URL_GET_BASIC_INFO = "/api/mobile/account/getbasicinfo/";
    public static final String API_URL_GET_YARDS = "/api/v1/location/get/";
    public static final String API_URL_YARD_VEHICLE_COUNT = "/api/v1/reference/getyardandvehicledata/";
    public static final String API_URL_MODELS_BY_MAKE = "/api/v1/reference/modelsbymake/";
    public static final String API_URL_AUTH_FACEBOOK = "/api/v2/facebook/";
    public static final String API_URL_GET_VINS_FROM_BARCODE = "/api/mobile/vehicle/getvinsfrombarcode/";
    public static final String API_URL_GET_MESSAGES = "/api/mobile/message/getmostrecentmessages/";
    public static final String API_URL_GET_THREAD = "/api/mobile/message/getentirethread/";
    public static final String API_URL_REMOVE_THREAD = "/api/v2/message/delete/";
    public static final String API_URL_SEND_MESSAGE = "/api/mobile/message/";
    public static final String API_URL_GET_PARTS_PULLERS = "/api/mobile/partspullers/byvin/";
    public static final String API_URL_GET_COMMENTS = "/api/mobile/comment/getforvehicle/";
    public static final String API_URL_ADD_COMMENT = "/api/mobile/comment/";

    /**
     * These end in a query key or "?", so appending a value gives a ready query: API_URL_CHECKOUT
     * + 7 ends in "GetCheckout/?LocationId=7".
     */
    public static final String API_URL_CHECKOUT = "/api/mobile/Location/GetCheckout/?LocationId=";
    public static final String API_URL_NEAR_BY = "/api/mobile/Location/GetNearLocation/?";
    public static final String API_URL_GET_CHECK_IN_LIST = "/api/mobile/Location/GetCheckinLocation/?Locationid=";
    public static final String API_GET_USER_DATA = "/api/mobile/Location/GetUserData/";


    public static final String URL_VEHICLE_DETAIL = "/Vehicle/Index/";
    public static final String URL_YARD_INFO = "/yards/detail/";
    public static final String URL_SIGN_UP = "/account/login";
    public static final String URL_FORGOT_PASSWORD = "/account/resetrequest";
    public static final String URL_TWITTER_SHARE = "http://twitter.com/share";
    public static final String URL_FACEBOOK_SHARE = "http://m.facebook.com/sharer.php";

    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * An empty string means not yet loaded; both values are filled lazily from settings.
     */
    private static String _deviceId = "";
    private static String _token = "";
    public static String getDeviceId() {
        if (!_deviceId.equals(""))
            return _deviceId;

        // On first call the stored id is reused, or else a random UUID is created and stored, so
        // the id stays the same across launches unless settings are cleared.
        _deviceId = SettingsHelper.get(R.string.stored_device_id, "");
        if (_deviceId.equals("")) {
            _deviceId = UUID.randomUUID().toString();
            SettingsHelper.set(R.string.stored_device_id, _deviceId);
        }

        return _deviceId;
    }

    public static final int CONNECTION_TIMEOUT_MS = 2000;
    public static void showMessageNetworkRequiredFor(String feature) {
        String message = "A network connection is required for " + feature + ".";
        Toast.makeText(AppState.currentActivity, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)AppState.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected; a network that is connecting
        // or in any other state also returns false.
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    public static void refreshLoginState(CheckTokenTask.Handler handler) {
        if (_token.equals(""))
            _token = SettingsHelper.get(R.string.stored_user_token, "");

        // Without a stored token the handler gets tokenIsInvalid right away and the user is marked
        // logged out; otherwise the result comes from CheckTokenTask with the same handler.
        if (_token.equals("")) {
            if (handler != null)
                handler.tokenIsInvalid();

            UserState.isLoggedIn = false;
        }
        else {
            CheckTokenTask checkTokenTask = new CheckTokenTask(handler, _token);
            checkTokenTask.execute();
        }
    }

    /**
     * Updates only the in-memory token and writes nothing to settings, so after a restart
     * refreshLoginState reloads whatever was stored.
     */
    public static void setToken(String newToken) {
        _token = newToken;
    }

    public static String getToken() {
        return _token;
    }

    public static void logout() {
        UserState.isLoggedIn = false;
        // Clears the token both in settings and in memory, so the next refreshLoginState finds
        // none and reports it invalid.
        SettingsHelper.set(R.string.stored_user_token, "");
        _token = "";

        // Clear the value of the storage
        LocalStorage storage = new LocalStorage(AppState.currentActivity);
        // Also resets the local check-in flag to "0" and the stored user name to empty.
        storage.AddItem(LocalStorage.IS_CHECKED_IN, "0");

        storage = new LocalStorage(AppState.currentActivity);
        storage.AddItem(LocalStorage.UserName, "");
    }

    /**
     * Static-only class; it cannot be instantiated.
     */
    private NetworkHelper() {
    }
}
