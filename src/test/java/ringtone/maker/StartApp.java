/*
 * Starts the app the way a launcher would, inside Robolectric with native graphics. It resolves
 * the app's own MAIN/LAUNCHER activity and builds it from that intent. It then draws the decor
 * view into a PNG and prints every visible, non-empty text found by a depth-first walk of the
 * views. Nothing is asserted; the output is the printed lines and the image.
 */
package ringtone.maker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric creates the Application named in the manifest, then
 * this starts the manifest's MAIN/LAUNCHER activity, writes its window to target/start.png and
 * prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Returns without failing, so the run passes even with no launcher activity.
        if (launchers.isEmpty()) {
            System.out.println("No MAIN/LAUNCHER activity in the manifest.");
            return;
        }
        // When several activities match, the first one is used.
        String name = launchers.get(0).activityInfo.name;
        System.out.println("Launcher: " + name);
        // asSubclass throws if the named class is not an Activity, which fails the run.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // setClassName makes the intent explicit, so the activity gets both the launcher action
        // and its resolved component.
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // Creates target if it is missing; the result is ignored because the folder may already
        // exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view prunes its whole subtree, so texts under a GONE or INVISIBLE parent are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
