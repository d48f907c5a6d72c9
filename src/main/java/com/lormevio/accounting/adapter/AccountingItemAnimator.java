/*
 * Animates RecyclerView item removals, additions, moves and changes, with custom change animations
 * for AccountingViewHolder rows that are picked by the holder's state value. The animate*
 * callbacks only record work in the pending lists and preset each view's starting values.
 * runPendingAnimations then drains those lists in a fixed order: removals first, moves and changes
 * once the remove duration has passed, and additions after removals plus the longer of move and
 * change. Started animations are tracked in the *Animations lists and delayed batches in the
 * *Lists lists, so isRunning sees both. Finish callbacks call dispatchIfIdle, which reports
 * completion once everything is empty.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * SimpleItemAnimator turns RecyclerView's before and after layout info into the animateRemove,
 * animateAdd, animateMove and animateChange calls below. Returning true from them asks
 * RecyclerView to call runPendingAnimations later.
 */
public class AccountingItemAnimator extends SimpleItemAnimator {
    /**
     * Work recorded by the animate* callbacks and not yet started. runPendingAnimations empties
     * these lists, and endAnimation or endAnimations finish their entries early.
     */
    private ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
    private ArrayList<ChangeInfo> pendingChanges = new ArrayList<>();

    /**
     * Batches copied out of the pending lists whose Runnable may be posted with a delay. Each
     * runnable clears its batch and removes it from here once it has started the animations, so an
     * entry here means scheduled but not yet started.
     */
    private ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsLists = new ArrayList<>();
    private ArrayList<ArrayList<MoveInfo>> movesLists = new ArrayList<>();
    private ArrayList<ArrayList<ChangeInfo>> changesLists = new ArrayList<>();

    /**
     * Holders whose animation has started and not finished. Each holder is added just before
     * start() and removed in the matching onAnimationEnd, before dispatchIfIdle runs.
     */
    private ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> changeAnimations = new ArrayList<>();

    Logger logger = new Logger("anim");

    /**
     * Default interpolator of a fresh ValueAnimator, created lazily on the first
     * endExistingAnimation call and shared by all instances of this class.
     */
    private static android.animation.TimeInterpolator sDefaultInterpolator;

