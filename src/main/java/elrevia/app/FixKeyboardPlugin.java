/*
 * Resizes the web view's container when the soft keyboard appears or disappears. It listens to
 * every global layout of the first child of the activity's content view and sets that child's
 * layout height to the visible part of the window. load must run first to capture the child and
 * the FrameLayout params that calculate changes.
 */
package elrevia.app;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FixKeyboard")
public class FixKeyboardPlugin extends Plugin {
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always recalculates.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    @Override
    public void load() {
        FrameLayout content = this.bridge.getActivity().findViewById(android.R.id.content);
        this.mChildOfContent = content.getChildAt(0);
        this.mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(() -> this.calculate());
        this.frameLayoutParams = (FrameLayout.LayoutParams) this.mChildOfContent.getLayoutParams();
    }

    private void calculate() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;

        // Only a change of the visible bottom edge triggers a resize, so the requestLayout below
        // does not keep re-running this listener.
        if (usableHeightNow != this.usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            // A loss of more than a quarter of the root height counts as the keyboard; e.g. root
            // 2000 px with visible bottom 1200 gives 800 > 500, so the height becomes 1200, while
            // a bottom of 1900 (100 px lost) restores 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard;
            }

            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
