/*
 * Shows a PDF for a layout node through a Radaee PDFViewDual. The document is loaded when the
 * screen is shown and released when it is hidden. A single PDF opens from its local file or once a
 * download listener delivers it, while a pair is first merged into a two-page file. onPDFReady
 * builds the view, and updatePdfSize derives fit-to-width and fit-to-page scales from the view
 * size. fitByWidth and fitByPage use those scales, and onDraw clears the parent's fit flags when
 * the drawn scale drifts away.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodePdf;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.util.LogSystem;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewDual;

import java.io.File;

public class PDFDrawView extends View implements ILifeCycle, IScreenPosition, PDFView.PDFViewListener, IScreenChanged {

    private UINodePdf mNode;
    private PDFViewDual mPDFView;
    private PDFLoader mPDFLoader;
    private SimplePageContainer mParent;

    private boolean mIsInit;

    /**
     * These stay at -1 until onSizeChanged reports a size, so updatePdfSize cannot resize the PDF
     * view before the layout is known.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * -2 marks a fit scale that has not been computed yet; fitByWidth and fitByPage act only on
     * values above 0.
     */
    private float mFitWidthScale = -2;
    private float mFitPageScale = -2;

    public PDFDrawView(Context context, UINodePdf node, SimplePageContainer parent) {
        super(context);
        mNode = node;
        mParent = parent;
        this.setWillNotDraw(false);
    }

    /**
     * Runs at most once per show cycle because mIsInit is set before loading and is cleared only
     * by onDelete. A node without a pdf stays uninitialised. The paired loader is used only when
     * the node also has a right-hand PDF.
     */
    public void init() {
        if (mNode.pdf!=null && !mIsInit) {
            mIsInit = true;

            if (mNode.rightPdf == null) {
                mPDFLoader = new SinglePDFLoader(mNode.pdf.picture.hash);
            } else {
                mPDFLoader = new PairedPDFLoader(mNode.pdf.picture.hash, mNode.rightPdf.picture.hash);
            }
            mPDFLoader.load();
        }

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onScreenChanged(boolean shown) {
        if (shown && !mIsInit) {
            init();
        } else if (!shown && mIsInit) {
            onDelete();
        }
    }

    /**
     * Reached from openDocument, possibly inside a download callback. If a size is already known
     * the view is sized at once; otherwise onSizeChanged does it later.
     */
    private void onPDFReady(Document doc) {
        LogSystem.d("onPDFReady " + doc.GetPageCount());
        mPDFView = new PDFViewDual(getContext());
        mPDFView.vOpen(doc, 0, 0, this);
        mPDFView.vSetLayoutPara(null,null,false,false);

        updatePdfSize();
    }


    /**
     * The view is closed before the loader, because the loader's destroy closes the Document the
     * view was opened on.
     */
    @Override
    public void onDelete() {
        if (!mIsInit) {
            return;
        }
        LogSystem.d("pdf destroy " + mNode.pdf.picture.hash);
        mIsInit = false;
        if (mPDFView != null) {
            mPDFView.vClose();
            mPDFView = null;
        }
        if (mPDFLoader != null) {
            mPDFLoader.destroy();
            mPDFLoader = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a PDF view the scale stays 0, outside the 0.05 window around the -2 placeholder
        // or any fit scale above 0.05, so any set fit flags are cleared.
        float scale = 0;
        if (mPDFView != null) {
            scale = mPDFView.vGetScale();
            mPDFView.vDraw(canvas);
        }
        onScaleChanged(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPDFView == null || mPDFView.vTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        updatePdfSize();
    }

    /**
     * Sums the widths of all pages and uses the first page's height. Example: a 1000x800 view
     * showing two pages, each 600 wide and 900 high, at page scale 1.5 gives total width 1200.
     * That makes the fit-width scale 1000*1.5/1200 = 1.25 and the fit-page scale min(0.833,
     * 0.889)*1.5 = 1.25.
     */
    private void updatePdfSize() {
        if (mPDFView != null && mWidth >= 0 && mHeight >= 0) {
            mPDFView.vResize(mWidth, mHeight);

            int totalWidth = 0;
            for (int i=0; i<mPDFLoader.document.GetPageCount(); i++) {
                totalWidth += mPDFView.vGetPage(i).GetWidth();
            }

            int height = mPDFView.vGetPage(0).GetHeight();
            float scale = mPDFView.vGetPage(0).GetScale();

            mFitWidthScale = (mWidth * scale) / (float)totalWidth;
            mFitPageScale = Math.min(mWidth/(float)totalWidth, mHeight/(float)height) * scale;
            LogSystem.d("updatePdfSize widthScale = " + mFitWidthScale + ", pageScale = " + mFitPageScale);
            if (mNode.fitWidth) {
                fitByWidth();
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mPDFView != null ) {
            mPDFView.vComputeScroll();
        }
    }

    @Override
    public void OnPDFInvalidate(boolean workerThread) {
        if (workerThread) {
            // Callbacks from a worker thread must use postInvalidate, since invalidate may only be
            // called on the UI thread.
            postInvalidate();
        } else {
            invalidate();
        }
    }

    @Override
    public void OnPDFPageChanged(int page) {}

    @Override
    public int getScrollXPos() {
        return 0;
    }

    @Override
    public int getScrollYPos() {
        return 0;
    }

    @Override
    public Rect getSizeRect() {
        return mNode.rect;
    }

    @Override
    public void onPause() {

    }

    /**
     * Scales with the anchor at 0,0, then sets the parent's fit-width flag and clears fit-page.
     * Nothing happens until a document is open and sized.
     */
    public void fitByWidth() {
        if (mPDFView != null && mFitWidthScale > 0) {
            mPDFView.vSetScale(mFitWidthScale, 0, 0);
            if (!mParent.isPdfFitWidth()) {
                mParent.setPdfFitWidth(true);
            }
            if (mParent.isPdfFitPage()) {
                mParent.setPdfFitPage(false);
            }
        }
    }

    /**
     * Works like fitByWidth with the fit-page scale, leaving the parent with fit-page set and
     * fit-width cleared.
     */
    public void fitByPage() {
        if (mPDFView != null && mFitPageScale > 0) {
            mPDFView.vSetScale(mFitPageScale, 0, 0);
            if (!mParent.isPdfFitPage()) {
                mParent.setPdfFitPage(true);
            }
            if (mParent.isPdfFitWidth()) {
                mParent.setPdfFitWidth(false);
            }
        }
    }

    /**
     * A flag survives only while the drawn scale stays within 0.05 of its fit scale. With a
     * fit-width scale of 1.25, a scale of 1.28 keeps the flag and 1.31 clears it. Flags are only
     * cleared here, never set.
     */
    private void onScaleChanged(float newScale) {
        if (!(newScale >= mFitWidthScale - 0.05f && newScale <= mFitWidthScale + 0.05f) &&
                mParent.isPdfFitWidth()) {
            mParent.setPdfFitWidth(false);
        }
        if (!(newScale >= mFitPageScale - 0.05f && newScale <= mFitPageScale + 0.05f) &&
                mParent.isPdfFitPage()) {
            mParent.setPdfFitPage(false);
        }
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, PDFVPage pdfvPage) {}

    @Override
    public void OnPDFSelecting(Canvas canvas, int[] starts, int[] ends) {}

    @Override
    public boolean OnPDFSingleTapped(float x, float y) {
        return false;
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        return false;
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {}

    @Override
    public void OnPDFShowPressed(float x, float y) {}

    @Override
    public void OnPDFSelectEnd() {}

    @Override
    public void OnPDFFound(boolean result) {}

    public void OnPDFPosChanged(PDFView.PDFPos pos) {}

    /**
     * Holds the open Document and its file stream. destroyed stops download callbacks that arrive
     * after onDelete from opening a document.
     */
    private abstract class PDFLoader {
        Document document;
        PDFFileStream stream;
        ImagesDownloader.ImageUpdateListener listener;
        boolean destroyed;

        abstract void load();

        /**
         * A non-zero OpenStream result counts as failure: the stream is closed and both fields are
         * cleared, so onPDFReady is not called and no view is built.
         */
        void openDocument(File pdfFile) {
            document = new Document();
            stream = new PDFFileStream();
            stream.open(pdfFile.getPath());
            if (document.OpenStream(stream, null) == 0) {
                onPDFReady(document);
            } else {
                stream.close();
                stream = null;
                document = null;
            }
        }

        /**
         * Unregisters any pending download listener, then closes the document and after it the
         * stream it reads from.
         */
        void destroy() {
            destroyed = true;
            if (listener != null) {
                NewManager.getInstance().removeImageUpdateListener(listener);
                listener = null;
            }
            if (document != null) {
                document.Close();
                document = null;
            }
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }

    private class SinglePDFLoader extends PDFLoader {

        String hash;

        SinglePDFLoader(String hash) {
            this.hash = hash;
        }

        /**
         * If no local file is found, a listener keyed by the hash is registered; the file it
         * delivers is opened unless the loader was destroyed in the meantime.
         */
        void load() {
            LogSystem.d("Init pdf " + hash);
            File pdfFile = NewManager.getInstance().findPdfFile(hash);
            if (pdfFile != null) {
                openDocument(pdfFile);
            } else {
                listener = new ImagesDownloader.ImageUpdateListener() {
                    @Override
                    public void onImageUpdated(File file, boolean cached) {
                        if (!destroyed) {
                            openDocument(file);
                        }
                    }
                };
                NewManager.getInstance().addImageUpdateListener(hash, listener);
            }
        }
    }

    private class PairedPDFLoader extends PDFLoader {

        String leftHash;
        String rightHash;
        File leftFile;
        File rightFile;
        ImagesDownloader.ImageUpdateListener secondListener;

        PairedPDFLoader(String leftHash, String rightHash) {
            this.leftHash = leftHash;
            this.rightHash = rightHash;
        }

        /**
         * First looks for a merged file stored under leftHash-rightHash. Otherwise each half is
         * found locally or awaited by its own listener, and onPdfFileLoaded runs after each half
         * arrives. If the left file is cached and the right is still downloading, the first call
         * returns early and the right listener's call does the merge.
         */
        @Override
        void load() {
            LogSystem.d("Init pdf " + leftHash + " " + rightHash);
            String pairedHash = leftHash + "-" + rightHash;
            File pairedFile = NewManager.getInstance().findPdfFile(pairedHash);
            if (pairedFile != null) {
                openDocument(pairedFile);
            } else {
                leftFile = NewManager.getInstance().findPdfFile(leftHash);
                if (leftFile != null) {
                    onPdfFileLoaded();
                } else {
                    listener = new ImagesDownloader.ImageUpdateListener() {
                        @Override
                        public void onImageUpdated(File file, boolean cached) {
                            leftFile = file;
                            onPdfFileLoaded();
                        }
                    };
                    NewManager.getInstance().addImageUpdateListener(leftHash, listener);
                }
                rightFile = NewManager.getInstance().findPdfFile(rightHash);
                if (rightFile != null) {
                    onPdfFileLoaded();
                } else {
                    secondListener = new ImagesDownloader.ImageUpdateListener() {
                        @Override
                        public void onImageUpdated(File file, boolean cached) {
                            rightFile = file;
                            onPdfFileLoaded();
                        }
                    };
                    NewManager.getInstance().addImageUpdateListener(rightHash, secondListener);
                }
            }
        }

        void onPdfFileLoaded() {
            // destroyed is checked here because the two download listeners call in without
            // checking it.
            if (destroyed || leftFile == null || rightFile == null) {
                return;
            }
            // The merged file's path is the left file's path with leftHash replaced by
            // leftHash-rightHash, the same key load() looks up first.
            File pairedFile = new File(leftFile.getPath().replace(leftHash, leftHash + "-" + rightHash));
            Document pairedDocument = new Document();
            pairedDocument.Create(pairedFile.getPath());
            pairedDocument.SetCache(getContext().getFilesDir().getPath() + "/pdfCache.dat");

            // The left PDF's page 0 becomes merged page 0 and the right PDF's page 0 becomes page
            // 1; each source is closed right after its import.
            Document leftDoc = new Document();
            PDFFileStream leftStream =  new PDFFileStream();
            leftStream.open(leftFile.getPath());
            leftDoc.OpenStream(leftStream, null);
            Document.ImportContext leftContext = pairedDocument.ImportStart(leftDoc);
            pairedDocument.ImportPage(leftContext, 0, 0);
            leftContext.Destroy();
            leftStream.close();
            leftDoc.Close();

            Document rightDoc = new Document();
            PDFFileStream rightStream =  new PDFFileStream();
            rightStream.open(rightFile.getPath());
            rightDoc.OpenStream(rightStream, null);
            Document.ImportContext rightContext = pairedDocument.ImportStart(rightDoc);
            pairedDocument.ImportPage(rightContext, 0, 1);
            rightContext.Destroy();
            rightStream.close();
            rightDoc.Close();

            // The merged file is saved and closed, then reopened through openDocument like a
            // single PDF.
            pairedDocument.Save();
            pairedDocument.Close();

            openDocument(pairedFile);
        }

        /**
         * Also removes the right-hand listener, which the base destroy does not handle.
         */
        @Override
        void destroy() {
            super.destroy();
            if (secondListener != null) {
                NewManager.getInstance().removeImageUpdateListener(secondListener);
                secondListener = null;
            }
        }
    }
}
