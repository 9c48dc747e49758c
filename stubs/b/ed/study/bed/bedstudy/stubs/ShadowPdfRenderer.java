/*
 * Stand-in for Android's android.graphics.pdf.PdfRenderer, which Robolectric (this project's host
 * here) cannot construct. It is no renderer: it reads the page count and each page's size from the
 * PDF file's /Type /Page objects and their /MediaBox (or the first /MediaBox, as the page tree
 * hands it down), refuses a file that is not a PDF with an IOException, and render() leaves the
 * bitmap as it is. Registered for every Robolectric run in robolectric.properties.
 */
package b.ed.study.bed.bedstudy.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The renderer owns the descriptor and closes it in close(), so the stream is left open.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF file");
        }
        Matcher inherited = MEDIA_BOX.matcher(text);
        int[] inheritedSize = inherited.find() ? size(inherited) : null;
        for (String object : text.split("endobj")) {
            if (PAGE.matcher(object).find()) {
                Matcher own = MEDIA_BOX.matcher(object);
                int[] pageSize = own.find() ? size(own) : inheritedSize;
                if (pageSize == null) {
                    throw new IOException("page without a /MediaBox");
                }
                pageSizes.add(pageSize);
            }
        }
        this.input = input;
    }

    private static int[] size(Matcher box) {
        double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
        double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
        return new int[] {(int) Math.abs(width), (int) Math.abs(height)};
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    /** A page of the stand-in: its size; render() draws nothing. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] pageSize;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.pageSize = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return pageSize[0];
        }

        @Implementation
        protected int getHeight() {
            return pageSize[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
