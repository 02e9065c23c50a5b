/*
 * Tracks one touch on a ListView from down to up. ACTION_DOWN picks the row under the finger when
 * the callbacks allow it and starts a VelocityTracker. ACTION_MOVE turns the gesture into a swipe
 * once it is clearly horizontal, then moves and fades the row, and ACTION_UP chooses between
 * slideOut and slideBack. A non-null _downView and _velocityTracker mark a gesture in progress,
 * and endSwipe resets them.
 */
package com.evvirio.app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it. A row dragged past a third of the list's
 * width, or flung, slides out and is reported to the callbacks; any other row slides back.
 * Swiping is paused while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private final ListView _listView;
    private final DismissCallbacks _callbacks;
    private final int _slop;
    /**
     * Scaled up 16 times, so with a system minimum of 50 px/s a fling needs 800 px/s.
     */
    private final int _minFlingVelocity;
    private final long _animationTime;

    /**
     * Set while the user scrolls the list by touch.
     */
    private boolean _paused;
    private boolean _swiping;
    private float _downX;
    private float _downY;
    /**
     * Adapter position of the touched row, kept for onDismiss.
     */
    private int _downPosition;
    private View _downView;
    private VelocityTracker _velocityTracker;

    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration config = ViewConfiguration.get(listView.getContext());
        _slop = config.getScaledTouchSlop();
        _minFlingVelocity = config.getScaledMinimumFlingVelocity() * 16;
        _animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        _listView = listView;
        _callbacks = callbacks;
    }

    // Set as the list's scroll listener, so a row can't be swiped while the list scrolls.
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                _paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A second down while a row is tracked, or any down during a scroll, is ignored.
                if (_paused || _downView != null)
                    return false;

                // pointToPosition takes coordinates relative to the list; the raw screen
                // coordinates stored below stay valid while the row itself moves.
                int position = _listView.pointToPosition((int)event.getX(), (int)event.getY());
                if (position != ListView.INVALID_POSITION && _callbacks.canDismiss(position)) {
                    _downPosition = position;
                    // The child index is the position minus the first visible position: position
                    // 12 with 10 first gives child 2.
                    _downView = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
                    _downX = event.getRawX();
                    _downY = event.getRawY();
                    _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
                }
                // The list still handles the press, so a tap remains a click.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (_velocityTracker == null || _paused)
                    return false;

                _velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - _downX;
                // A swipe starts when the horizontal distance passes the touch slop and exceeds
                // the vertical one; with a slop of 16, dx 20 and dy 5 starts it, but dx 20 and dy
                // 30 does not.
                if (!_swiping && Math.abs(deltaX) > _slop && Math.abs(deltaX) > Math.abs(event.getRawY() - _downY)) {
                    _swiping = true;
                    // Keeps the list's parents from taking over the gesture.
                    _listView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own press and scroll handling.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    _listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (_swiping) {
                    _downView.setTranslationX(deltaX);
                    // Fades with distance: half the list's width gives alpha 0.5, and the full
                    // width or more gives 0.
                    _downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / _listView.getWidth()));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (_velocityTracker == null)
                    return false;

                _velocityTracker.addMovement(event);
                // Velocity in pixels per second.
                _velocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - _downX;
                float velocityX = _velocityTracker.getXVelocity();
                // A fling needs enough speed, more horizontal than vertical speed, and the same
                // direction as the drag, since velocityX * deltaX is positive only when both have
                // the same sign.
                boolean flung = Math.abs(velocityX) >= _minFlingVelocity
                        && Math.abs(velocityX) > Math.abs(_velocityTracker.getYVelocity())
                        && velocityX * deltaX > 0;
                // Saved because slideOut and slideBack reset _swiping through endSwipe.
                boolean swiping = _swiping;

                // Integer division: on a 1080 px wide list a drag beyond 360 px dismisses even
                // without a fling.
                if (swiping && (Math.abs(deltaX) > _listView.getWidth() / 3 || flung))
                    slideOut(deltaX > 0);
                else
                    slideBack();
                // Only a swipe consumes the up event; otherwise the list still sees it, so taps
                // work.
                return swiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (_velocityTracker != null)
                    slideBack();
                return false;
            }
        }
        return false;
    }

    private void slideOut(boolean toRight) {
        // Copied first because endSwipe clears the fields while the animation still needs them.
        final View view = _downView;
        final int position = _downPosition;
        endSwipe();
        view.animate()
            .translationX(toRight ? _listView.getWidth() : -_listView.getWidth())
            .alpha(0)
            .setDuration(_animationTime)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The row is put back; the callbacks decide whether to remove its item.
                    view.animate().setListener(null);
                    view.setTranslationX(0);
                    view.setAlpha(1);
                    _callbacks.onDismiss(_listView, new int[] { position });
                }
            });
    }

    private void slideBack() {
        // A press that never became a swipe has not moved the row, so it needs no animation.
        if (_downView != null && _swiping)
            _downView.animate().translationX(0).alpha(1).setDuration(_animationTime).setListener(null);
        endSwipe();
    }

    private void endSwipe() {
        // Callers only get here with a tracker, since onTouch checks _velocityTracker before
        // reaching slideOut or slideBack.
        _velocityTracker.recycle();
        _velocityTracker = null;
        _downView = null;
        _swiping = false;
    }
}
