// Stand-in for the Radaee PDF library's Document. It renders nothing: it counts a PDF's pages and
// gives each the size of an A4 page, which the stand-in views draw blank. Create, ImportPage and
// Save write a new PDF of as many blank A4 pages as were imported.
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final float PAGE_WIDTH = 595;
    private static final float PAGE_HEIGHT = 842;

    private int mPageCount;
    private String mCreatePath;

    /**
     * 0 when opened; -1 when the stream can't be read; -2 when it is not a PDF.
     */
    public int OpenStream(PDFFileStream stream, String password) {
        byte[] data = stream.readAll();
        if (data == null) {
            return -1;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return -2;
        }
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        mPageCount = Math.max(1, pages);
        return 0;
    }

    public int GetPageCount() {
        return mPageCount;
    }

    public float GetPageWidth(int pageno) {
        return PAGE_WIDTH;
    }

    public float GetPageHeight(int pageno) {
        return PAGE_HEIGHT;
    }

    public int Create(String path) {
        mCreatePath = path;
        mPageCount = 0;
        return 0;
    }

    public boolean SetCache(String path) {
        // The stand-in keeps no page cache.
        return true;
    }

    public ImportContext ImportStart(Document source) {
        return new ImportContext(source);
    }

    public boolean ImportPage(ImportContext context, int srcPage, int dstPage) {
        if (context.mSource == null || srcPage < 0 || srcPage >= context.mSource.mPageCount) {
            return false;
        }
        mPageCount++;
        return true;
    }

    /**
     * Writes the created document: a PDF of mPageCount blank A4 pages.
     */
    public boolean Save() {
        if (mCreatePath == null) {
            return false;
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int objects = mPageCount + 2;
        int[] offsets = new int[objects + 1];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < mPageCount; i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        offsets[1] = pdf.length();
        pdf.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets[2] = pdf.length();
        pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(mPageCount)
                .append(" >> endobj\n");
        for (int i = 0; i < mPageCount; i++) {
            offsets[i + 3] = pdf.length();
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= objects; i++) {
            pdf.append(String.format("%010d 00000 n \n", offsets[i]));
        }
        pdf.append("trailer << /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(mCreatePath)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void Close() {
        mPageCount = 0;
        mCreatePath = null;
    }

    public static class ImportContext {
        private Document mSource;

        ImportContext(Document source) {
            mSource = source;
        }

        public void Destroy() {
            mSource = null;
        }
    }
}
