/*
 * Shows one salvage-yard vehicle picked on an earlier screen, read from
 * SearchState.currentlySelectedResult, with its detail rows, photo, favorite toggle, sharing menu
 * and a threaded comment list with a send panel. onCreate builds the screen and then posts the
 * network work to run after layout. That work starts the detail task, the comment load and the
 * image download. The detail, image and API tasks call back into this activity. Each API request
 * carries a request code that handleApiResponse uses to route the answer. Answers from the server
 * drive later steps: details trigger any deferred comment or image loads, a favorite change
 * re-checks favorite status, and a posted comment reloads the comment list.
 */
package com.evvirio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evvirio.app.R;
import com.evvirio.app.entities.Comment;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.fragments.SendFragment;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.QueryStringHelper;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.SendMessageState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.CheckTokenTask;
import com.evvirio.app.tasks.GetImageTask;
import com.evvirio.app.tasks.GetVehicleDetailTask;
import com.evvirio.app.tasks.MultipartApiTask;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Implements four callback interfaces: vehicleDetailRetrieved for the detail task,
 * onBitmapDownloadComplete for image tasks, handleApiResponse for every ApiTask, and onSendPressed
 * for the comment panel.
 */
public class VehicleDetailActivity extends Row52Activity implements GetVehicleDetailTask.Handler, GetImageTask.Handler<ImageView>, ApiTask.Handler, SendFragment.Handler  {

    /**
     * Request codes passed to each ApiTask and read back in handleApiResponse. Both add and remove
     * favorite share SET_FAV_RESPONSE_CODE because their answers are handled the same way.
     */
    private static final int GET_FAV_STATUS_RESPONSE_CODE = 0;
    private static final int SET_FAV_RESPONSE_CODE = 1;
    private static final int GET_COMMENTS_RESPONSE_CODE = 2;
    private static final int ADD_COMMENT_RESPONSE_CODE = 3;

    /**
     * Collects the tasks registered here so that onPause can dispose of them together. onResume
     * restarts only the favorite check, not the detail, comment or image tasks.
     */
    private TaskHelper _taskHelper;
    private GetVehicleDetailTask _getDetailTask;
    private SearchResult _vehicle;
    private LinearLayout _details;
    private LinearLayout _comments;
    private GetImageTask<ImageView> _getImageTask;
    private ApiTask _getCommentsTask;
    /**
     * Running count of detail rows built. Its parity picks the stripe color, and
     * vehicleDetailRetrieved resets it to 0 before building rows.
     */
    private int _rowNumber;
    /**
     * When the vehicle has no image URL or no positive id at start, the image or comment load
     * waits until vehicleDetailRetrieved has run, instead of starting from onCreate.
     */
    private boolean _delayGetImageTask;
    private boolean _delayGetCommentsTask;
    private ArrayList<GetImageTask<ImageView>> _imageDownloadTasks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingHelper.setDimensionsFor(SearchState.currentlySelectedResult);
        TrackingHelper.trackView("Vehicle Detail");

        // The flag is cleared right away so that only this first screen after an external launch
        // gets the home-style header.
        if (AppState.appLaunchedExternally) {
            AppState.appLaunchedExternally = false;
            addHeader(R.layout.header_titled_home);

            // check user state to show correct home / search icons
            if (UserState.isLoggedIn) {
                // After layout, the login token is re-checked. Only if it is still valid is the
                // search button swapped for the home button; an invalid token leaves the header as
                // it is.
                final View content = findViewById(android.R.id.content);
                content.post(new Runnable() {
                    public void run() {
                        NetworkHelper.refreshLoginState(new CheckTokenTask.Handler(){
                            public void tokenIsValid() {
                                ImageView searchButton = findViewById(R.id.searchButton);
                                ImageView homeButton = findViewById(R.id.homeButton);

                                searchButton.setVisibility(View.GONE);
                                homeButton.setVisibility(View.VISIBLE);
                            }
                            public void tokenIsInvalid() {/* do nothing */}
                        });
                    }
                });
            }
        }
        else {
            addHeader(R.layout.header_titled);
        }

        setContentView(R.layout.vehicledetail_screen);

        _taskHelper = new TaskHelper();
        _imageDownloadTasks = new ArrayList<GetImageTask<ImageView>>();

