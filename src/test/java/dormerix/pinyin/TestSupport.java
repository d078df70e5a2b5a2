package dormerix.pinyin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the tests share: running the main looper until a job is done, and reading the screen. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, with the app's threads going on beside it, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The resource name of the image that the view shows. */
    static String image(Activity activity, int viewId) {
        ImageView view = (ImageView) activity.findViewById(viewId);
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static boolean toastIs(Activity activity, int stringId) {
        return activity.getString(stringId).equals(ShadowToast.getTextOfLatestToast());
    }
}
