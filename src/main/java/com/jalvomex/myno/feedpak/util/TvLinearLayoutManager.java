package com.jalvomex.myno.feedpak.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager for D-PAD focus flow.
 * Wraps vertical focus around (bottom to top and top to bottom) and scrolls
 * neighbouring items that are not laid out yet into place before focusing them.
 */
public class TvLinearLayoutManager extends LinearLayoutManager {

    public TvLinearLayoutManager(Context context) {
        super(context);
    }

    public TvLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning focused keeps focus in place while a scroll runs, and a posted requestFocus then
     * moves it. Returning another view moves focus there directly.
     */
    @Override
    public View onInterceptFocusSearch(@NonNull View focused, int direction) {
        View item = findContainingItemView(focused);
        int currentPos = item == null ? RecyclerView.NO_POSITION : getPosition(item);
        // focused is in no item of this layout, so the default search decides.
        if (currentPos == RecyclerView.NO_POSITION) {
            return super.onInterceptFocusSearch(focused, direction);
        }

        int itemCount = getItemCount();
        // With zero or one item there is nothing to wrap to.
        if (itemCount <= 1) {
            return super.onInterceptFocusSearch(focused, direction);
        }

        // Horizontal moves use the default handling
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            return super.onInterceptFocusSearch(focused, direction);
        }

        // Up and down are handled by direction alone, whatever the orientation.
        if (direction == View.FOCUS_DOWN) {
            // If we are at the last item, wrap around to the first item
            if (currentPos >= itemCount - 1) {
                // Scroll first so the first item gets laid out
                scrollToPositionWithOffset(0, 0);
                // The scrolled-in item is laid out on a later frame, so the lookup is posted, with
                // one retry 25ms later; if that also fails, focus stays on the current item.
                focused.post(() -> {
                    View first = findViewByPosition(0);
                    if (first != null) {
                        first.requestFocus();
                    } else {
                        // Try again shortly if layout has not happened yet
                        focused.postDelayed(() -> {
                            View delayedFirst = findViewByPosition(0);
                            if (delayedFirst != null) {
                                delayedFirst.requestFocus();
                            }
                        }, 25);
                    }
                });
                return focused;
            } else {
                // Otherwise try finding the next immediate child in view
                View next = findViewByPosition(currentPos + 1);
                if (next != null) {
                    return next;
                } else {
                    // Not laid out yet: scroll to it, then request focus
                    final int targetNextPos = currentPos + 1;
                    // Offset 0 aligns the target to the start edge before it is focused.
                    scrollToPositionWithOffset(targetNextPos, 0);
                    focused.post(() -> {
                        View target = findViewByPosition(targetNextPos);
                        if (target != null) {
                            target.requestFocus();
                        } else {
                            focused.postDelayed(() -> {
                                View recheck = findViewByPosition(targetNextPos);
                                if (recheck != null) recheck.requestFocus();
                            }, 25);
                        }
                    });
                    return focused;
                }
            }
        }

        if (direction == View.FOCUS_UP) {
            // If we are at the first item, wrap around to the last item
            if (currentPos <= 0) {
                final int targetPos = itemCount - 1;
                scrollToPositionWithOffset(targetPos, 0);
                focused.post(() -> {
                    View last = findViewByPosition(targetPos);
                    if (last != null) {
                        last.requestFocus();
                    } else {
                        focused.postDelayed(() -> {
                            View delayedLast = findViewByPosition(targetPos);
                            if (delayedLast != null) {
                                delayedLast.requestFocus();
                            }
                        }, 25);
                    }
                });
                return focused;
            } else {
                // Otherwise try finding the previous immediate child in view
                View prev = findViewByPosition(currentPos - 1);
                if (prev != null) {
                    return prev;
                } else {
                    // Not laid out yet: scroll up to it, then request focus
                    final int targetPrevPos = currentPos - 1;
                    scrollToPositionWithOffset(targetPrevPos, 0);
                    focused.post(() -> {
                        View target = findViewByPosition(targetPrevPos);
                        if (target != null) {
                            target.requestFocus();
                        } else {
                            focused.postDelayed(() -> {
                                View recheck = findViewByPosition(targetPrevPos);
                                if (recheck != null) recheck.requestFocus();
                            }, 25);
                        }
                    });
                    return focused;
                }
            }
        }

        return super.onInterceptFocusSearch(focused, direction);
    }

    /**
     * Keeps the requested child vertically centered in the parent.
     */
    @Override
    public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate) {
        int parentCenter = parent.getHeight() / 2;
        // Centers on the child's own bounds; the rect argument is not used.
        int childCenter = (child.getTop() + child.getBottom()) / 2;
        // Example: parent height 1080 gives center 540; a child spanning 700 to 900 has center
        // 800, so it scrolls 260px down.
        int scrollDelta = childCenter - parentCenter;

        // Offsets of 10px or less count as centered: no scroll, and false is returned.
        if (Math.abs(scrollDelta) > 10) {
            if (immediate) {
                parent.scrollBy(0, scrollDelta);
            } else {
                parent.smoothScrollBy(0, scrollDelta);
            }
            return true;
        }
        return false;
    }
}
