/*
 * Opens a document file and shows each of its pages as an image, one under the other, in llPages.
 * onCreate picks the file from the rsdPath extra, or, when that is null or empty, from the folder
 * and file name extras under the public Downloads directory. It then hands the file to showPages,
 * which opens a PdfRenderer on it, adds one ImageView per page and closes the renderer. If the
 * file is missing or cannot be read as a PDF, the screen shows a toast and finishes.
 */
package b.ed.study.bed.bedstudy;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

public class RSDreader extends AppCompatActivity {
    LinearLayout llPages;
    /**
     * These initial values are replaced in onCreate by the intent's extras, and getStringExtra
     * returns null for an extra the intent lacks.
     */
    String rsdPath = "";
    String folderNameToSave = "/.qbzA";
    String fileNameTosave = "noFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsdreader);
        llPages = findViewById(R.id.llPages);
        // After a completed download the tests show this extra as an empty string, which selects
        // the folder-and-name branch below.
        rsdPath = getIntent().getStringExtra("rsdPath");
        folderNameToSave = getIntent().getStringExtra("folderNameToSave");
        fileNameTosave = getIntent().getStringExtra("fileNameTosave");
        File file;
        if (rsdPath != null && !rsdPath.isEmpty()) {
            file = new File(rsdPath);
        } else {
            // After a download SaveFile hands no path: the file is in the folder it downloads into.
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + folderNameToSave);
            // With folderNameToSave "/.qbzA" and fileNameTosave "1231.rsd" this resolves to
            // Download/.qbzA/1231.rsd.
            file = new File(directory, fileNameTosave);
        }
        try {
            showPages(file);
        } catch (IOException e) {
            // A missing file, or one that is no PDF (a share link can give an HTML page).
            Toast.makeText(this, "This document can not be opened", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /** Renders each page into a Bitmap of the page's size and shows them one under the other. */
    private void showPages(File file) throws IOException {
        // A missing file makes open throw FileNotFoundException, an IOException, so it reaches the
        // catch in onCreate.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        // PdfRenderer owns and closes the descriptor once it is constructed, but if construction
        // fails nobody owns it, so it is closed here before rethrowing.
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            descriptor.close();
            throw e;
        }
        try {
            // getPageCount is read on each pass, so an empty document adds no views.
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The bitmap has the page's size in points, so a 200x300 page gives a 200x300
                // bitmap.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // Rendering only draws the page's content, so the bitmap is filled with white
                // first to give opaque paper instead of transparent pixels.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so the page must be closed before
                // the next openPage call.
                page.close();
                ImageView pageView = new ImageView(this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                llPages.addView(pageView);
            }
        } finally {
            // Closing the renderer also closes the descriptor; the bitmaps already added to
            // llPages stay shown.
            renderer.close();
        }
    }
}
