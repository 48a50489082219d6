/*
 * Runs the app from a plain main method: a local server for the game's back end starts first, then
 * JUnit runs the one Robolectric test in Run. That test opens the splash screen, follows it to the
 * next screen and hands each screen to show. show writes the visible view tree and any dialog
 * fragments to standard output and renders the window into a PNG under target. The exit code
 * carries the test result.
 */
package guess.song.music.pop.quiz;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: starts the app under Robolectric, prints what each screen shows and saves a PNG of it. */
public class StartApp {
    public static void main(String[] args) throws Exception {
        // the game's servers, played by the stand-in on this machine, before the app is created
        server.StandInServer.start();
        // JUnitCore runs Run as an ordinary test class, so the Robolectric runner named on it
        // builds the Android environment. Failures are collected here, not thrown.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 only when every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes View.draw in show paint real pixels. The qualifiers fix a 360x640
     * dp screen at xhdpi, so every PNG has the same size.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            Activity splash = AppFlow.launch().get();
            show(splash);
            Activity main = AppFlow.follow(splash, 20_000).get();
            AppFlow.pass(5_000);
            show(main);
        }

        private static void show(Activity activity) throws Exception {
            String name = activity.getClass().getSimpleName();
            System.out.println("== " + name);
            View root = activity.getWindow().getDecorView();
            print(root, "  ");
            // Dialog fragments draw in windows of their own, outside this decor view, so they are
            // only named here. The cast requires a FragmentActivity.
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment) {
                    System.out.println("  dialog " + fragment.getClass().getSimpleName());
                }
            }
            // The root must already be laid out: a width or height of 0 makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named by the activity's simple class name, so capturing the same screen
            // again overwrites it.
            File png = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   saved " + png);
        }

        /**
         * Walks the tree depth first. A view that isn't VISIBLE is skipped together with its whole
         * subtree.
         */
        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = "";
            try {
                // Ids created in code have no entry name, so the lookup throws and the view counts
                // as unnamed.
                id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // a view without a named id
            }
            String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
            // Any TextView prints, since even empty text gives the two quote marks.
            if (!id.isEmpty() || !text.isEmpty() || view instanceof ImageView) {
                System.out.println(indent + view.getClass().getSimpleName() + " " + id + " " + text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Indentation deepens only below a named view. For example, a TextView inside
                    // an id-less FrameLayout prints at the FrameLayout's own indent.
                    print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
                }
            }
        }
    }
}
