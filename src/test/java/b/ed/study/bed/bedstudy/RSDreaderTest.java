/*
 * Checks that the reader shows both pages of the two-page sample document, with each page's size,
 * whether SaveFile hands it a path or only a folder and file name. It also checks that a
 * downloaded file holding HTML ends in a toast and the screen finishing. The reader intents come
 * from SaveFile screens launched with SaveFileTest's helpers, so the reader receives the extras
 * SaveFile actually sends.
 */
package b.ed.study.bed.bedstudy;

import static b.ed.study.bed.bedstudy.SaveFileTest.PLAIN_LINK;
import static b.ed.study.bed.bedstudy.SaveFileTest.grantStorage;
import static b.ed.study.bed.bedstudy.SaveFileTest.launch;
import static b.ed.study.bed.bedstudy.SaveFileTest.placeDownloaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RSDreaderTest {
    /**
     * setup drives the activity through create, start and resume, so onCreate has run and the
     * pages are added before the activity is returned.
     */
    private static RSDreader read(Intent intent) {
        return Robolectric.buildActivity(RSDreader.class, intent).setup().get();
    }

    @Test
    public void showsEveryPageOfTheDownloadedDocument() throws Exception {
        placeDownloaded();
        // Without the permission SaveFile does not look for the file: View hands no rsdPath.
        SaveFile afterDownload = launch(PLAIN_LINK);
        afterDownload.bViewPdfFiles.performClick();
        grantStorage();
        // Now that permission is granted, a new screen finds 1231.rsd and starts the reader
        // itself.
        SaveFile found = launch(PLAIN_LINK);
        // The second intent must carry an empty rsdPath, so the loop covers both the
        // folder-and-name lookup and the path.
        Intent[] intents = {shadowOf(found).getNextStartedActivity(), shadowOf(afterDownload).getNextStartedActivity()};
        assertEquals("", intents[1].getStringExtra("rsdPath"));
        for (Intent intent : intents) {
            RSDreader reader = read(intent);
            // showPages adds one ImageView per page, so the sample gives two children.
            assertEquals(2, reader.llPages.getChildCount());
            int[] sizes = new int[4];
            for (int i = 0; i < 2; i++) {
                BitmapDrawable page = (BitmapDrawable) ((ImageView) reader.llPages.getChildAt(i)).getDrawable();
                sizes[2 * i] = page.getBitmap().getWidth();
                sizes[2 * i + 1] = page.getBitmap().getHeight();
            }
            // Widths and heights are checked in page order, 200x300 then 300x200, so a swap of
            // pages or of axes fails.
            assertArrayEquals(new int[] {200, 300, 300, 200}, sizes);
        }
    }

    @Test
    public void documentThatIsNoPdfIsRefused() throws Exception {
        grantStorage();
        File file = placeDownloaded();
        // The file keeps its name, so SaveFile still finds it and starts the reader, but the
        // content is a sign-in page, which the renderer rejects.
        Files.writeString(file.toPath(), "<html><body>Sign in</body></html>");
        RSDreader reader = read(shadowOf(launch(PLAIN_LINK)).getNextStartedActivity());
        assertEquals("This document can not be opened", ShadowToast.getTextOfLatestToast());
        // finish() in onCreate's catch is what makes isFinishing true.
        assertTrue(reader.isFinishing());
    }
}
