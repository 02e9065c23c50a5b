/*
 * Lists the user's message threads, opens a thread on tap, starts a new message, and deletes a
 * whole thread on swipe after a confirmation dialog. Each resume disposes earlier tasks, checks
 * login and connectivity, and posts refreshInbox to run later on the UI queue. The inbox ApiTask
 * answers through handleApiResponse under GET_INBOX_RESPONSE_CODE, and its JSON array is turned
 * into InboxMessage rows. For each row a GetImageTask fetches the profile picture, and
 * onBitmapDownloadComplete attaches it and redraws the list. A deletion sends a DELETE request
 * tagged REMOVE_THREAD_RESPONSE_CODE, and its answer, success or not, triggers a fresh inbox load.
 */
package com.evvirio.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.adapters.InboxAdapter;
import com.evvirio.app.entities.InboxMessage;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.JsonHelper;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.listeners.SwipeDismissListViewTouchListener;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SendMessageState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.GetImageTask;

import java.util.ArrayList;

public class InboxActivity
        extends Row52Activity
        implements ApiTask.Handler, GetImageTask.Handler<InboxMessage> {

    /**
     * Request codes passed to each ApiTask and handed back to handleApiResponse, which switches on
     * them to tell the two requests apart.
     */
    private static final int GET_INBOX_RESPONSE_CODE = 0;
    private static final int REMOVE_THREAD_RESPONSE_CODE = 1;

    private TaskHelper _taskHelper;
    private ApiTask _inboxTask;
    private InboxAdapter _inboxAdapter;
    private ListView _inboxList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingHelper.trackView("Messages");

        addHeader(R.layout.header_inbox);
        setContentView(R.layout.inbox_screen);

        _taskHelper = new TaskHelper();
        // Without a connection the activity closes before any view is bound, leaving _inboxAdapter
        // and _inboxList null; onResume checks the adapter for null before using it.
        if(!NetworkHelper.isConnected()){
            NetworkHelper.showMessageNetworkRequiredFor("messaging");
            finish();
        }
        else {
            ((TextView) findViewById(R.id.headerTitle)).setText("Messages");
            _inboxAdapter = new InboxAdapter(this);
            _inboxList = findViewById(R.id.inboxList);
            _inboxList.setAdapter(_inboxAdapter);

            // Allow swipe-to-dismiss on 3.1 (API level 12) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                setSwipeDismiss(_inboxList);
            }

            // Tapping an inbox message will move to the ThreadActivity.
            final InboxAdapter inboxAdapter = _inboxAdapter;
            final InboxActivity activity = this;
            _inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    InboxMessage thread = inboxAdapter.getItem(position);

                    // SendMessageState carries the tapped thread to ThreadActivity, which is
                    // started with no intent extras.
                    SendMessageState.apply(thread);
                    activity.startActivity(new Intent(activity, ThreadActivity.class));
                }
            });
        }
    }

    private void setSwipeDismiss(ListView list){
        final InboxActivity activity = this;
        SwipeDismissListViewTouchListener swipeDismissTouchListener = new SwipeDismissListViewTouchListener(
                list,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
                        // The adapter and server are only touched after Yes; choosing No does
                        // nothing.
                        new AlertDialog.Builder(activity)
                            .setTitle("Delete Entire Thread")
                            .setMessage("Are you sure you want to delete this entire thread?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the first dismissed position is acted on; an empty
                                    // array means there is nothing to delete.
                                    if(reverseSortedPositions.length == 0) { return; }

                                    int position = reverseSortedPositions[0];
                                    // The DELETE request and the local removal use the same
                                    // thread, so the row leaves the list at once; the refresh that
                                    // follows the delete response then replaces the whole list.
                                    InboxMessage thread = _inboxAdapter.getItem(position);

                                    if (thread != null) {
                                        removeFromInbox(thread.id);
                                        _inboxAdapter.remove(position);
                                        _inboxAdapter.notifyDataSetChanged();
                                    }
                                }

                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    }
                });
        // The swipe listener also takes the list's scroll events, through the scroll listener it
        // builds.
        list.setOnTouchListener(swipeDismissTouchListener);
        list.setOnScrollListener(swipeDismissTouchListener.makeScrollListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The previous inbox task reference is dropped and the helper's tasks disposed before any
        // branch runs; a new request starts only in the last branch.
        _inboxTask = null;
        _taskHelper.dispose();

        // Ensure that we're logged in.
        if(!UserState.isLoggedIn){
            // If this activity was launched externally,
            // launch the login screen instead.
            if(AppState.appLaunchedExternally){
                AppState.appLaunchedExternally = false;
                startActivity(new Intent(this, LoginActivity.class));
            }
            else{
                finish();
            }
        }
        else if(!NetworkHelper.isConnected())
        {
            NetworkHelper.showMessageNetworkRequiredFor("messaging");
            finish();
        }
        else{
            if(_inboxAdapter != null) { _inboxAdapter.notifyDataSetChanged(); }
            // Posting to the content view runs refreshInbox only when the UI queue reaches it,
            // after the current resume has finished.
            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    refreshInbox();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        _taskHelper.dispose();
    }

    private void refreshInbox() {
        // The indicator shown here is hidden in handleApiResponse for either request code.
        IndicatorHelper.showIndicator();
        _inboxTask = new ApiTask(
                this,
                GET_INBOX_RESPONSE_CODE,
                NetworkHelper.API_URL_GET_MESSAGES,
                true);
        _inboxTask.execute();
        _taskHelper.add(_inboxTask);
    }

    private void removeFromInbox(String threadId) {
        // Checks connectivity first, then login; only the last branch shows the indicator and
        // sends the DELETE, so the first two leave the row removed locally with no request.
        if(!NetworkHelper.isConnected()){
            NetworkHelper.showMessageNetworkRequiredFor("removing favorites");
        } else if(!UserState.isLoggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            IndicatorHelper.showIndicator();

            ApiTask removeThreadTask = new ApiTask(
                    this,
                    REMOVE_THREAD_RESPONSE_CODE,
                    NetworkHelper.API_URL_REMOVE_THREAD + threadId,
                    true);
            removeThreadTask.setRequestType(ApiTask.RequestType.DELETE);
            removeThreadTask.execute();
        }
    }

    @Override
    public void handleApiResponse(int code, ApiTask.ApiResponse response) {
        // Hidden first for every response code, since both requests showed it.
        IndicatorHelper.hideIndicator();

        switch(code){
            case GET_INBOX_RESPONSE_CODE:
                handleGetInboxApiResponse(response);
                break;

            case REMOVE_THREAD_RESPONSE_CODE:
                // The delete result is not inspected; the inbox is reloaded either way, so the
                // list ends up matching the server.
                refreshInbox();
                break;
        }
    }

    private void handleGetInboxApiResponse(ApiTask.ApiResponse response) {
        if(response.success){
            JsonHelper<ApiInboxMessage> jsonHelper = new JsonHelper<ApiInboxMessage>();
            ArrayList<ApiInboxMessage> apiMessages =
                    jsonHelper.fromJsonArray(response.data, ApiInboxMessage.class);

            // Old rows are cleared only after a successful response; on failure the previous list
            // stays and a toast shows the server message.
            _inboxAdapter.clear();

            for(ApiInboxMessage apiMessage : apiMessages){
                InboxMessage message = new InboxMessage();
                message.id = apiMessage.ThreadId;
                message.isRead = apiMessage.IsRead;
                message.userId = apiMessage.UserId;
                message.nickname = apiMessage.Username;
                message.imageUrl = apiMessage.ProfileImage;
                message.date = StringHelper.parseDate(apiMessage.CreationDate);
                message.body = apiMessage.MessageClip;

                // One image request per message, with the message passed back as the extra so the
                // callback knows which row to update; rows are added and shown before their images
                // arrive.
                GetImageTask<InboxMessage> imageTask =
                        new GetImageTask<InboxMessage>(
                                this,
                                message.imageUrl,
                                message);
                imageTask.execute();

                _inboxAdapter.add(message);
            }

            _inboxAdapter.notifyDataSetChanged();
        }
        else{
            Toast.makeText(this,
                    "There was a problem retrieving your inbox: " + response.message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBitmapDownloadComplete(Bitmap bitmap, InboxMessage extra) {
        // Runs once per finished image request, and each call redraws the whole list.
        extra.bitmap = bitmap;
        _inboxAdapter.notifyDataSetChanged();
    }

    public void composeNewMessage(View v){
        // Resets SendMessageState for a new message, since tapping a thread fills it with that
        // thread's details.
        SendMessageState.newMessage();

        Intent intent = new Intent(this, SendNewMessageActivity.class);
        startActivity(intent);
    }

    // Data objects
    private class ApiInboxMessage {
        public String ThreadId;
        public boolean IsRead;
        public String UserId;
        public String Username;
        public String ProfileImage;
        public String CreationDate;
        public String MessageClip;
    }
}