    @Override
    public void runPendingAnimations() {
        // The flags are captured before the lists are cleared, because the later steps use them to
        // choose delays after their pending lists are already empty.
        boolean removalsPending = !pendingRemovals.isEmpty();
        boolean movesPending = !pendingMoves.isEmpty();
        boolean changesPending = !pendingChanges.isEmpty();
        boolean additionsPending = !pendingAdditions.isEmpty();
        if (!removalsPending && !movesPending && !additionsPending && !changesPending) {
            // nothing to animate
            return;
        }
        // First, remove stuff
        for (RecyclerView.ViewHolder holder : pendingRemovals) {
            // Removals start at once, and each fade lasts getRemoveDuration.
            runRemoveAnimation(holder);
        }
        pendingRemovals.clear();
        // Next, move stuff
        if (movesPending) {
            // Copying lets animateMove calls that arrive before the delayed runnable runs go into
            // a new pending batch rather than this one. Registering the copy in movesLists keeps
            // isRunning true while it waits.
            final ArrayList<MoveInfo> movesCopy = new ArrayList<>();
            movesCopy.addAll(pendingMoves);
            movesLists.add(movesCopy);
            pendingMoves.clear();
            Runnable mover = new Runnable() {
                @Override
                public void run() {
                    for (MoveInfo moveInfo : movesCopy) {
                        runMoveAnimation(moveInfo.holder, moveInfo.fromX, moveInfo.fromY,
                                moveInfo.toX, moveInfo.toY);
                    }
                    movesCopy.clear();
                    // Dropping the finished batch from movesLists lets isRunning turn false once
                    // the started moves end.
                    movesLists.remove(movesCopy);
                }
            };
            if (removalsPending) {
                // postOnAnimationDelayed needs a view to post on, and the first moved item is
                // used. The delay equals the remove duration, so moves begin as the fades end.
                View view = movesCopy.get(0).holder.itemView;
                ViewCompat.postOnAnimationDelayed(view, mover, getRemoveDuration());
            } else {
                mover.run();
            }
        }
        // Next, change stuff, to run in parallel with move animations
        if (changesPending) {
            // Changes are batched the same way as moves and share the same delay, so both start
            // together.
            final ArrayList<ChangeInfo> changesCopy = new ArrayList<>();
            changesCopy.addAll(pendingChanges);
            changesLists.add(changesCopy);
            pendingChanges.clear();
            Runnable changer = new Runnable() {
                @Override
                public void run() {
                    for (ChangeInfo change : changesCopy) {
                        runChangeAnimation(change);
                    }
                    changesCopy.clear();
                    changesLists.remove(changesCopy);
                }
            };
            if (removalsPending) {
                // The runnable is posted on the first change's oldHolder view, which animateChange
                // always records.
                RecyclerView.ViewHolder holder = changesCopy.get(0).oldHolder;
                ViewCompat.postOnAnimationDelayed(holder.itemView, changer, getRemoveDuration());
            } else {
                changer.run();
            }
        }
        // Next, add stuff
        if (additionsPending) {
            final ArrayList<RecyclerView.ViewHolder> additionsCopy = new ArrayList<>();
            additionsCopy.addAll(pendingAdditions);
            additionsLists.add(additionsCopy);
            pendingAdditions.clear();
            Runnable adder = new Runnable() {
                public void run() {
                    for (RecyclerView.ViewHolder holder : additionsCopy) {
                        runAddAnimation(holder);
                    }
                    additionsCopy.clear();
                    additionsLists.remove(additionsCopy);
                }
            };
            if (removalsPending || movesPending || changesPending) {
                // Durations count only for kinds that were pending. For example, with remove 100,
                // move 200 and change 300 all pending, the delay is 100 + max(200, 300) = 400 ms.
                // With only moves pending it is 0 + 200 = 200 ms.
                long removeDuration = removalsPending ? getRemoveDuration() : 0;
                long moveDuration = movesPending ? getMoveDuration() : 0;
                long changeDuration = changesPending ? getChangeDuration() : 0;
                long totalDelay = removeDuration + Math.max(moveDuration, changeDuration);
                View view = additionsCopy.get(0).itemView;
                ViewCompat.postOnAnimationDelayed(view, adder, totalDelay);
            } else {
                adder.run();
            }
        }
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        // endExistingAnimation settles any queued or running animation on this holder, so the fade
        // starts from a settled view.
        endExistingAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    /**
     * Fades itemView to alpha 0 over getRemoveDuration. When it ends, alpha is restored to 1
     * because RecyclerView may reuse the holder for another item.
     */
    private void runRemoveAnimation(final RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(holder.itemView);
        removeAnimations.add(holder);
        animator.setDuration(getRemoveDuration())
                .alpha(0f)
                .setListener(new EmptyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        dispatchRemoveStarting(holder);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // For accounting rows, the children are also put back in their resting
                        // layout: content views visible and opaque, action views hidden and at
                        // translation 0. Otherwise a reused holder would keep values left by a
                        // state-based change animation.
                        if (holder instanceof AccountingViewHolder) {
                            AccountingViewHolder avh = (AccountingViewHolder) holder;
                            ViewCompat.setAlpha(avh.leftView, 1f);
                            ViewCompat.setAlpha(avh.rightView, 1f);
                            ViewCompat.setAlpha(avh.centerView, 1f);
                            ViewCompat.setAlpha(avh.leftAction, 1f);
                            ViewCompat.setAlpha(avh.rightAction, 1f);
                            ViewCompat.setTranslationX(avh.leftAction, 0f);
                            ViewCompat.setTranslationX(avh.rightAction, 0f);

                            avh.leftView.setVisibility(View.VISIBLE);
                            avh.rightView.setVisibility(View.VISIBLE);
                            avh.centerView.setVisibility(View.VISIBLE);
                            avh.leftAction.setVisibility(View.INVISIBLE);
                            avh.rightAction.setVisibility(View.INVISIBLE);
                        }
                        // Detaching the listener stops a later animation started on this view's
                        // animator from calling back into this finished removal.
                        animator.setListener(null);
                        ViewCompat.setAlpha(view, 1f);
                        dispatchRemoveFinished(holder);
                        // The holder leaves removeAnimations before dispatchIfIdle, so isRunning
                        // no longer counts it.
                        removeAnimations.remove(holder);
                        dispatchIfIdle();
                    }
                }).start();
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        endExistingAnimation(holder);
        // The view goes transparent now, so it does not show at full opacity during the delay
        // before runAddAnimation fades it in.
        ViewCompat.setAlpha(holder.itemView, 0f);
        pendingAdditions.add(holder);
        return true;
    }

    /**
     * Fades itemView from the alpha 0 set in animateAdd to 1 over getAddDuration.
     */
    private void runAddAnimation(final RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(holder.itemView);
        addAnimations.add(holder);
        animator.alpha(1f)
                .setDuration(getAddDuration())
                .setListener(new EmptyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        // A cancelled add jumps to its end value, so the item never stays half
                        // transparent.
                        ViewCompat.setAlpha(view, 1f);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        animator.setListener(null);
                        dispatchAddFinished(holder);
                        addAnimations.remove(holder);
                        dispatchIfIdle();
                    }
                }).start();
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        final View view = holder.itemView;
        // Adding the current translation makes a move that interrupts a running one start from
        // where the view visibly is. For example, a layout fromX of 0 with translationX 30 gives
        // fromX 30, and with toX 100 the delta is 70.
        fromX += ViewCompat.getTranslationX(holder.itemView);
        fromY += ViewCompat.getTranslationY(holder.itemView);
        // Translation is read before this call because ending a pending or batched move resets it
        // to 0.
        endExistingAnimation(holder);
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        // A move with no distance is finished at once. Returning false tells RecyclerView that no
        // runPendingAnimations call is needed for it.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        if (deltaX != 0) {
            // The view already sits at its new layout position, so a negative translation draws it
            // back at the old spot. With deltaX 70 it gets translationX -70.
            ViewCompat.setTranslationX(view, (float) -deltaX);
        }
        if (deltaY != 0) {
            ViewCompat.setTranslationY(view, (float) -deltaY);
        }
        pendingMoves.add(new MoveInfo(holder, fromX, fromY, toX, toY));
        return true;
    }

    /**
     * Animates the translation preset in animateMove back to 0 over getMoveDuration, on the axes
     * that moved.
     */
    private void runMoveAnimation(final RecyclerView.ViewHolder holder, int fromX, int fromY,
                                  int toX, int toY) {
        final View view = holder.itemView;
        final int deltaX = toX - fromX;
        final int deltaY = toY - fromY;
        if (deltaX != 0) {
            // These calls set targets on the same per-view animator fetched again below, so the
            // start() call launches them together with the duration and listener.
            ViewCompat.animate(view).translationX(0f);
        }
        if (deltaY != 0) {
            ViewCompat.animate(view).translationY(0f);
        }
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        moveAnimations.add(holder);
        animation.setDuration(getMoveDuration()).setListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchMoveStarting(holder);
            }

            @Override
            public void onAnimationCancel(View view) {
                // A cancelled move snaps to its end translation of 0 on each axis that moved.
                if (deltaX != 0) {
                    ViewCompat.setTranslationX(view, 0f);
                }
                if (deltaY != 0) {
                    ViewCompat.setTranslationY(view, 0f);
                }
            }

            @Override
            public void onAnimationEnd(View animator) {
                // The listener is detached and the holder untracked before dispatchIfIdle, as in
                // the other finish paths.
                animation.setListener(null);
                dispatchMoveFinished(holder);
                moveAnimations.remove(holder);
                dispatchIfIdle();
            }
        }).start();
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        // Accounting rows take a per-state preset here, and runChangeAnimation animates each
        // preset away. Any other holder, or a null newHolder, takes the cross-fade path further
        // down.
        if (newHolder != null && newHolder instanceof AccountingViewHolder) {
            endExistingAnimation(newHolder);
            final AccountingViewHolder avh = (AccountingViewHolder) newHolder;
            // runChangeAnimation reads the state again and chooses its branch by the same value.
            // The state must not change between the two calls, or a preset would meet the wrong
            // animation.
            int state = avh.getState();
            if (state == 2) {
                // setX stores contentView's x minus each action's left as translationX. Both
                // actions therefore start at contentView's x and slide to their layout spot when
                // runChangeAnimation animates translationX to 0.
                float itemWidth = avh.contentView.getX();
                avh.leftAction.setVisibility(View.VISIBLE);
                avh.rightAction.setVisibility(View.VISIBLE);
                avh.leftView.setVisibility(View.VISIBLE);
                avh.rightView.setVisibility(View.VISIBLE);
                avh.centerView.setVisibility(View.VISIBLE);
                // The actions stay disabled until the state 2 animation ends and enables them.
                avh.leftAction.setEnabled(false);
                avh.rightAction.setEnabled(false);
                ViewCompat.setAlpha(avh.leftAction, 0f);
                ViewCompat.setAlpha(avh.rightAction, 0f);
                ViewCompat.setX(avh.leftAction, itemWidth);
                ViewCompat.setX(avh.rightAction, itemWidth);
                pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
            } else if (state == 3) {
                // This is the reverse of state 2. Actions start at their layout spot, and the
                // content views start transparent so they can fade back in.
                avh.leftAction.setVisibility(View.VISIBLE);
                avh.rightAction.setVisibility(View.VISIBLE);
                avh.leftView.setVisibility(View.VISIBLE);
                avh.rightView.setVisibility(View.VISIBLE);
                avh.centerView.setVisibility(View.VISIBLE);
                avh.leftAction.setEnabled(false);
                avh.rightAction.setEnabled(false);
                ViewCompat.setTranslationX(avh.leftAction, 0f);
                ViewCompat.setTranslationX(avh.rightAction, 0f);
                ViewCompat.setAlpha(avh.leftView, 0f);
                ViewCompat.setAlpha(avh.rightView, 0f);
                ViewCompat.setAlpha(avh.centerView, 0f);
                pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
            } else if (state == 5) {
                // State 5 only bounces contentView, so the children are shown in their resting
                // layout at full opacity.
                avh.leftAction.setVisibility(View.INVISIBLE);
                avh.rightAction.setVisibility(View.INVISIBLE);
                avh.leftView.setVisibility(View.VISIBLE);
                avh.rightView.setVisibility(View.VISIBLE);
                avh.centerView.setVisibility(View.VISIBLE);
                ViewCompat.setAlpha(avh.leftView, 1f);
                ViewCompat.setAlpha(avh.rightView, 1f);
                ViewCompat.setAlpha(avh.centerView, 1f);
                pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
            } else if (state == 6) {
                // Every child starts displaced so runChangeAnimation can bring it back to
                // identity. contentView is shifted up by the item height, rightView is collapsed
                // vertically, leftView and centerView are collapsed horizontally, and each side
                // view is offset by its own size.
                avh.leftAction.setVisibility(View.INVISIBLE);
                avh.rightAction.setVisibility(View.INVISIBLE);
                avh.leftView.setVisibility(View.VISIBLE);
                avh.rightView.setVisibility(View.VISIBLE);
                avh.centerView.setVisibility(View.VISIBLE);
                ViewCompat.setTranslationY(avh.contentView, (float) -avh.itemView.getHeight());


                ViewCompat.setScaleY(avh.rightView, 0f);
                ViewCompat.setTranslationX(avh.rightView, (float) avh.rightView.getWidth());
                ViewCompat.setTranslationY(avh.rightView, (float) avh.rightView.getHeight());

                ViewCompat.setScaleX(avh.leftView, 0f);
                ViewCompat.setTranslationX(avh.leftView, (float) avh.leftView.getWidth());
                ViewCompat.setTranslationY(avh.leftView, (float) avh.leftView.getHeight());

                ViewCompat.setScaleX(avh.centerView, 0f);
                ViewCompat.setTranslationY(avh.centerView, (float) avh.centerView.getHeight());

                pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
            } else {
                // Other states get no preset. runChangeAnimation resets their children without
                // animating.
                pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
            }
        } else {
            // Translation and alpha are captured before endExistingAnimation, which can reset
            // them, and are written back right after.
            final float prevTranslationX = ViewCompat.getTranslationX(oldHolder.itemView);
            final float prevTranslationY = ViewCompat.getTranslationY(oldHolder.itemView);
            final float prevAlpha = ViewCompat.getAlpha(oldHolder.itemView);
            endExistingAnimation(oldHolder);
            // The current translation is subtracted so the new view starts where the old one is
            // drawn. For example, fromLeft 0, toLeft 100 and prevTranslationX 20 give deltaX 80,
            // so the new view starts at translationX -80.
            int deltaX = (int) (toLeft - fromLeft - prevTranslationX);
            int deltaY = (int) (toTop - fromTop - prevTranslationY);
            // recover prev translation state after ending animation
            ViewCompat.setTranslationX(oldHolder.itemView, prevTranslationX);
            ViewCompat.setTranslationY(oldHolder.itemView, prevTranslationY);
            ViewCompat.setAlpha(oldHolder.itemView, prevAlpha);
            if (newHolder != null) {
                // carry over translation values
                endExistingAnimation(newHolder);
                ViewCompat.setTranslationX(newHolder.itemView, (float) -deltaX);
                ViewCompat.setTranslationY(newHolder.itemView, (float) -deltaY);
                // The new view starts transparent and offset. runChangeAnimation fades it in and
                // slides it to translation 0 while the old view fades out.
                ViewCompat.setAlpha(newHolder.itemView, 0f);
            }
            pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
        }
        return true;
    }

    /**
     * Runs the animation that matches each preset from animateChange. State-based rows animate
     * newHolder's children in place, while other holders cross-fade the old and new itemViews over
     * getChangeDuration.
     */
    private void runChangeAnimation(final ChangeInfo changeInfo) {
        if (changeInfo.newHolder != null && changeInfo.newHolder instanceof AccountingViewHolder) {
            final AccountingViewHolder avh = (AccountingViewHolder) changeInfo.newHolder;
            // When RecyclerView supplies a separate old holder, that holder is finished at once:
            // it is reset and its change is dispatched as finished. Only the new holder is
            // animated.
            if (changeInfo.oldHolder != null && changeInfo.oldHolder != avh) {
                clearChangeHolder(changeInfo, changeInfo.oldHolder);
            }
            int state = avh.getState();

            // State 2 fades the three content views out while both actions fade in and slide to
            // their layout spot, over a fixed 200 ms rather than getChangeDuration.
            if (state == 2) {
                changeAnimations.add(avh);
                final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
                animatorSet.play(ViewCompat.animate(avh.leftView).alpha(0f))
                        .play(ViewCompat.animate(avh.rightView).alpha(0f))
                        .play(ViewCompat.animate(avh.centerView).alpha(0f))
                        .play(ViewCompat.animate(avh.leftAction).alpha(1f).translationX(0f))
                        .play(ViewCompat.animate(avh.rightAction).alpha(1f).translationX(0f))
                        .setDuration(200)
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                                dispatchChangeStarting(changeInfo.newHolder, true);
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                // Once finished, the hidden content views become INVISIBLE and the
                                // actions become visible and clickable again.
                                avh.leftView.setVisibility(View.INVISIBLE);
                                avh.rightView.setVisibility(View.INVISIBLE);
                                avh.centerView.setVisibility(View.INVISIBLE);
                                avh.leftAction.setVisibility(View.VISIBLE);
                                avh.rightAction.setVisibility(View.VISIBLE);
                                avh.leftAction.setEnabled(true);
                                avh.rightAction.setEnabled(true);
                                // After this, later change passes see state 1, which none of the
                                // animated branches match.
                                avh.setState(1);
                                animatorSet.setListener(null);
                                dispatchChangeFinished(changeInfo.newHolder, false);
                                changeAnimations.remove(changeInfo.newHolder);
                                dispatchIfIdle();
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                // On cancel, every child is forced to full opacity and the actions
                                // to translation 0. The end logic then runs, so visibility and
                                // state match a normal finish.
                                ViewCompat.setAlpha(avh.leftView, 1f);
                                ViewCompat.setAlpha(avh.rightView, 1f);
                                ViewCompat.setAlpha(avh.centerView, 1f);
                                ViewCompat.setAlpha(avh.leftAction, 1f);
                                ViewCompat.setAlpha(avh.rightAction, 1f);
                                ViewCompat.setTranslationX(avh.leftAction, 0f);
                                ViewCompat.setTranslationX(avh.rightAction, 0f);
                                onAnimationEnd(view);
                            }
                        }).start();
            } else if (state == 3) {
                // contentView's x is read before animating. Animating translationX to itemWidth
                // minus an action's left puts that action's x at contentView's x as it fades out.
                float itemWidth = avh.contentView.getX();
                changeAnimations.add(avh);
                final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
                animatorSet.play(ViewCompat.animate(avh.leftView).alpha(1f))
                        .play(ViewCompat.animate(avh.rightView).alpha(1f))
                        .play(ViewCompat.animate(avh.centerView).alpha(1f))
                        .play(ViewCompat.animate(avh.leftAction).alpha(0f).translationX(itemWidth - avh.leftAction.getLeft()))
                        .play(ViewCompat.animate(avh.rightAction).alpha(0f).translationX(itemWidth - avh.rightAction.getLeft()))
                        .setDuration(200)
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                                dispatchChangeStarting(changeInfo.newHolder, true);
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                avh.leftView.setVisibility(View.VISIBLE);
                                avh.rightView.setVisibility(View.VISIBLE);
                                avh.centerView.setVisibility(View.VISIBLE);
                                avh.leftAction.setVisibility(View.INVISIBLE);
                                avh.rightAction.setVisibility(View.INVISIBLE);
                                // The row returns to state 0 once its actions are hidden.
                                avh.setState(0);
                                animatorSet.setListener(null);
                                dispatchChangeFinished(changeInfo.newHolder, false);
                                changeAnimations.remove(changeInfo.newHolder);
                                dispatchIfIdle();
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                ViewCompat.setAlpha(avh.leftView, 1f);
                                ViewCompat.setAlpha(avh.rightView, 1f);
                                ViewCompat.setAlpha(avh.centerView, 1f);
                                ViewCompat.setAlpha(avh.leftAction, 1f);
                                ViewCompat.setAlpha(avh.rightAction, 1f);
                                ViewCompat.setTranslationX(avh.leftAction, 0f);
                                ViewCompat.setTranslationX(avh.rightAction, 0f);
                                onAnimationEnd(view);
                            }
                        }).start();
            } else if (state == 5) {
                changeAnimations.add(avh);
                // contentView animates toward 75% of its height upward with DampedSineInterpolator
                // over 500 ms. That interpolator returns 1 at the start and 0 at the end, so the
                // view jumps to the full offset and oscillates back to rest.
                ViewCompat.animate(avh.contentView)
                        .translationY(-avh.contentView.getHeight() * .75f)
                        .setDuration(500)
                        .setInterpolator(new DampedSineInterpolator())
                        .setListener(new EmptyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                                dispatchChangeStarting(avh, true);
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                // The listener is cleared on contentView's animator, and
                                // translationY is forced to 0 so a cancelled bounce also ends at
                                // rest.
                                ViewCompat.animate(avh.contentView).setListener(null);
                                ViewCompat.setTranslationY(avh.contentView, 0f);
                                avh.setState(0);
                                dispatchChangeFinished(avh, false);
                                changeAnimations.remove(avh);
                                dispatchIfIdle();

                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                // A cancel takes the same reset path as a normal end.
                                onAnimationEnd(view);
                            }
                        }).start();
            } else if (state == 6) {

                changeAnimations.add(avh);
                final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
                // contentView drops back from one item height above with BounceInterpolator over
                // 1000 ms. The side views grow and slide home over 500 ms after a 300 ms delay, so
                // they finish at 800 ms, inside the drop.
                animatorSet.play(ViewCompat.animate(avh.contentView).translationY(0f).setDuration(1000).setInterpolator(new BounceInterpolator()))
                        .play(ViewCompat.animate(avh.rightView).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(500).setStartDelay(300))
                        .play(ViewCompat.animate(avh.leftView).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(500).setStartDelay(300))
                        .play(ViewCompat.animate(avh.centerView).scaleX(1f).scaleY(1f).translationY(0f).setDuration(500).setStartDelay(300))
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                                dispatchChangeStarting(avh, true);
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                animatorSet.setListener(null);
                                dispatchChangeFinished(avh, true);
                                changeAnimations.remove(avh);
                                dispatchIfIdle();
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                // A cancel resets contentView and the scaled and shifted left and
                                // right views before the end logic runs.
                                ViewCompat.setTranslationY(avh.contentView, 0f);
                                ViewCompat.setScaleY(avh.rightView, 1f);
                                ViewCompat.setTranslationX(avh.rightView, 0f);
                                ViewCompat.setTranslationY(avh.rightView, 0f);
                                ViewCompat.setScaleX(avh.leftView, 1f);
                                ViewCompat.setTranslationX(avh.leftView, 0f);
                                ViewCompat.setTranslationY(avh.leftView, 0f);
                                onAnimationEnd(view);
                            }
                        }).start();
            } else {
                // States without an animation have their children reset to the resting layout and
                // state 0, with start and finish dispatched right away.
                dispatchChangeStarting(changeInfo.oldHolder, true);
                avh.setState(0);
                ViewCompat.setAlpha(avh.leftView, 1f);
                ViewCompat.setAlpha(avh.rightView, 1f);
                ViewCompat.setAlpha(avh.centerView, 1f);
                ViewCompat.setTranslationX(avh.leftAction, 0f);
                ViewCompat.setTranslationX(avh.rightAction, 0f);
                avh.leftAction.setVisibility(View.INVISIBLE);
                avh.rightAction.setVisibility(View.INVISIBLE);
                dispatchChangeFinished(changeInfo.newHolder, false);
                // ArrayList.remove returns false for a holder that was never added, so this step
                // has no effect when the holder is absent.
                changeAnimations.remove(changeInfo.newHolder);
                dispatchIfIdle();
            }
        } else {
            // Either holder may be null, for example after clearChangeHolder has already finished
            // one side.
            final View view = changeInfo.oldHolder == null ? null : changeInfo.oldHolder.itemView;
            final View newView = changeInfo.newHolder == null ? null : changeInfo.newHolder.itemView;
            // When old and new are the same holder, only the newView path below runs.
            if (view != null && changeInfo.newHolder != changeInfo.oldHolder) {
                final ViewPropertyAnimatorCompat oldViewAnim = ViewCompat.animate(view).setDuration(getChangeDuration());
                changeAnimations.add(changeInfo.oldHolder);
                // The old view slides by the layout delta while it fades out. For example, fromX 0
                // and toX 50 give a target translationX of 50.
                oldViewAnim.translationX(changeInfo.toX - changeInfo.fromX);
                oldViewAnim.translationY(changeInfo.toY - changeInfo.fromY);
                oldViewAnim.alpha(0f).setListener(new EmptyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        dispatchChangeStarting(changeInfo.oldHolder, true);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        oldViewAnim.setListener(null);
                        // The old view is reset to rest after its fade because RecyclerView may
                        // reuse its holder.
                        ViewCompat.setAlpha(view, 1f);
                        ViewCompat.setTranslationX(view, 0f);
                        ViewCompat.setTranslationY(view, 0f);
                        dispatchChangeFinished(changeInfo.oldHolder, true);
                        changeAnimations.remove(changeInfo.oldHolder);
                        dispatchIfIdle();
                    }
                }).start();
            }
            if (newView != null) {
                final ViewPropertyAnimatorCompat newViewAnimation = ViewCompat.animate(newView);
                changeAnimations.add(changeInfo.newHolder);
                // A final copy of the new view is kept for use in the listener, which resets it on
                // end.
                final View copiedView = newView;
                newViewAnimation.translationX(0f)
                        .translationY(0f)
                        .setDuration(getChangeDuration())
                        .alpha(1f)
                        .setListener(new EmptyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                                dispatchChangeStarting(changeInfo.newHolder, false);
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                newViewAnimation.setListener(null);
                                ViewCompat.setAlpha(copiedView, 1f);
                                ViewCompat.setTranslationX(copiedView, 0f);
                                ViewCompat.setTranslationY(copiedView, 0f);
                                dispatchChangeFinished(changeInfo.newHolder, false);
                                changeAnimations.remove(changeInfo.newHolder);
                                dispatchIfIdle();
                            }
                        }).start();
            }
        }
    }

    /**
     * Walks backward so removing an entry never shifts an index still to be visited. An entry is
     * dropped only once both of its holders have been cleared.
     */
    private void removeHolderFromChanges(List<ChangeInfo> changes, RecyclerView.ViewHolder holder) {
        for (int i = changes.size() - 1; i >= 0; i--) {
            final ChangeInfo changeInfo = changes.get(i);
            if (clearChangeHolder(changeInfo, holder)) {
                if (changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                    changes.remove(changeInfo);
                }
            }
        }
    }

    /**
     * Finishes both sides of a change, the old holder first, skipping any side already cleared.
     */
    private void clearChangeInfo(ChangeInfo changeInfo) {
        if (changeInfo.oldHolder != null) {
            clearChangeHolder(changeInfo, changeInfo.oldHolder);
        }
        if (changeInfo.newHolder != null) {
            clearChangeHolder(changeInfo, changeInfo.newHolder);
        }
    }

    /**
     * Nulls the slot that holds the given holder, resets its view to rest and dispatches finish
     * with the matching old or new flag. It returns false when the holder is in neither slot.
     * newHolder is checked first, so if both slots hold the same holder, one call clears only
     * newHolder.
     */
    private boolean clearChangeHolder(ChangeInfo changeInfo, RecyclerView.ViewHolder holder) {
        boolean isOldHolder;
        if (changeInfo.newHolder == holder) {
            isOldHolder = false;
            changeInfo.newHolder = null;
        } else if (changeInfo.oldHolder == holder) {
            isOldHolder = true;
            changeInfo.oldHolder = null;
        } else {
            return false;
        }
        ViewCompat.setAlpha(holder.itemView, 1f);
        ViewCompat.setTranslationX(holder.itemView, 0f);
        ViewCompat.setTranslationY(holder.itemView, 0f);
        dispatchChangeFinished(holder, isOldHolder);
        return true;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        final View view = item.itemView;
        // Stops the itemView animation first, then finishes the holder wherever it is queued:
        // pending lists and delayed batches alike. Each time it applies the end values of
        // translation 0 and alpha 1.
        ViewCompat.animate(view).cancel();
        // Walks backward so pendingMoves.remove(i) does not skip the entry that follows.
        for (int i = pendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = pendingMoves.get(i);
            if (moveInfo.holder == item) {
                ViewCompat.setTranslationY(view, 0f);
                ViewCompat.setTranslationX(view, 0f);
                dispatchMoveFinished(item);
                pendingMoves.remove(i);
            }
        }
        removeHolderFromChanges(pendingChanges, item);
        if (pendingRemovals.remove(item)) {
            ViewCompat.setAlpha(view, 1f);
            dispatchRemoveFinished(item);
        }
        if (pendingAdditions.remove(item)) {
            ViewCompat.setAlpha(view, 1f);
            dispatchAddFinished(item);
        }

        // A batch emptied here is dropped, so isRunning can turn false.
        for (int i = changesLists.size() - 1; i >= 0; i--) {
            ArrayList<ChangeInfo> changes = changesLists.get(i);
            removeHolderFromChanges(changes, item);
            if (changes.isEmpty()) {
                changesLists.remove(i);
            }
        }
        for (int i = movesLists.size() - 1; i >= 0; i--) {
            ArrayList<MoveInfo> moves = movesLists.get(i);
            for (int j = moves.size() - 1; j >= 0; j--) {
                MoveInfo moveInfo = moves.get(j);
                if (moveInfo.holder == item) {
                    ViewCompat.setTranslationY(view, 0f);
                    ViewCompat.setTranslationX(view, 0f);
                    dispatchMoveFinished(item);
                    moves.remove(j);
                    if (moves.isEmpty()) {
                        movesLists.remove(i);
                    }
                    // Stops at the first match in each batch and moves on to the next batch.
                    break;
                }
            }
        }
        for (int i = additionsLists.size() - 1; i >= 0; i--) {
            ArrayList<RecyclerView.ViewHolder> additions = additionsLists.get(i);
            if (additions.remove(item)) {
                ViewCompat.setAlpha(view, 1f);
                dispatchAddFinished(item);
                if (additions.isEmpty()) {
                    additionsLists.remove(i);
                }
            }
        }
        // Ending the last tracked work here reports the whole animator as finished.
        dispatchIfIdle();
    }

    /**
     * Resets the interpolator on itemView's platform animator to the default before ending. A
     * later remove, add or move on this view therefore does not inherit an interpolator set
     * earlier on that shared animator.
     */
    private void endExistingAnimation(RecyclerView.ViewHolder holder) {
        if (sDefaultInterpolator == null) {
            sDefaultInterpolator = new android.animation.ValueAnimator().getInterpolator();
        }
        holder.itemView.animate().setInterpolator(sDefaultInterpolator);
        endAnimation(holder);
    }

    @Override
    public boolean isRunning() {
        // True while any pending entry, scheduled batch or started animation remains.
        return
                !pendingAdditions.isEmpty() ||
                        !pendingChanges.isEmpty() ||
                        !pendingMoves.isEmpty() ||
                        !pendingRemovals.isEmpty() ||
                        !moveAnimations.isEmpty() ||
                        !removeAnimations.isEmpty() ||
                        !addAnimations.isEmpty() ||
                        !changeAnimations.isEmpty() ||
                        !movesLists.isEmpty() ||
                        !additionsLists.isEmpty() ||
                        !changesLists.isEmpty();
    }


    /**
     * Called from each finish path, so dispatchAnimationsFinished fires once the last tracked item
     * completes.
     */
    private void dispatchIfIdle() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimations() {
        // Pending moves snap to translation 0, which is their end position, and are reported
        // finished.
        for (int i = pendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = pendingMoves.get(i);
            View view = moveInfo.holder.itemView;
            ViewCompat.setTranslationY(view, 0f);
            ViewCompat.setTranslationX(view, 0f);
            dispatchMoveFinished(moveInfo.holder);
            pendingMoves.remove(i);
        }

        // Pending removals have not started fading, so their alpha is left as it is.
        for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder remove = pendingRemovals.get(i);
            dispatchRemoveFinished(remove);
            pendingRemovals.remove(i);
        }

        for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder add = pendingAdditions.get(i);
            ViewCompat.setAlpha(add.itemView, 1f);
            dispatchAddFinished(add);
            pendingAdditions.remove(i);
        }
        for (int i = pendingChanges.size() - 1; i >= 0; i--) {
            clearChangeInfo(pendingChanges.get(i));
        }
        // clearChangeInfo only nulls the holders in each entry, so the list is emptied here in one
        // step.
        pendingChanges.clear();
        // When nothing was scheduled or started, only pending work needed finishing, and the
        // method returns.
        if (!isRunning()) {
            return;
        }

        // Batches waiting on a posted runnable are finished here. The runnable later finds its
        // copy empty and starts nothing.
        for (int i = movesLists.size() - 1; i >= 0; i--) {
            ArrayList<MoveInfo> moves = movesLists.get(i);
            for (int j = moves.size() - 1; j >= 0; j--) {
                MoveInfo moveInfo = moves.get(j);
                View view = moveInfo.holder.itemView;
                ViewCompat.setTranslationY(view, 0f);
                ViewCompat.setTranslationX(view, 0f);
                dispatchMoveFinished(moveInfo.holder);
                moves.remove(j);
                if (moves.isEmpty()) {
                    movesLists.remove(moves);
                }
            }
        }

        for (int i = additionsLists.size() - 1; i >= 0; i--) {
            ArrayList<RecyclerView.ViewHolder> additions = additionsLists.get(i);
            for (int j = additions.size() - 1; j >= 0; j--) {
                RecyclerView.ViewHolder holder = additions.get(j);
                ViewCompat.setAlpha(holder.itemView, 1f);
                dispatchAddFinished(holder);
                additions.remove(j);
                if (additions.isEmpty()) {
                    additionsLists.remove(additions);
                }
            }
        }


        for (int i = changesLists.size() - 1; i >= 0; i--) {
            ArrayList<ChangeInfo> changes = changesLists.get(i);
            for (int j = changes.size() - 1; j >= 0; j--) {
                ChangeInfo change = changes.get(j);
                clearChangeInfo(change);
                if (changes.isEmpty()) {
                    changesLists.remove(changes);
                }
            }
        }

        // Started animations are cancelled last, including the accounting child views. The overall
        // finish is then dispatched without checking isRunning.
        cancelAnimationsOf(removeAnimations);
        cancelAnimationsOf(moveAnimations);
        cancelAnimationsOf(addAnimations);
        cancelAnimationsOf(changeAnimations);
        dispatchAnimationsFinished();
    }

    /**
     * Cancels the itemView animation of each holder and, for accounting rows, the animations on
     * the six child views that the change animations use. It walks from the end of the list.
     */
    void cancelAnimationsOf(List<RecyclerView.ViewHolder> holders) {
        for (int i = holders.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = holders.get(i);
            ViewCompat.animate(holder.itemView).cancel();
            if (holder instanceof AccountingViewHolder) {
                AccountingViewHolder avh = (AccountingViewHolder) holder;
                ViewCompat.animate(avh.contentView).cancel();
                ViewCompat.animate(avh.leftView).cancel();
                ViewCompat.animate(avh.rightView).cancel();
                ViewCompat.animate(avh.centerView).cancel();
                ViewCompat.animate(avh.leftAction).cancel();
                ViewCompat.animate(avh.rightAction).cancel();
            }
        }
    }

    @Override
    public boolean canReuseUpdatedViewHolder(@android.support.annotation.NonNull RecyclerView.ViewHolder viewHolder, @android.support.annotation.NonNull List<Object> payloads) {
        // Any non-empty payload keeps the same holder. animateChange then receives it as newHolder
        // and runs the state-based animation in place instead of a cross-fade.
        return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    /**
     * One queued move. fromX and fromY include the view's translation at the time animateMove ran.
     */
    private static class MoveInfo {
        public RecyclerView.ViewHolder holder;
        public int fromX, fromY, toX, toY;

        private MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * No-op listener, so the anonymous listeners above override only the callbacks they need.
     */
    private static class EmptyAnimatorListener implements ViewPropertyAnimatorListener {
        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
        }

        @Override
        public void onAnimationCancel(View view) {
        }
    }

    /**
     * One queued change. clearChangeHolder nulls oldHolder and newHolder as each side is finished.
     */
    private static class ChangeInfo {
        public RecyclerView.ViewHolder oldHolder, newHolder;
        public int fromX, fromY, toX, toY;

        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
        }

        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                           int fromX, int fromY, int toX, int toY) {
            this(oldHolder, newHolder);
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }

        @Override
        public String toString() {
            return "ChangeInfo{" +
                    "oldHolder=" + oldHolder +
                    ", newHolder=" + newHolder +
                    ", fromX=" + fromX +
                    ", fromY=" + fromY +
                    ", toX=" + toX +
                    ", toY=" + toY +
                    '}';
        }
    }

    // Sine oscillation whose amplitude decays exponentially towards the end
    public static class DampedSineInterpolator implements Interpolator {
        /**
         * decay sets how fast the swing shrinks toward the end, and cycles sets the number of sine
         * periods. The default constructor uses 1 for both.
         */
        final float decay, cycles;

        public DampedSineInterpolator() {
            this(1f, 1f);
        }

        public DampedSineInterpolator(float decay, float cycles) {
            // Negative arguments are clamped to 0.
            this.decay = Math.max(0, decay);
            this.cycles = Math.max(0, cycles);
        }

        @Override
        public float getInterpolation(float v) {
            // Time runs backward, so the output starts at 1 and ends at 0. With the defaults:
            // input 0 gives 1 × sin(2.5π) = 1; input 0.5 gives 0.3775 × sin(1.25π) ≈ -0.267; input
            // 1 gives 0.
            v = 1 - v;
            // Exponential weight normalized so it is 1 when v is 1 and 0 when v is 0.
            double decayedNormalizedX = (Math.exp(decay * v) - 1) / (Math.exp(decay) - 1);
            double sineAdjustment = Math.sin(v * (Math.PI * 2 * cycles + Math.PI / 2));
            return (float) (decayedNormalizedX * sineAdjustment);
        }
    }

    // Rises linearly up to the bounce point, then settles at 1 with a decaying oscillation
    public static class BounceInterpolator implements Interpolator {
        final float decay, cycles, amplitude;
        /**
         * Fraction of the input spent on the linear rise. After it, the output swings around 1.
         */
        final float bouncePoint = .3f;

        public BounceInterpolator(float decay, float cycles, float amplitude) {
            this.decay = Math.max(0, decay);
            this.cycles = Math.max(0, cycles);
            this.amplitude = amplitude;
        }

        public BounceInterpolator() {
            this(1.0f, 1.0f, 0.15f);
        }

        public BounceInterpolator(float amplitude) {
            this(1.0f, 1.0f, amplitude);
        }

        @Override
        public float getInterpolation(float input) {
            // Before the bounce point the output rises linearly. For example, input 0.15 maps to
            // 0.15 / 0.3 = 0.5.
            if (input < bouncePoint)
                return input / bouncePoint;
            else {
                // The rest of the input is rescaled to run from 1 down to 0. With the defaults,
                // input 0.3 gives 1 × 0.15 + 1 = 1.15, an overshoot, and input 1 gives 0 + 1 = 1.
                input = 1 - (input - bouncePoint) / (1 - bouncePoint);
                double decayedNormalizedX = (Math.exp(decay * input) - 1) / (Math.exp(decay) - 1);
                double sineAdjustment = Math.sin(input * (Math.PI * 2 * cycles + Math.PI / 2));
                return (float) (decayedNormalizedX * sineAdjustment) * amplitude + 1.0f;
            }
        }
    }
}
