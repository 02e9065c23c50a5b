/*
 * Signs the user in, either with an email and password or through a Facebook session, and stores
 * the resulting API token. Email login runs an AuthenticateTask. Facebook login opens a session
 * asking for the email permission, receives state changes in call, fetches the user graph and
 * posts it as JSON to the Facebook auth endpoint through an ApiTask. Both routes end in
 * handleAuthSuccess or handleAuthFail, which hide the progress indicator and clear
 * _authenticateTask so another attempt can start. A user already logged in is forwarded to the
 * home screen, and a successful login just finishes the activity.
 */
package com.evvirio.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.evvirio.app.GCMRegister;
import com.evvirio.app.R;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.SettingsHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.AuthenticateTask;

import java.util.ArrayList;

public class LoginActivity
        extends Row52Activity
        implements AuthenticateTask.Handler, Session.StatusCallback {

    /**
     * Non-null while a login request of either kind is running; both login methods return early
     * while it is set, so only one request runs at a time.
     */
    private AsyncTask _authenticateTask;
    private TaskHelper _taskHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(UserState.isLoggedIn){
            TrackingHelper.trackView("Login (Already logged in)");

            // No need to log in if we're already logged in.
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        TrackingHelper.trackView("Login");

        _taskHelper = new TaskHelper();
        // Without a connection the screen closes before the layout is set.
        if(!NetworkHelper.isConnected()){
            NetworkHelper.showMessageNetworkRequiredFor("accessing your account");
            finish();
        }
        else {
            addHeader();
            setContentView(R.layout.login_screen);

            // Attempt to pull username from storage and pre-populate the screen.
            String username = SettingsHelper.get(R.string.stored_username, "");
            EditText userTxt = findViewById(R.id.username);
            // A stored email from an earlier attempt fills the field and moves focus to the
            // password; otherwise the email field gets focus.
            if(!username.isEmpty()){
                userTxt.setText(username);
                EditText passTxt = findViewById(R.id.password);
                passTxt.requestFocus();
            }
            else{
                userTxt.requestFocus();
            }

            // Register with GCM
            GCMRegister gcm = new GCMRegister(this);
            // Registration runs in the background; login requests later send whatever REG_ID value
            // LocalStorage holds.
            gcm.registerInBackground();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The session callback is removed on pause and added back on resume, so state changes
        // reach call only while this screen is in the foreground.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(this);
        }

        _taskHelper.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();

        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(this);
        }
    }

    public void showForgotPassword(View v) {
        try{
            // Opens the site page in an external browser; the catch covers failures to start it,
            // such as no app handling the view intent.
            String url = "https://partsyard.example" + NetworkHelper.URL_FORGOT_PASSWORD;
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openUrlIntent);
        }
        catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, "There was a problem opening the web browser.", Toast.LENGTH_SHORT).show();
        }
    }

    public void showSignUp(View v) {
        try{
            String url = "https://partsyard.example" + NetworkHelper.URL_SIGN_UP;
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openUrlIntent);
        }
        catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, "There was a problem opening the web browser.", Toast.LENGTH_SHORT).show();
        }
    }

    public void doFacebookLogin(View v){
        // Ignored while a login request is still running.
        if(_authenticateTask != null){return;}

        if(!NetworkHelper.isConnected()){
            NetworkHelper.showMessageNetworkRequiredFor("accessing your account");
        } else {
            // Fetch the currently active facebook session.
            Session session = Session.getActiveSession();

            // If there's no active session, create a new one.
            if (session == null) {
                Logger.d("PartsYardLogin", "Creating new Facebook session.");
                session = new Session(this);
                Session.setActiveSession(session);
            }

            // Open the facebook session if it isn't already opened or closed.
            if (!session.isOpened() && !session.isClosed()) {
                Logger.d("PartsYardLogin", "Opening Facebook session for read.");
                Session.OpenRequest openRequest = new Session.OpenRequest(this);

                // Sets the default audience for anything the app posts, requests only the email
                // permission, and uses single sign-on with a fallback to a login dialog.
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);

                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add("email");
                openRequest.setPermissions(permissions);
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                // State changes arrive in call, which starts the token exchange once the session
                // is open.
                openRequest.setCallback(this);
                session.openForRead(openRequest);
            } else {
                Logger.d("PartsYardLogin", "Opening active Facebook session.");
                // A session that is already open or closed goes through openActiveSession, which
                // also reports to call.
                Session.openActiveSession(this, true, this);
            }
        }
    }

    public void doLogin(View v) {
        if(_authenticateTask != null){
            return;
        }
        if(!NetworkHelper.isConnected()){
            NetworkHelper.showMessageNetworkRequiredFor("accessing your account");
            return;
        }

        EditText userTxt = findViewById(R.id.username);
        EditText passTxt = findViewById(R.id.password);

        String username = userTxt.getText().toString();
        String password = passTxt.getText().toString();

        // Both fields are required; if either is empty nothing is sent and no indicator is shown.
        if(username.equals("") || password.equals("")){
            Toast.makeText(this, "You must enter an email and password.", Toast.LENGTH_SHORT).show();
            return;
        }

        IndicatorHelper.showIndicator();
        // The email is saved before the request, so it is filled in next time even if this login
        // fails.
        SettingsHelper.set(R.string.stored_username, username);
        // The task reports back through handleAuthSuccess or handleAuthFail.
        AuthenticateTask authTask = new AuthenticateTask(
                this,
                username,
                password,
                new LocalStorage(this).GetItem(LocalStorage.REG_ID));
        authTask.execute();
        _authenticateTask = authTask;

        _taskHelper.add(_authenticateTask);
    }

    @Override
    public void handleAuthSuccess(String token) {
        IndicatorHelper.hideIndicator();

        // Login state and token go to UserState, NetworkHelper and settings before the activity
        // finishes, so the screen underneath sees a logged-in user when it resumes.
        UserState.isLoggedIn = true;
        _authenticateTask = null;
        NetworkHelper.setToken(token);
        SettingsHelper.set(R.string.stored_user_token, token);

        Toast.makeText(this, "Login successful", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void handleAuthFail(String message, int responseCode) {
        IndicatorHelper.hideIndicator();

        // Only the password field is cleared; the email stays for a retry.
        UserState.isLoggedIn = false;
        _authenticateTask = null;
        ((EditText) findViewById(R.id.password)).setText("");

        // 401 means the credentials were rejected; any other code, including the 0 passed for
        // Facebook errors, shows the raw message.
        if(responseCode == 401){
            Toast.makeText(this, "The email and password provided do not match.", Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this, "Login failed: " + message, Toast.LENGTH_SHORT).show();
        }
    }

    // FACEBOOK CALLBACKS
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void call(Session session, SessionState state, Exception exception) {

        // Only the open state leads to sign-in; closed and in-between states are just logged.
        if (state.isOpened()) {
            final String token = session.getAccessToken();
            Logger.d("PartsYardLogin", "Facebook session token received.");
            onFacebookTokenReceived(session, token);
        } else if (state.isClosed()) {
            Logger.d("PartsYardLogin", "Facebook session is closed.");
        } else {
            Logger.d("PartsYardLogin", "Facebook session is doing something.");
        }
    }

    private void onFacebookTokenReceived(final Session session, final String token){
        IndicatorHelper.showIndicator();

        // Retrieve user data from facebook.
        Request me = Request.newMeRequest(
                session,
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {

                        FacebookRequestError error = response.getError();
                        if(error != null){
                            // Code 0 is passed so the generic failure toast shows Facebook's own
                            // message.
                            handleAuthFail(error.getErrorMessage(), 0);
                        }
                        else {
                            onFacebookUserGraphReceived(user, token);
                            // The session is no longer needed once the user graph is received.
                            session.closeAndClearTokenInformation();
                        }
                    }
                }
        );

        me.executeAsync();
    }

    private void onFacebookUserGraphReceived(GraphUser user, String token) {
        Logger.d("PartsYardLogin", "Retrieved user graph for Facebook login.");

        // Build the object
        ApiFacebookAuthRequest authDataObject = new ApiFacebookAuthRequest();
        // A missing email stops the login here with a toast; _authenticateTask is still null at
        // this point, so another attempt is allowed.
        Object emailProperty = user.getProperty("email");
        if(emailProperty == null){
            IndicatorHelper.hideIndicator();
            Toast.makeText(this,
                    "There was a problem logging you in with Facebook. Did you allow sharing your email address with this app?",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        authDataObject.AuthToken = token;
        authDataObject.Email = emailProperty.toString();
        authDataObject.Name = user.getName();
        authDataObject.FirstName = user.getFirstName();
        authDataObject.LastName = user.getLastName();
        authDataObject.Id = user.getId();
        authDataObject.MobileId = new LocalStorage(this).GetItem(LocalStorage.REG_ID);
        Gson gson = new Gson();
        // Gson writes each field under its declared name, giving a body such as
        // {"AuthToken":...,"Email":...,"MobileId":...}.
        String authData = gson.toJson(authDataObject, ApiFacebookAuthRequest.class);

        ApiTask authTask = new ApiTask(
                new ApiTask.Handler() {
                    @Override
                    public void handleApiResponse(int responseKey, ApiTask.ApiResponse response) {
                        // The API response will be the authentication token wrapped in quotes.
                        if(!response.success){
                            handleAuthFail(response.message, response.responseCode);
                        }
                        else{
                            String authToken = response.data;
                            // Drops the first and last characters: a quoted body of length 5 such
                            // as "abc" in quotes gives substring(1, 4), which is abc.
                            authToken = authToken.substring(1, authToken.length() - 1);
                            handleAuthSuccess(authToken);
                        }
                    }
                },
                0,
                NetworkHelper.API_URL_AUTH_FACEBOOK,
                false,
                authData);
        // Marks the request body as UTF-8 JSON to match the Gson output above.
        authTask.setEncodingType("application/json; charset=UTF-8");
        authTask.execute();
        _authenticateTask = authTask;

        _taskHelper.add(_authenticateTask);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        // Send the activity data straight to the session.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        // Call the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Data objects
    private class ApiFacebookAuthRequest {
        public String AuthToken;
        public String Email;
        public String Name;
        public String FirstName;
        public String LastName;
        public String Id;
        public String MobileId;
    }
}
