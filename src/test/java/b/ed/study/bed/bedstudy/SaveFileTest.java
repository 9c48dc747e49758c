/*
 * Exercises SaveFile under Robolectric. It checks how SaveFile turns a share link into a local
 * file name and a direct link, asks for storage permission, opens an already downloaded document,
 * and handles a download's progress, success, failure, cancel and back press through
 * ShadowDownloadManager. The static helpers (launch, grantStorage, placeDownloaded) are shared
 * with RSDreaderTest. SaveFile watches a download with a thread that posts to the main looper, so
 * tests wait for a post with awaitPoll and drain posts with settle. The @After hook makes sure no
 * such thread outlives its test.
 */
package b.ed.study.bed.bedstudy;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
    /**
     * linkGivesLocalNameAndDirectLink expects this link to be stored as 1231.rsd and to be
     * downloaded with ?dl=1 in place of ?dl=0.
     */
    static final String PLAIN_LINK = "https://files.example/s/x/Doc_id_12-3.pdf?dl=0";
    /**
     * The %s takes the file id; for the id A1 this gives the direct link that the open?id=A1 link
     * must map to.
     */
    static final String DRIVE_DIRECT = "https://drive.google.com/uc?authuser=0&id=%s&export=download";

    /**
     * setup runs onCreate, so the permission check and any lookup of an earlier download have
     * happened before the screen is returned.
     */
    static SaveFile launch(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveFile.class).putExtra("pdfLink", link);
        return Robolectric.buildActivity(SaveFile.class, intent).setup().get();
    }

    /**
     * Must come before launch, because the screen checks the permission while it is created;
     * compare the permission test with the already-downloaded test.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The same folder reaches RSDreader as the folderNameToSave extra "/.qbzA" in the last test.
     */
    private static File downloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/.qbzA");
    }

    /** Puts the two-page sample document where an earlier download left it, as 1231.rsd. */
    static File placeDownloaded() throws Exception {
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists.
        downloadFolder().mkdirs();
        File file = new File(downloadFolder(), "1231.rsd");
        // The sample is read from the test classpath root, and REPLACE_EXISTING lets a test place
        // it again over an earlier copy.
        try (InputStream sample = SaveFileTest.class.getResourceAsStream("/1231.rsd")) {
            Files.copy(sample, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static ShadowDownloadManager downloads(SaveFile screen) {
        return shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The progress row's texts: MB so far, total, percent. */
    private static String[] progressTexts(SaveFile screen) {
        // The order is the one the tests assert: MB so far, total, percent.
        int[] ids = {R.id.downloadedSize, R.id.totalSize, R.id.percentage};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) screen.findViewById(ids[i])).getText().toString();
        }
        return texts;
    }

    /** Waits until the poller has posted a pass to the main looper. */
    private static void awaitPoll() throws InterruptedException {
        // The main looper counts as idle while nothing is posted, so this spins until the poller's
        // first post arrives.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(1);
        }
    }

    /** Runs the poller's posts until its thread has ended: it must end within five seconds. */
    private static void settle() throws InterruptedException {
        // Inner and anonymous classes are named with their outer class's name as a prefix, for
        // example SaveFile$1, so this selects the threads SaveFile started.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(SaveFile.class.getName())) {
                long end = System.currentTimeMillis() + 5000;
                // Each turn runs the poller's pending posts and then waits up to 5 ms for it,
                // until the thread ends or 5000 ms pass.
                while (thread.isAlive() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    thread.join(5);
                }
                assertFalse("the download poller did not stop", thread.isAlive());
            }
        }
        // Runs posts that were made just before a thread ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No poller outlives its test: what is still downloading is removed. */
    @After
    public void stopPollers() throws InterruptedException {
        // reset has to come before settle: only after the requests are removed can the poller see
        // its download gone and stop, which is what settle waits for.
        ShadowDownloadManager.reset();
        settle();
    }

    @Test
    public void linkGivesLocalNameAndDirectLink() {
        SaveFile plain = launch(PLAIN_LINK);
        assertEquals("1231.rsd", plain.fileNameTosave);
        assertEquals("https://files.example/s/x/Doc_id_12-3.pdf?dl=1", plain.pdfLink);
        // The three Drive link shapes must each give the bare id as the file name and DRIVE_DIRECT
        // filled with that id as the link.
        String[][] driveLinks = {
                {"https://drive.google.com/open?id=A1", "A1"},
                {"https://drive.google.com/file/d/ID/view?usp=drivesdk", "ID"},
                {"https://drive.google.com/file/d/Q7/view?usp=sharing", "Q7"},
        };
        for (String[] link : driveLinks) {
            SaveFile screen = launch(link[0]);
            assertArrayEquals(new String[] {link[1], String.format(DRIVE_DIRECT, link[1])},
                    new String[] {screen.fileNameTosave, screen.pdfLink});
        }
    }

    @Test
    public void withoutStoragePermissionAsksForItAndOffersDownload() {
        SaveFile screen = launch(PLAIN_LINK);
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The permission request is made with request code 1 and asks only for
        // WRITE_EXTERNAL_STORAGE, while Download stays offered and View stays hidden.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(View.VISIBLE, screen.bDownload.getVisibility());
        assertEquals(View.GONE, screen.bViewPdfFiles.getVisibility());
    }

    @Test
    public void documentAlreadyDownloadedOpensInReader() throws Exception {
        grantStorage();
        File file = placeDownloaded();
        // Renamed to 51231.rsd, the file no longer has the expected name, so the screen must offer
        // Download and start no reader: the lookup is by exact name.
        file.renameTo(new File(downloadFolder(), "51231.rsd"));
        SaveFile otherStored = launch(PLAIN_LINK);
        assertEquals(View.VISIBLE, otherStored.bDownload.getVisibility());
        assertNull(shadowOf(otherStored).getNextStartedActivity());

        // With 1231.rsd back, the screen hides Download and the progress row, shows View and
        // starts the reader at once with the file's absolute path.
        placeDownloaded();
        SaveFile screen = launch(PLAIN_LINK);
        assertEquals(View.GONE, screen.bDownload.getVisibility());
        assertEquals(View.VISIBLE, screen.bViewPdfFiles.getVisibility());
        assertEquals(View.GONE, screen.llProgressbar.getVisibility());
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSDreader.class.getName(), reader.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), reader.getStringExtra("rsdPath"));
    }

    @Test
    public void downloadShowsProgressThenViewOrDownloadAgain() throws Exception {
        grantStorage();
        SaveFile screen = launch(PLAIN_LINK);
        ShadowDownloadManager downloads = downloads(screen);
        // The click and the setting of the request's status and sizes are done while holding the
        // ShadowDownloadManager class lock, as one step with respect to any other code that takes
        // the same lock.
        synchronized (ShadowDownloadManager.class) {
            screen.bDownload.performClick();
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
            assertEquals(1, downloads.getRequestCount());
            assertEquals(Uri.parse("https://files.example/s/x/Doc_id_12-3.pdf?dl=1"), request.getUri());
            assertEquals(new File(downloadFolder(), "1231.rsd"), new File(request.getDestination().getPath()));
            request.setStatus(DownloadManager.STATUS_RUNNING);
            // 1572864 of 3145728 bytes: 1.5 MiB of 3 MiB, half done.
            request.setBytesSoFar(1572864);
            request.setTotalSize(3145728);
        }
        awaitPoll();
        // The poller's post runs under the same lock, so it reads the request as set above.
        synchronized (ShadowDownloadManager.class) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 1572864 / 1048576 = 1.5, shown with three decimals as 1.500MB; the total 3145728 /
        // 1048576 = 3, shown with two decimals as 3.00MB; 1.5 of 3 is 50%.
        assertArrayEquals(new String[] {"1.500MB", "3.00MB", "50%"}, progressTexts(screen));
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.downloadProgressBar)).getProgress());
        assertEquals(View.GONE, screen.bDownload.getVisibility());
        assertEquals(View.GONE, screen.bViewPdfFiles.getVisibility());

        // A successful status lets the poller end; settle waits for that, then the progress row
        // must be hidden and View shown.
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        settle();
        assertEquals(View.GONE, screen.llProgressbar.getVisibility());
        assertEquals(View.VISIBLE, screen.bViewPdfFiles.getVisibility());

        // The first request is still held, so the new download is request 1; a failed status
        // brings the Download button back.
        screen.bDownload.performClick();
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        settle();
        assertEquals(View.VISIBLE, screen.bDownload.getVisibility());
    }

    @Test
    public void downloadWithoutNetworkOnlyWarns() {
        grantStorage();
        SaveFile screen = launch(PLAIN_LINK);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline: the click only shows a toast and enqueues
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.bDownload.performClick();
        assertEquals("Check Your internet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads(screen).getRequestCount());
    }

    @Test
    public void cancelAndBackRemoveTheDownload() throws Exception {
        grantStorage();
        SaveFile screen = launch(PLAIN_LINK);
        ShadowDownloadManager downloads = downloads(screen);
        screen.bDownload.performClick();
        // Cancel removes the request and resets the row to 0MB, 0MB and 0% with the bar at 0;
        // settle then ends the first poller before the second download starts.
        screen.findViewById(R.id.cancelButton).performClick();
        assertEquals(0, downloads.getRequestCount());
        assertArrayEquals(new String[] {"0MB", "0MB", "0%"}, progressTexts(screen));
        assertEquals(0, ((ProgressBar) screen.findViewById(R.id.downloadProgressBar)).getProgress());
        assertEquals(View.VISIBLE, screen.bDownload.getVisibility());
        settle();

        screen.bDownload.performClick();
        // awaitPoll makes sure the poller is already running, so the back press meets a live
        // download, which it must remove with a toast.
        awaitPoll();
        screen.onBackPressed();
        assertEquals(0, downloads.getRequestCount());
        assertEquals("Downlooad Cancelded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewAfterDownloadOpensReaderWithDirectLink() throws Exception {
        grantStorage();
        SaveFile screen = launch("https://drive.google.com/file/d/ID/view?usp=drivesdk");
        screen.bDownload.performClick();
        shadowOf(downloads(screen).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        settle();
        screen.bViewPdfFiles.performClick();
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSDreader.class.getName(), reader.getComponent().getClassName());
        // After a Drive download the reader gets an empty rsdPath, the folder "/.qbzA", the bare
        // id as file name and the direct link as pdfLINK.
        assertArrayEquals(new String[] {"", "/.qbzA", "ID", String.format(DRIVE_DIRECT, "ID")}, new String[] {
                reader.getStringExtra("rsdPath"), reader.getStringExtra("folderNameToSave"),
                reader.getStringExtra("fileNameTosave"), reader.getStringExtra("pdfLINK")});
    }
}
