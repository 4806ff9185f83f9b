/*
 * Resets the database and event bus, then finds the launcher activity from the package manager's
 * launch intent. It drives that activity through setup and idles the main looper until the card
 * list has rows. It then switches off list animations, draws the decor view into a bitmap saved as
 * PNG, and prints the activity, the drawer header text and each visible card title. Nothing is
 * asserted: only an exception or the wait's timeout fails the test.
 */
package me.pqpo.cardmanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as Android does it: App is created, the manifest's launcher activity is
 * launched. Waits for the card list, saves target/start.png and prints what the screen shows.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.freshDatabase();
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test follows whichever activity is the launcher. With
        // none declared this is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and makes the window visible.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final RecyclerView list = activity.findViewById(R.id.rv_cards);
        // Rows come from database work on io threads posted back to the main looper. waitUntil
        // keeps idling the looper until they appear, or fails after 10 s.
        TestSupport.waitUntil(() -> list.getChildCount() > 0);

        View decor = activity.getWindow().getDecorView();
        // Sized from the decor after layout; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // the list's entry animation runs on frames that are not drawn here: end it first
        list.setLayoutAnimation(null);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).clearAnimation();
        }
        // The class-level NATIVE graphics mode is what makes this draw real pixels.
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, which is the module directory under Maven.
        File picture = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + " (App: " + app.getClass().getName() + ")");
        // The view with id nav_header_iv is read as a TextView; the cast fails if the layout gives
        // it another type.
        System.out.println("Drawer header: " + ((TextView) activity.findViewById(R.id.nav_header_view).findViewById(R.id.nav_header_iv)).getText());
        list.setLayoutAnimation(null);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are printed, so cards scrolled out of view are not listed.
            TextView title = list.getChildAt(i).findViewById(R.id.tv_card_title);
            System.out.println("Card " + (i + 1) + ": " + title.getText());
        }
        System.out.println("Screen picture: " + picture.getAbsolutePath());
    }
}
