/*
 * Shows the signed-in home screen with counts of recent searches, unread messages and favorites,
 * and sends users who are not logged in back to the search screen. On resume it blanks the two
 * server counts and starts one basic-info ApiTask. handleApiResponse parses the JSON body with
 * Gson and writes the counts to the view and to UserState. Started requests are registered with a
 * TaskHelper that is disposed on pause. Logout runs CheckOut, which first checks out of the stored
 * location if LocalStorage marks the user as checked in, then clears that flag, logs out and
 * restarts at the search screen.
 */
package com.evvirio.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evvirio.app.R;
import com.evvirio.app.activities.checkin.HttpUtility;
import com.evvirio.app.activities.checkin.LocationObject;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;

public class HomeActivity
        extends Row52Activity
        implements ApiTask.Handler {

    /**
     * The activity itself, kept so the inner CheckOut task can build its dialog, storage and
     * intents from it.
     */
    private Context _root;

    private TaskHelper _taskHelper;
    private ApiTask _getBasicInfoTask;

    private PopupWindow _favoritesPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _root = this;

        TrackingHelper.trackView("Home");

        // The saved search is restored only when none is in memory, so a search already held in
        // SearchState is kept.
        if (SearchState.currentSearch == null) {
            SearchState.restoreFromSettings();
        }

        addHeader();
        setContentView(R.layout.home_screen);

        // Created after the layout; onPause and refreshInfo both use it without a null check.
        _taskHelper = new TaskHelper();
    }

    @Override
    public void onPause() {
        super.onPause();
        _taskHelper.dispose();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logged-out users go to the search screen with a cleared task stack, so Back cannot
        // return here; finish and return skip the refresh below.
        if(!UserState.isLoggedIn){
            Intent intent = new Intent(this, SearchActivity.class);
            // Clear the activity stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        else if(!NetworkHelper.isConnected())
        {
            // Without a connection the counts are neither cleared nor requested, so they keep
            // whatever they last showed.
            Toast.makeText(this, "There is no internet connection available.", Toast.LENGTH_SHORT).show();
            return;
        }

        refreshRecentSearchCount();

        TextView messageCount = findViewById(R.id.messageCount);
        TextView favoriteCount = findViewById(R.id.favoriteCount);
        // Counts are blanked first so old numbers are not shown while the request is pending;
        // handleApiResponse fills them in.
        messageCount.setText("");
        favoriteCount.setText("");
        refreshInfo();
    }

    private boolean closeAllPopups(){
        boolean anyPopupsClosed = false;

        // Returns true only when a showing popup was dismissed; the field is nulled so a second
        // call finds nothing to close.
        if (_favoritesPopup != null && _favoritesPopup.isShowing()) {
            _favoritesPopup.dismiss();
            _favoritesPopup = null;
            anyPopupsClosed = true;
        }

        return anyPopupsClosed;
    }

    public void showRecentSearches(View v){
        Intent intent = new Intent(HomeActivity.this, RecentSearchesActivity.class);
        startActivity(intent);
    }

    private void refreshRecentSearchCount(){
        TextView searchCountText = findViewById(R.id.recentSearchCount);
        int recentSearchCount = 0;

        // A null list counts as no recent searches, so the label shows 0.
        if (SearchState.recentSearches != null){
            recentSearchCount = SearchState.recentSearches.size();
        }

        searchCountText.setText("" + recentSearchCount);
    }

    private void refreshInfo(){
        // Start a request only if none exists or the last one was cancelled or has finished, so
        // resuming twice never runs two at once. An AsyncTask runs only once, hence a new instance each time.
        if(_getBasicInfoTask == null || _getBasicInfoTask.isCancelled() || _getBasicInfoTask.getStatus() == AsyncTask.Status.FINISHED){
            _getBasicInfoTask = new ApiTask(this, 0, NetworkHelper.API_URL_GET_BASIC_INFO, true);
            _getBasicInfoTask.execute();
            _taskHelper.add(_getBasicInfoTask);
        }
    }

    @Override
    public void handleApiResponse(int code, ApiTask.ApiResponse response) {
        // On failure the counts stay blank from onResume.
        if(!response.success){
            Toast.makeText(HomeActivity.this, "Could not retrieve account information.", Toast.LENGTH_SHORT).show();
            return;
        }

        Gson gson = new Gson();
        // Gson fills ApiBasicInfo by matching JSON keys to field names; a null result, as for an
        // empty body, is logged and the counts stay blank.
        ApiBasicInfo info = gson.fromJson(response.data, ApiBasicInfo.class);

        if(info == null){
            Logger.d("HomeActivity.handleApiResponse()", "Api returned an invalid response.");
            return;
        }

        TextView messageCount = findViewById(R.id.messageCount);
        TextView favoriteCount = findViewById(R.id.favoriteCount);
        messageCount.setText("" + info.MessageCount);
        favoriteCount.setText("" + info.FavoriteCount);
        // Only the message count is stored in UserState; the favorite count lives only in the
        // view.
        UserState.messageCount = info.MessageCount;
    }

    public void goToMessages(View v) {
        closeAllPopups();

        Intent intent = new Intent(HomeActivity.this, InboxActivity.class);
        startActivity(intent);
    }

    public void showFavorites(View v) {
        closeAllPopups();

        Intent intent = new Intent(HomeActivity.this, FavoritesActivity.class);
        startActivity(intent);
    }

    public void doLogout(View v) {
        new CheckOut().execute();
    }

    /**
     * Shape of the basic-info JSON; keys absent from the response leave the matching field at 0.
     */
    private class ApiBasicInfo {
        public int FavoriteCount;
        public int MessageCount;
    }

    /**
     * Logout off the UI thread: a non-cancelable progress dialog blocks input, doInBackground
     * makes the optional check-out call, and onPostExecute completes the logout whatever that call
     * returned.
     */
    public class CheckOut extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(_root);
            dialog.setMessage("Please wait..");
            dialog.setCancelable(false);
            dialog.show();
        }

        public CheckOut() {

        }

        protected String doInBackground(Void... params) {
            // The check-out call is made only when the stored flag is "1". The last check-in is
            // stored as JSON and parsed into a LocationObject whose id ends the check-out URL. Any
            // exception in the parse or the request is swallowed and the result is null.
            if (new LocalStorage(_root).GetItem(LocalStorage.IS_CHECKED_IN).equals("1")) {
                try {
                    Gson gson = new Gson();
                    LocationObject locationObject = gson.fromJson(
                            new LocalStorage(_root).GetItem(LocalStorage.LAST_CHECKIN),
                            LocationObject.class);

                    return HttpUtility.GET("https://partsyard.example" + NetworkHelper.API_URL_CHECKOUT + locationObject.getLocationId(), _root);
                } catch (Exception e) {

                }
            }

            return null;
        }

        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The check-in flag is reset even when the check-out call failed or was skipped, so a
            // failed check-out does not hold up logout.
            new LocalStorage(_root).AddItem(LocalStorage.IS_CHECKED_IN, "0");

            NetworkHelper.logout();

            Intent intent = new Intent(_root, SearchActivity.class);
            // Clear the activity stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
