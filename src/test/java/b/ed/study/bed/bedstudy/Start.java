/*
 * Follows the chain of screens that a single link starts, printing each screen's view tree as
 * text. start prepares permission and the optional earlier file, then loops. Each turn builds the
 * activity named by the current intent, prints its extras, views and latest toast, then takes the
 * next intent the application recorded as started. print walks the tree depth first, two spaces
 * deeper per level.
 */
package b.ed.study.bed.bedstudy;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: does the host's part as a device would. It grants storage (Robolectric's network is
 * connected), optionally puts a file that an earlier visit downloaded into Download/.qbzA under its
 * own name (-Ddownloaded=FILE), starts SaveFile with -DpdfLink, follows each screen it starts, and
 * prints what each one shows. Run only by name: mvn -B test -Dtest=Start -DpdfLink=LINK
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // An empty value, the default, places no earlier file.
        String downloaded = System.getProperty("downloaded", "");
        if (!downloaded.isEmpty()) {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/.qbzA");
            folder.mkdirs();
            File source = new File(downloaded);
            // Files.copy without REPLACE_EXISTING throws if a file of that name is already in the
            // folder.
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath());
        }
        // This default is used when -DpdfLink is not given.
        String link = System.getProperty("pdfLink", "https://files.example/s/sample/Doc_id_12-3.pdf?dl=0");
        Intent intent = new Intent(application, SaveFile.class).putExtra("pdfLink", link);
        while (intent != null) {
            // The class comes from the intent's component name; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("== " + screen.getSimpleName() + " " + intent.getExtras());
            print(activity.findViewById(android.R.id.content), "");
            // The latest toast is tracked for the whole run, so the toast printed here may be one
            // shown by an earlier screen.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // This is null once no further activity was started, which ends the loop; if a screen
            // starts several activities, the later ones are taken in the following turns.
            intent = shadowOf(application).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // Views without an id get no name; others print their resource entry name, such as
        // llPages.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String line = indent + view.getClass().getSimpleName() + " " + name
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        // Buttons are TextViews, so they print their text too.
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ProgressBar) {
            // Printed as progress over max, for example 50/100.
            line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        } else if (view instanceof ImageView) {
            Drawable page = ((ImageView) view).getDrawable();
            // Prints "empty" for an ImageView without a drawable, otherwise the drawable's
            // intrinsic width and height.
            line += page == null ? " empty" : " image " + page.getIntrinsicWidth() + "x" + page.getIntrinsicHeight();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
