/*
 * Turns touches on one row into either a horizontal swipe or a tap. A down event records the raw
 * start point and starts a VelocityTracker. Moves that go past the touch slop, mostly sideways,
 * begin a swipe that shifts and fades the view. The up event then decides between dismissing,
 * sliding back or opening the task. A dismissal runs two animations in turn, a slide-out and then
 * a height collapse, and DismissCallbacks.onDismiss gets the view and token only after both end.
 * The tracker, start point and swiping flag belong to one gesture and are reset on each down.
 */
package in.co.selrivio.checklistadfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Set on a view inside a task's row: dragging it sideways moves the whole row, and a row released
 * past half its width, or flung sideways, slides out, collapses and is handed to
 * DismissCallbacks.onDismiss. A shorter drag slides the row back. A tap opens EditTaskActivity for
 * the task, which is the token.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked only once a release qualifies, so it can still veto the removal;
     * onDismiss runs after the collapse animation ends.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final Context context;
    private final DismissCallbacks callbacks;
    private final int slop, minFlingVelocity, maxFlingVelocity;
    private final long animationTime;
    private float downX, downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, Context context, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.context = context;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        slop = configuration.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a fast flick counts as a fling; slower
        // releases must pass half the width.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // The platform's short animation duration, used alike for the slide-back, the slide-out
        // and the collapse.
        animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, since the row, and the touched view with it, moves under the finger.
        float deltaX = event.getRawX() - downX;
        // Deltas are computed for every event; on ACTION_DOWN they still use the previous
        // gesture's start point, but they are not read there.
        float deltaY = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                // A fresh tracker for each gesture, recycled on up or cancel; a null tracker marks
                // that no down was seen.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                // A swipe starts only when sideways travel exceeds the slop and vertical travel is
                // under half of it. With a slop below 40, deltaX 40 with deltaY 15 starts one,
                // while deltaY 25 leaves the drag to the list.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps the scrolling list from taking over a sideways drag.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Fades linearly with distance: on a 1000-pixel row, a 300-pixel drag gives
                    // alpha 0.7, and a drag of the full width or more clamps to 0.
                    view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / view.getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                // Velocity in pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                // A fling needs enough speed, more sideways than vertical motion, and the same
                // sign as the drag, so flicking back toward the start never dismisses.
                boolean flung = Math.abs(velocityX) >= minFlingVelocity
                        && Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())
                        && (velocityX < 0) == (deltaX < 0);
                if (swiping) {
                    // On a 1000-pixel row, an 800-pixel release dismisses to +1000, and a
                    // 300-pixel one slides back unless flung; canDismiss is checked last and can
                    // still send the row back.
                    if ((Math.abs(deltaX) > view.getWidth() / 2 || flung) && callbacks.canDismiss(token)) {
                        dismiss(deltaX > 0 ? view.getWidth() : -view.getWidth());
                    } else {
                        slideBack();
                    }
                } else if (Math.abs(deltaX) <= slop && Math.abs(deltaY) <= slop) {
                    // A release that never became a swipe and stayed within the slop on both axes
                    // counts as a tap.
                    openTask();
                }
                // Recycled and set to null after each up, so later moves without a fresh down are
                // ignored.
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    slideBack();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // After a cancel the row returns to place and the event is left unconsumed.
                return false;
        }
        return false;
    }

    private void slideBack() {
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    /**
     * Slides the row off by its own width in the drag's direction while fading it; the collapse
     * starts only when this animation ends.
     */
    private void dismiss(float endX) {
        view.animate().translationX(endX).alpha(0).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        collapse();
                    }
                });
    }

    /** Shrinks the slid-out row to nothing, then hands it to onDismiss. */
    private void collapse() {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Animates the height down to 1 pixel rather than 0, rewriting the same LayoutParams on
        // each frame so the rows below move up.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callbacks.onDismiss(view, token);
            }
        });
        animator.start();
    }

    /** Opens the edit screen with the extras that EditTaskActivity reads. */
    private void openTask() {
        // The token must be a CheckListItem here, or the cast throws.
        CheckListItem item = (CheckListItem) token;
        Intent intent = new Intent(context, EditTaskActivity.class);
        intent.putExtra("id", item.getId());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("mills", item.getAlarmTime());
        intent.putExtra("sound", item.getSound());
        intent.putExtra("vibration", item.getVibration());
        context.startActivity(intent);
    }
}
