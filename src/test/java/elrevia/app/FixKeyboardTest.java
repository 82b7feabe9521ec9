/*
 * Checks that FixKeyboard sets the content view's height to the visible window height while the
 * keyboard hides more than a quarter of the screen, and restores the full height otherwise.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class FixKeyboardTest {

    @Test
    public void contentShrinksWhileTheKeyboardShows() throws Exception {
        AppDriver app = AppDriver.start();
        View content = ((FrameLayout) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        int full = content.getRootView().getHeight();
        // Robolectric's visible window frame is the display's: the keyboard takes the lower part.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

        // With full = 800, for example, the display becomes 599: 201 pixels are hidden, more than
        // a quarter (200), so the content must shrink to 599.
        display.setHeight(full - full / 4 - 1);
        // Changing the display height alone triggers no layout pass, so the global-layout listener
        // is fired by hand.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full - full / 4 - 1, content.getLayoutParams().height);

        // With full = 800 the display becomes 601: only 199 pixels are hidden, so the content goes
        // back to 800.
        display.setHeight(full - full / 4 + 1);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }
}
