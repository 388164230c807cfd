/*
 * Replacement for the PDF viewer library's PDFView (not served; the original needs a native
 * decoder). fromFile(File) or fromAsset(String) gives a Configurator: defaultPage(page) the
 * 1-based first page, onPageChange(listener) the page-change listener, enableSwipe(boolean) swipe
 * between pages, showMinimap(boolean) the minimap (a small copy of the page, with the visible part
 * framed, shown while zoomed in), load() loads. Pages are rendered with PDFBox to fit the view's
 * width; drag, pinch and double tap come from the library's own util.DragPinchListener, assets
 * are copied out with util.FileUtils, positions are clamped with util.NumberUtils.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.joanzapata.pdfview.util.DragPinchListener;
import com.joanzapata.pdfview.util.FileUtils;
import com.joanzapata.pdfview.util.NumberUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class PDFView extends View implements DragPinchListener.OnDragListener,
        DragPinchListener.OnPinchListener, DragPinchListener.OnDoubleTapListener {

    private static final float MAX_ZOOM = 4f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PDDocument document;
    private PDFRenderer renderer;
    private OnPageChangeListener listener;
    private boolean swipe = true;
    private boolean minimap = true;
    private int page;
    private Bitmap bitmap;
    private float zoom = 1f;
    private int offsetX, offsetY;
    private float swipeX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DragPinchListener touch = new DragPinchListener();
        touch.setOnDragListener(this);
        touch.setOnPinchListener(this);
        touch.setOnDoubleTapListener(this);
        setOnTouchListener(touch);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    public class Configurator {

        private final File file;
        private final String asset;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChange;
        private boolean enableSwipe = true;
        private boolean showMinimap = true;

        private Configurator(File file, String asset) {
            this.file = file;
            this.asset = asset;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            this.showMinimap = showMinimap;
            return this;
        }

        /**
         * load() opens and parses the PDF on the calling thread, and a file that cannot be read
         * throws IllegalStateException here; the library instead decodes the document in a
         * background task and reports the result later.
         */
        public void load() {
            try {
                File pdf = file != null ? file : FileUtils.fileFromAsset(getContext(), asset);
                open(Loader.loadPDF(pdf), defaultPage - 1, onPageChange, enableSwipe, showMinimap);
            } catch (IOException ex) {
                throw new IllegalStateException("cannot open the PDF", ex);
            }
        }
    }

    private void open(PDDocument doc, int firstPage, OnPageChangeListener onPageChange,
                      boolean enableSwipe, boolean showMinimap) throws IOException {
        if (document != null) document.close();
        document = doc;
        renderer = new PDFRenderer(doc);
        listener = onPageChange;
        swipe = enableSwipe;
        minimap = showMinimap;
        showPage(firstPage);
    }

    private void showPage(int index) {
        page = NumberUtils.limit(index, 0, document.getNumberOfPages() - 1);
        zoom = 1f;
        bitmap = null;
        render();
        if (listener != null) listener.onPageChanged(page + 1, document.getNumberOfPages());
    }

    /** Renders the current page at the view's width into bitmap; waits for a laid-out view. */
    private void render() {
        // Each page is rendered whole, once, at the view's width and on the calling thread, unlike
        // the library, which renders the page in parts in a background task and caches them.
        if (renderer == null || getWidth() == 0) return;
        PDPage pdPage = document.getPage(page);
        float pageWidth = pdPage.getRotation() % 180 == 0
                ? pdPage.getCropBox().getWidth() : pdPage.getCropBox().getHeight();
        try {
            BufferedImage image = renderer.renderImage(page, getWidth() / pageWidth);
            int w = image.getWidth(), h = image.getHeight();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot render page " + (page + 1), ex);
        }
        moveTo(0, 0);
        invalidate();
    }

    /** Moves the zoomed page to the offset, kept inside the view (centred when smaller). */
    private void moveTo(float x, float y) {
        int w = (int) (bitmap.getWidth() * zoom), h = (int) (bitmap.getHeight() * zoom);
        offsetX = NumberUtils.limit((int) x, getWidth() - w, 0);
        offsetY = h < getHeight() ? (getHeight() - h) / 2 : NumberUtils.limit((int) y, getHeight() - h, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (document != null) document.close();
        } catch (IOException ignored) {
            // Nothing more to release.
        }
        document = null;
        renderer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        // Zooming only scales this one bitmap, so detail does not sharpen as the zoom grows,
        // whereas the library renders the zoomed parts afresh at the higher scale.
        canvas.scale(zoom, zoom);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
        if (minimap && zoom > 1f) {
            float s = getWidth() / 5f / bitmap.getWidth();
            float left = getWidth() - bitmap.getWidth() * s;
            canvas.save();
            canvas.translate(left, 0);
            canvas.scale(s, s);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 / s);
            paint.setColor(Color.RED);
            canvas.drawRect(-offsetX / zoom, -offsetY / zoom, (getWidth() - offsetX) / zoom,
                    (getHeight() - offsetY) / zoom, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }
    }

    @Override
    public void startDrag(float x, float y) {
        swipeX = 0;
    }

    @Override
    public void drag(float dx, float dy) {
        if (bitmap == null) return;
        if (zoom > 1f) {
            moveTo(offsetX + dx, offsetY + dy);
            invalidate();
        } else {
            swipeX += dx;
        }
    }

    @Override
    public void endDrag(float x, float y) {
        // A swipe over a quarter of the width turns the page: leftwards to the next one.
        if (swipe && bitmap != null && zoom == 1f && Math.abs(swipeX) > getWidth() / 4f) {
            showPage(swipeX < 0 ? page + 1 : page - 1);
        }
    }

    @Override
    public void onPinch(float factor, PointF pivot) {
        if (bitmap == null) return;
        zoomTo(zoom * factor, pivot.x, pivot.y);
    }

    @Override
    public void onDoubleTap(float x, float y) {
        if (bitmap != null) zoomTo(zoom > 1f ? 1f : 2f, x, y);
    }

    /** Zooms keeping the page point under (x, y) in place. */
    private void zoomTo(float newZoom, float x, float y) {
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        float ratio = newZoom / zoom;
        zoom = newZoom;
        moveTo(x - (x - offsetX) * ratio, y - (y - offsetY) * ratio);
        invalidate();
    }
}