        // Without a network, the screen closes before setProperties runs, so _vehicle and the
        // tasks are never set up. The return keeps the rest of onCreate from running.
        if (!NetworkHelper.isConnected()) {
            NetworkHelper.showMessageNetworkRequiredFor("retrieving vehicle information");
            finish();

            return;
        }

        // Static send state is set for this screen. The empty referral marks these as vehicle
        // comments rather than replies.
        SendMessageState.hintText = "Discuss this vehicle with other members of PartYard.";
        SendMessageState.referral = "";

        final SendFragment sendFragment = (SendFragment)getSupportFragmentManager().findFragmentById(R.id.sendPanel);
        sendFragment.setHandler(this);

        View content = findViewById(android.R.id.content);
        // The caption and attachment setting are posted to the UI queue, so they run after
        // onCreate returns rather than during it.
        content.post(new Runnable() {
            public void run() {
                sendFragment.setSendButtonCaption("SUBMIT");
                sendFragment.setAllowAttachments(true);
            }
        });

        // setProperties must run first, because setTitle, the image check and the posted runnable
        // below all read _vehicle.
        setProperties();
        setTitle();
        registerShareMenu();

        if (!_vehicle.hasImage) {
            setBlankVehicleImage();
        }

        // all non-UI calls should be pushed to after UI loads
        final SearchResult vehicle = _vehicle;
        // The image is fetched here only when a URL was known at start. Otherwise
        // vehicleDetailRetrieved fetches it once the details arrive.
        content.post(new Runnable() {
            public void run() {
                // The indicator shown here is hidden in vehicleDetailRetrieved, or by onPause if
                // the screen leaves first.
                IndicatorHelper.showIndicator();

                if (_getDetailTask != null) {
                    _getDetailTask.execute();
                }

                if (!_delayGetCommentsTask) {
                    refreshComments();
                }

                if (!_delayGetImageTask && vehicle.hasImage) {
                    getVehicleImage();
                }
            }
        });
    }

    /**
     * Joins the parts that are present with single spaces; for example year 2004, make "Ford",
     * empty model gives "2004 Ford". The title is also stored in SearchState, where the share
     * methods read it.
     */
    private void setTitle() {
        StringHelper sh = new StringHelper();

        if (_vehicle.year > 0) {
            sh.add(_vehicle.year);
        }
        if (_vehicle.make != null && !_vehicle.make.isEmpty()) {
            sh.add(_vehicle.make);
        }
        if (_vehicle.model != null && !_vehicle.model.isEmpty()) {
            sh.add(_vehicle.model);
        }

        String title = sh.buildList(" ");

        SearchState.currentlySelectedTitle = title;

        TextView descriptionText = findViewById(R.id.headerTitle);
        descriptionText.setText(title);
    }

    /**
     * The detail task is registered with the helper here but is only executed later, from the
     * runnable posted in onCreate.
     */
    private void setProperties() {
        // this was passed from search result view
        _vehicle = SearchState.currentlySelectedResult;

        // reference ui elements
        _details = findViewById(R.id.vehicleDetails);
        _comments = findViewById(R.id.vehicleComments);

        // init vehicle details task
        _getDetailTask = new GetVehicleDetailTask(this, _vehicle);
        _taskHelper.add(_getDetailTask);

        // For example, an empty imageUrl or an id of 0 sets the matching flag. The image or
        // comment request then waits until vehicleDetailRetrieved.
        _delayGetImageTask = _vehicle.imageUrl == null || _vehicle.imageUrl.isEmpty();
        _delayGetCommentsTask = _vehicle.id < 1;
    }

    /**
     * Registering the share button for a context menu lets shareThis open the menu through a long
     * click.
     */
    private void registerShareMenu() {
        ImageView shareImage = findViewById(R.id.shareButton);
        registerForContextMenu(shareImage);
    }

    private void setBlankVehicleImage() {
        ImageView vehicleImage = findViewById(R.id.detailImage);

        vehicleImage.setImageResource(R.drawable.image_coming_soon);
    }

    private void getVehicleImage() {
        // The URL is plain concatenation with no separators added: base URL, then size suffix,
        // then extension.
        String imagePath = _vehicle.imageUrl + _vehicle.size1 + _vehicle.extension;
        ImageView detailImage = findViewById(R.id.detailImage);

        // The detail image download calls back to onBitmapDownloadComplete, where a null bitmap
        // falls back to the placeholder.
        _getImageTask = new GetImageTask<ImageView>(this, imagePath, detailImage);
        _getImageTask.execute();
        _taskHelper.add(_getImageTask);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The indicator is hidden here so it does not stay up while the disposed tasks can no
        // longer report back.
        IndicatorHelper.hideIndicator();

        // dispose of all task resources
        _taskHelper.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from LoginActivity shows the favorite state for the
        // newly logged-in user.
        refreshFavoriteStatus();
    }

    @Override
    public void vehicleDetailRetrieved(SearchResult vehicle) {
        // A null result from the detail task is treated as failure: a toast is shown and the
        // screen is closed.
        if (vehicle == null) {
            Toast.makeText(this, "An error occurred while trying to retrieve vehicle details.", Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        // update title
        setTitle();

        String location;
        // Builds "City, ST" when both parts are present, only the one present otherwise, or an
        // empty string; for example city "Austin" with no state gives "Austin".
        boolean validCity = vehicle.city != null && !vehicle.city.isEmpty();
        boolean validState = vehicle.state != null && !vehicle.state.isEmpty();

        if (validCity && validState) {
            location = vehicle.city + ", " + vehicle.state;
        }
        else {
            if (validCity) {
                location = vehicle.city;
            }
            else if (validState) {
                location = vehicle.state;
            }
            else {
                location = "";
            }
        }

        LayoutInflater inflater = getLayoutInflater();
        View v;
        // Resetting the count here starts every build at row 1, so the yard row always gets the
        // odd color.
        _rowNumber = 0;

        String yardString = "<b>" + vehicle.yard + "</b><br/>" + location;
        v = createDetailRow(inflater, "yard", yardString);
        v.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);

        final View yardDetail = v;
        final VehicleDetailActivity activity = this;

        // The click listener is attached in a posted runnable, after the row has been laid out.
        v.post(new Runnable() {
            public void run() {
                TextView detailText = yardDetail.findViewById(R.id.detailData);
                detailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening the browser can throw, for example when no app handles the view
                        // intent. The catch turns that into a toast instead of a crash.
                        try {
                            String url = "https://partyard.example" + NetworkHelper.URL_YARD_INFO + vehicle.yardId;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(activity, "There was a problem opening yard details.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        _details.addView(v);

        // The row number is turned into text by concatenation, so a numeric 0 shows as "0" rather
        // than "n/a".
        v = createBoldDetailRow(inflater, "row", vehicle.row + "");
        _details.addView(v);

        v = createBoldDetailRow(inflater, "added", vehicle.dateAdded);
        _details.addView(v);

        v = createBoldDetailRow(inflater, "engine", vehicle.engine);
        _details.addView(v);

        v = createBoldDetailRow(inflater, "trans", vehicle.transmission);
        _details.addView(v);

        v = createBoldDetailRow(inflater, "trim", vehicle.trim);
        _details.addView(v);

        v = createItalicDetailRow(inflater, "vin", vehicle.vin);

        // VIN details are offered only for model years after 1980; for example 1981 gets the arrow
        // and click, 1980 does not. The intent carries no extras.
        if (vehicle.year > 1980) {
            v.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);

            final View vinDetail = v;

            v.post(new Runnable() {
                public void run() {
                    TextView detailText = vinDetail.findViewById(R.id.detailData);
                    detailText.setTextColor(getResources().getColor(R.color.gray_text));

                    detailText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(activity, VinDetailActivity.class));
                        }
                    });
                }
            });
        }

        _details.addView(v);

        v = createBoldDetailRow(inflater, "color", vehicle.color);
        _details.addView(v);

        v = createBoldDetailRow(inflater, "barcode", vehicle.barcode);
        _details.addView(v);

        v = createBoldDetailRow(inflater, "more", "View at PartYard.example");
        v.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);

        final View moreDetail = v;

        v.post(new Runnable() {
            public void run() {
                TextView detailText = moreDetail.findViewById(R.id.detailData);
                detailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Links to the vehicle's page on the website by VIN, the same address
                            // the Facebook and Twitter shares use.
                            String url = "https://partyard.example" + NetworkHelper.URL_VEHICLE_DETAIL + vehicle.vin;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(activity, "There was a problem opening yard details.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        _details.addView(v);

        // Hides the indicator that onCreate's posted runnable showed for the detail load.
        IndicatorHelper.hideIndicator();

        // These calls read _vehicle rather than the vehicle argument, so they use whatever id and
        // image URL _vehicle now holds.
        if (_delayGetCommentsTask) {
            refreshComments();
        }

        if (_delayGetImageTask && _vehicle.hasImage) {
            getVehicleImage();
        }
    }

    /**
     * Wraps the value in bold HTML, with null shown as "n/a". The row builders below then parse
     * that markup into styled text.
     */
    private View createBoldDetailRow(LayoutInflater inflater, String label, String detail) {
        if (detail == null) {
            detail = "n/a";
        }

        return createDetailRow(inflater, label, "<b>" + detail + "</b>");
    }

    private View createItalicDetailRow(LayoutInflater inflater, String label, String detail) {
        if (detail == null) {
            detail = "n/a";
        }

        return createDetailRow(inflater, label, "<i>" + detail + "</i>");
    }

    /**
     * Upper-cases the label and converts the detail markup with Html.fromHtml before building the
     * row.
     */
    private View createDetailRow(LayoutInflater inflater, String label, String detail) {
        if (detail == null) {
            detail = "n/a";
        }

        return createDetailRow(inflater, label.toUpperCase(), Html.fromHtml(detail));
    }

    /**
     * The row's stripe color depends on _rowNumber after it is incremented: the 1st row gets
     * oddTableRow, the 2nd evenTableRow, and so on.
     */
    private View createDetailRow(LayoutInflater inflater, String label, Spanned detail) {
        View row = inflater.inflate(R.layout.detail_row, null);

        TextView text = row.findViewById(R.id.detailLabel);
        text.setText(label);

        text = row.findViewById(R.id.detailData);
        text.setText(detail);

        _rowNumber++;

        if (_rowNumber % 2 == 0) {
            row.setBackgroundColor(getResources().getColor(R.color.evenTableRow));
        }
        else {
            row.setBackgroundColor(getResources().getColor(R.color.oddTableRow));
        }

        return row;
    }

    /**
     * Each call starts a new request and replaces _getCommentsTask. The answer rebuilds the list
     * in handleApiGetCommentsResponse.
     */
    private void refreshComments() {
        _getCommentsTask = new ApiTask(this, GET_COMMENTS_RESPONSE_CODE, NetworkHelper.API_URL_GET_COMMENTS + _vehicle.id, true);
        _getCommentsTask.execute();
        _taskHelper.add(_getCommentsTask);
    }

    /**
     * showComments and showDetails swap which of the two panels is visible.
     */
    public void showComments(View view) {
        LinearLayout detailInfo = findViewById(R.id.detailInfoPanel);
        LinearLayout detailComments = findViewById(R.id.detailCommentsPanel);

        detailInfo.setVisibility(View.GONE);
        detailComments.setVisibility(View.VISIBLE);
    }

    public void showDetails(View view) {
        LinearLayout detailComments = findViewById(R.id.detailCommentsPanel);
        LinearLayout detailInfo = findViewById(R.id.detailInfoPanel);

        detailComments.setVisibility(View.GONE);
        detailInfo.setVisibility(View.VISIBLE);
    }

    public void goToPullers(View view) {
        startActivity(new Intent(this, PartsPullersActivity.class));
        finish();
    }

    @Override
    public void onBitmapDownloadComplete(Bitmap bitmap, ImageView imageView) {
        // Avatars and attachment thumbnails start hidden or unset, so they are shown and given the
        // bitmap as is. Only the main detail image falls back to the placeholder on a null bitmap.
        if (imageView.getId() != R.id.detailImage) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
        }
        else {
            if (bitmap == null) {
                setBlankVehicleImage();
            }
            else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Asks for a network connection first, then a login, then sends the add request. The answer
     * comes back under SET_FAV_RESPONSE_CODE.
     */
    public void addToFavorites(View view) {
        if (!NetworkHelper.isConnected()) {
            NetworkHelper.showMessageNetworkRequiredFor("adding to favorites");
        }
        else if (!UserState.isLoggedIn) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        else {
            View button = findViewById(R.id.addToFavorites);
            // The button is hidden while the request runs. On its answer, refreshFavoriteStatus
            // shows the correct button again.
            button.setVisibility(View.INVISIBLE);

            ApiTask addFavoriteTask = new ApiTask(this, SET_FAV_RESPONSE_CODE, NetworkHelper.API_URL_ADD_FAVORITE + _vehicle.id, true);
            addFavoriteTask.setRequestType(ApiTask.RequestType.POST);
            addFavoriteTask.execute();
        }
    }

    public void removeFromFavorites(View view) {
        if (!NetworkHelper.isConnected()) {
            NetworkHelper.showMessageNetworkRequiredFor("removing favorites");
        }
        else if (!UserState.isLoggedIn) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        else {
            // The remove button stays hidden until the answer to the request triggers
            // refreshFavoriteStatus.
            View button = findViewById(R.id.removeFromFavorites);
            button.setVisibility(View.INVISIBLE);

            ApiTask removeFavoriteTask = new ApiTask(this, SET_FAV_RESPONSE_CODE, NetworkHelper.API_URL_REMOVE_FAVORITE + _vehicle.id, true);
            removeFavoriteTask.setRequestType(ApiTask.RequestType.POST);
            removeFavoriteTask.execute();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu, menu);
    }

    /**
     * Handles the three share entries here. Any other item goes to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didHandle = true;

        switch (item.getItemId()) {
            case R.id.shareFacebook:
                shareFacebook();
                break;
            case R.id.shareTwitter:
                shareTwitter();
                break;
            case R.id.shareEmail:
                shareEmail();
                break;
            default:
                didHandle = super.onContextItemSelected(item);
        }

        return didHandle;
    }

    /**
     * A long click on the share button, which is registered for a context menu, opens the share
     * menu from an ordinary tap.
     */
    public void shareThis(View view) {
        view.performLongClick();
    }

    public void shareFacebook() {
        try {
            QueryStringHelper qs = new QueryStringHelper();
            qs.add("u", "https://partyard.example" + NetworkHelper.URL_VEHICLE_DETAIL + _vehicle.vin);
            qs.add("t", "PartYard | " + SearchState.currentlySelectedTitle);
            qs.add("display", "popup");

            // The query values are encoded before the URI is built. new URI checks the syntax and
            // can throw, which the catch turns into a toast.
            String params = qs.buildEncoded();
            URI uri = new URI(NetworkHelper.URL_FACEBOOK_SHARE + "?" + params);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
            startActivity(i);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "There was a problem opening a web browser.", Toast.LENGTH_SHORT).show();
        }
    }

    public void shareTwitter() {
        try {
            QueryStringHelper qs = new QueryStringHelper();
            qs.add("url", "https://partyard.example" + NetworkHelper.URL_VEHICLE_DETAIL + _vehicle.vin);
            qs.add("text", "PartYard - " + SearchState.currentlySelectedTitle);

            String params = qs.buildEncoded();
            URI uri = new URI(NetworkHelper.URL_TWITTER_SHARE + "?" + params);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
            startActivity(i);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "There was a problem opening a web browser.", Toast.LENGTH_SHORT).show();
        }
    }

    public void shareEmail() {
        // An empty mailto address leaves the recipient to the user. The chooser lets the user pick
        // which email app sends it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));

        intent.putExtra(Intent.EXTRA_SUBJECT, "PartYard | " + SearchState.currentlySelectedTitle);
        intent.putExtra(Intent.EXTRA_TEXT, "Here's the link, check it out:\nhttps://partyard.example/Vehicle/Index/" + _vehicle.vin + "/?page=off");

        startActivity(Intent.createChooser(intent, "Email This Vehicle"));
    }

    /**
     * A logged-out user always sees the add button without a request. Otherwise the server's
     * answer sets which button is visible.
     */
    private void refreshFavoriteStatus() {
        if (!UserState.isLoggedIn) {
            setIsFavorite(false);
        }
        else {
            ApiTask checkFavoriteTask = new ApiTask(this, GET_FAV_STATUS_RESPONSE_CODE, NetworkHelper.API_URL_IS_FAVORITE + _vehicle.id, true);
            checkFavoriteTask.execute();
            _taskHelper.add(checkFavoriteTask);
        }
    }

    /**
     * Builds one comment row and starts downloads for the commenter's avatar and any attachment
     * thumbnail. Replies are marked with the sub-comment indicator.
     */
    private View createCommentRow(LayoutInflater inflater, final Comment comment) {
        LinearLayout result = (LinearLayout)inflater.inflate(R.layout.comment_row, null);

        TextView nicknameText = result.findViewById(R.id.userNickname);
        TextView dateText = result.findViewById(R.id.commentDate);
        TextView commentText = result.findViewById(R.id.commentBody);

        nicknameText.setText(comment.nickname);
        dateText.setText(comment.date);
        commentText.setText(comment.body);

        // Only comments by other users open a reply screen. SendMessageState is filled from the
        // comment before that screen starts.
        if (!comment.isFromMe) {
            final VehicleDetailActivity activity = this;

            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SendMessageState.apply(comment);
                    startActivity(new Intent(activity, SendNewMessageActivity.class));
                }
            });
        }

        ImageView commenterImage = result.findViewById(R.id.userImage);
        String imageUrl = comment.imageUrl;
        GetImageTask<ImageView> getCommenterImageTask = new GetImageTask<ImageView>(this, imageUrl, commenterImage);
        getCommenterImageTask.execute();
        _taskHelper.add(getCommenterImageTask);

        // attachment
        ImageView attachedImage = result.findViewById(R.id.attachedImage);
        attachedImage.setVisibility(View.GONE); // have to hide it until we know we have the attachment

        // The thumbnail is shown when its download finishes, in onBitmapDownloadComplete. Tapping
        // it opens the full image URL through AppState.
        if (comment.hasAttachment) {
            String attachedThumbUrl = comment.attachedThumbnailUrl;

            final String attachedImageUrl = comment.attachedImageUrl;
            final VehicleDetailActivity activity = this;

            attachedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppState.currentlyViewingImageUrl = attachedImageUrl;
                    activity.startActivity(new Intent(activity, FullSizeImageActivity.class));
                }
            });

            GetImageTask<ImageView> getAttachedImageTask = new GetImageTask<ImageView>(this, attachedThumbUrl, attachedImage);
            getAttachedImageTask.execute();
            _taskHelper.add(getAttachedImageTask);
        }

        if (comment.parentId > 0) {
            LinearLayout subCommentIndicator = result.findViewById(R.id.subCommentIndicator);
            subCommentIndicator.setVisibility(View.VISIBLE);
        }

        _taskHelper.add(getCommenterImageTask);

        return result;
    }

    public void goToSearch(View view) {
        startActivity(new Intent(this, SearchActivity.class));
        finish();
    }

    public void goToHome(View view) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /*
        SEND FRAGMENT
     */

    @Override
    public void onSendPressed(int action, SendFragment.Response response) {
        // Checks a network connection, then a login, then a non-empty message. Only when all pass
        // is anything sent.
        if (!NetworkHelper.isConnected()) {
            NetworkHelper.showMessageNetworkRequiredFor("posting comments");
        }
        else if (!UserState.isLoggedIn) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        else if (response.message.equals("")) {
            Toast.makeText(this, "Please enter a message.", Toast.LENGTH_SHORT).show();
        }
        else {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            IndicatorHelper.showIndicator();

            // The text, a parentid of 0 and the vehicle id go in the URL query string, so a new
            // comment from this panel is always top-level.
            QueryStringHelper qs = new QueryStringHelper();
            qs.add("body", response.message);
            qs.add("parentid", 0);
            qs.add("vehicleid", _vehicle.id);

            String qsData = qs.buildEncoded();

            // Without an attachment, a plain POST is sent. With one, the bitmap is compressed to
            // JPEG at quality 100 and sent as the multipart part "image".
            if (!response.hasAttachment) {
                ApiTask postCommentTask = new ApiTask(this, ADD_COMMENT_RESPONSE_CODE, NetworkHelper.API_URL_ADD_COMMENT + "?" + qsData, true, "");
                postCommentTask.setRequestType(ApiTask.RequestType.POST);
                postCommentTask.execute();
            }
            else {
                try {
                    MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    ByteArrayOutputStream imageData = new ByteArrayOutputStream();
                    response.attachment.compress(Bitmap.CompressFormat.JPEG, 100, imageData);
                    ByteArrayBody imageBody = new ByteArrayBody(imageData.toByteArray(), "attachedimage.jpg");
                    mpe.addPart("image", imageBody);

                    ApiTask postCommentTask = new MultipartApiTask( this, ADD_COMMENT_RESPONSE_CODE, NetworkHelper.API_URL_ADD_COMMENT + "?" + qsData, mpe);
                    postCommentTask.execute();
                }
                catch (Exception ex) {
                    // A failure while building the upload hides the indicator here, because no
                    // response will arrive to hide it.
                    Toast.makeText(this, "There was a problem sending the attachment.", Toast.LENGTH_SHORT).show();
                    IndicatorHelper.hideIndicator();
                }
            }
        }
    }

    /*
        API HANDLER
     */

    @Override
    public void handleApiResponse(int requestCode, ApiTask.ApiResponse response) {
        // Answers with any other request code are ignored.
        switch (requestCode) {
            case GET_FAV_STATUS_RESPONSE_CODE:
                handleApiGetFavoriteResponse(response);
                break;
            case SET_FAV_RESPONSE_CODE:
                handleApiSetFavoriteResponse(response);
                break;
            case GET_COMMENTS_RESPONSE_CODE:
                handleApiGetCommentsResponse(response);
                break;
            case ADD_COMMENT_RESPONSE_CODE:
                handleApiAddCommentResponse(response);
                break;
        }
    }

    /**
     * On success the body is parsed as a JSON boolean. A failed request shows the vehicle as not a
     * favorite.
     */
    private void handleApiGetFavoriteResponse(ApiTask.ApiResponse response) {
        if (!response.success) {
            setIsFavorite(false);
        }
        else {
            Gson gson = new Gson();
            boolean isFavorite = gson.fromJson(response.data, Boolean.class);

            setIsFavorite(isFavorite);
        }
    }

    /**
     * Exactly one of the two buttons is made visible. The other is set INVISIBLE, so the layout
     * keeps its space.
     */
    private void setIsFavorite(boolean isFavorite) {
        View addFavorite = findViewById(R.id.addToFavorites);
        View removeFavorite = findViewById(R.id.removeFromFavorites);

        if (isFavorite) {
            addFavorite.setVisibility(View.INVISIBLE);
            removeFavorite.setVisibility(View.VISIBLE);
        }
        else {
            removeFavorite.setVisibility(View.INVISIBLE);
            addFavorite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the JSON string body has its quotes stripped and is shown if not empty. Both
     * outcomes re-check the status, which also brings back the hidden button.
     */
    private void handleApiSetFavoriteResponse(ApiTask.ApiResponse response) {
        if (response.success) {
            String message = StringHelper.strip(response.data, "\"");

            if (!message.equals("")) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }

            refreshFavoriteStatus();
        }
        else {
            if (response.message != null && !response.message.equals("")) {
                Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
            }

            refreshFavoriteStatus();
        }
    }

    private void handleApiGetCommentsResponse(ApiTask.ApiResponse response) {
        if (!response.success) {
            Toast.makeText(this, "Unable to retrieve this vehicle's comments. Please try again soon.", Toast.LENGTH_SHORT).show();
        }
        else {
            Gson gson = new Gson();
            // The response body is wrapped as the value of "comments" so Gson can map it onto
            // ApiResults.
            String data = "{\"comments\":" + response.data + "}";
            ApiResults gsonResult = gson.fromJson(data, ApiResults.class);

            if (gsonResult != null && gsonResult.comments != null) {
                // Old rows are cleared only after a usable result. A failed request leaves the
                // earlier list on screen.
                _comments.removeAllViews();
                int commentCount = gsonResult.comments.length;

                // The count is colored blue: for 12 comments the text is "Comments (12)" and the
                // span covers indices 10 to 12.
                String commentsLabelText = "Comments (";
                int commentCountIndex = commentsLabelText.length();
                commentsLabelText += commentCount;
                int commentCountEndIndex = commentsLabelText.length();
                commentsLabelText += ")";

                Spannable commentsLabelSpannable = new SpannableString(commentsLabelText);
                int countColor = getResources().getColor(R.color.blue);

                commentsLabelSpannable.setSpan(new ForegroundColorSpan(countColor), commentCountIndex, commentCountEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView commentsLabel = findViewById(R.id.commentsText);
                commentsLabel.setText(commentsLabelSpannable);

                LayoutInflater inflater = getLayoutInflater();
                View v;

                ArrayList<Comment> comments = new ArrayList<Comment>();
                ArrayList<Comment> parentComments = new ArrayList<Comment>();
                ArrayList<Comment> subComments = new ArrayList<Comment>();

                for (CommentResult apiComment : gsonResult.comments) {
                    Comment comment = new Comment();
                    comment.nickname = apiComment.Nickname;
                    comment.date = StringHelper.parseDate(apiComment.CreationDate);
                    comment.body = apiComment.Body;
                    comment.parentId = apiComment.ParentId;
                    comment.commentId = apiComment.CommentId;
                    comment.userId = apiComment.UserId;
                    // The API sends flags as strings; only "True" or "true" count as true.
                    comment.isFromMe = apiComment.IsFromCurrentUser.equals("True") || apiComment.IsFromCurrentUser.equals("true");
                    comment.imageUrl = apiComment.Image;
                    comment.hasAttachment = apiComment.HasAttachment.equals("True") || apiComment.HasAttachment.equals("true");

                    if (comment.hasAttachment) {
                        comment.attachedThumbnailUrl = apiComment.AttachedThumbnailUrl;
                        comment.attachedImageUrl = apiComment.AttachedImageUrl;
                    }

                    if (comment.parentId > 0) {
                        subComments.add(comment);
                    }
                    else {
                        // Top-level comments are inserted at index 0, which reverses their order
                        // from the response. Replies keep response order under their parent.
                        parentComments.add(0, comment);

                        comments.add(0, comment); // parent comment is added to the list first
                    }
                }

                // Each reply is attached to the first parent with a matching commentId. A reply
                // whose parent is not in this response is not shown.
                for (Comment subComment : subComments) {
                    int parentId = subComment.parentId;

                    // find the parent comment and add the sub comment to it
                    for (Comment parentComment : parentComments) {
                        if (parentComment.commentId == parentId) {

                            if (parentComment.subComments == null) {
                                parentComment.subComments = new ArrayList<Comment>();
                            }

                            parentComment.subComments.add(subComment);
                            break;
                        }
                    }
                }

                // Each parent row is followed by its replies, giving a one-level thread.
                for (Comment comment : comments) {
                    v = createCommentRow(inflater, comment);
                    _comments.addView(v);

                    if (comment.subComments != null) {
                        for (Comment subComment : comment.subComments) {
                            v = createCommentRow(inflater, subComment);
                            _comments.addView(v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Always hides the indicator shown in onSendPressed. On failure the message depends on the
     * status code and the login state is re-checked. On success the form is cleared and comments
     * reload.
     */
    private void handleApiAddCommentResponse(ApiTask.ApiResponse response) {
        IndicatorHelper.hideIndicator();

        if (!response.success) {
            // handle error
            String responseMessage = getResponseMessage(response.responseCode, "There was a problem posting your comment. Please make sure that you are logged in.");
            Toast.makeText(this, responseMessage, Toast.LENGTH_SHORT).show();

            NetworkHelper.refreshLoginState(null);
        }
        else {
            SendFragment sendFragment = (SendFragment)getSupportFragmentManager().findFragmentById(R.id.sendPanel);
            sendFragment.clearFields();
            refreshComments();
        }
    }

    /*
        HELPER CLASSES FOR PARSING API RESULTS
     */

    private class ApiResults {
        public CommentResult[] comments;
    }

    private class CommentResult {
        public int CommentId;
        public String Nickname;
        public String Body;
        public String Image;
        public String CreationDate;
        public int ParentId;
        public String IsFromCurrentUser;
        public String UserId;
        public String HasAttachment;
        public String AttachedThumbnailUrl;
        public String AttachedImageUrl;
    }

    /**
     * Only a 404 gets its own message; every other code returns the given default.
     */
    private String getResponseMessage(int responseCode, String defaultMessage) {
        String message = defaultMessage;

        switch (responseCode) {
            case 404:
                message = "Commenting is currently unavailable. Please try again soon.";
                break;
        }

        return message;
    }
}
