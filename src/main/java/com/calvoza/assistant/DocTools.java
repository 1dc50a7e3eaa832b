/*
 * Turns images or existing PDF pages into a new A4-width PDF held in memory, using Android's
 * built-in PdfDocument writer and PdfRenderer. Image input first has its rotation corrected from
 * EXIF, then gets an optional black-and-white scan filter, and is then scaled and centred on a
 * white A4 page. PDF input is rasterised page by page and redrawn full-width. Both builders number
 * pages from 1, recycle each bitmap once its page is finished, and throw if no page was produced.
 * uris collects the input list from a share or pick intent.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** On-device PDF building/merging (Android's built-in renderer/writer — no libraries). */
final class DocTools {
    private static final int PW = 595, PH = 842; // A4 @ 72dpi

    private DocTools() {}

    private static Paint scanPaint(boolean bw) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (bw) {
            // Document scan look: desaturate, then boost contrast to make paper whiter.
            android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
            m.setSaturation(0f);
            // Each channel becomes c*v + t after desaturation. For example, grey 200 maps to about
            // 214.6, and anything from roughly 228 upward clamps to 255, which turns light paper
            // white.
            float c = 1.45f, t = -75.37501f;
            m.postConcat(new android.graphics.ColorMatrix(new float[]{
                    c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
            p.setColorFilter(new android.graphics.ColorMatrixColorFilter(m));
        }
        return p;
    }

    private static void drawFit(Canvas cv, Bitmap bmp, Paint p) {
        cv.drawColor(Color.WHITE);
        float m = 12f;
        // Uses the smaller of the two axis scales so the whole image fits inside a 12-point
        // margin. For example, a 1700×1275 bitmap gets sc ≈ 0.336, is drawn about 571×428, and
        // lands at x=12, y≈207.
        float sc = Math.min((PW - 2 * m) / bmp.getWidth(), (PH - 2 * m) / bmp.getHeight());
        float dw = bmp.getWidth() * sc, dh = bmp.getHeight() * sc;
        float x = (PW - dw) / 2, y = (PH - dh) / 2;
        cv.drawBitmap(bmp, null, new RectF(x, y, x + dw, y + dh), p);
    }

    static byte[] imagesToPdf(Context ctx, List<Uri> uris, boolean bw) throws Exception {
        PdfDocument doc = new PdfDocument();
        Paint p = scanPaint(bw);
        int n = 0;
        for (Uri u : uris) {
            Bitmap bmp = Attach.thumb(ctx, u, 1700);
            // Images that cannot be decoded are skipped without using up a page number.
            if (bmp == null) continue;
            bmp = fixRotation(ctx, u, bmp);
            PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(PW, PH, ++n).create());
            drawFit(pg.getCanvas(), bmp, p);
            doc.finishPage(pg);
            bmp.recycle();
        }
        // If every image was skipped, the document is closed before throwing.
        if (n == 0) { doc.close(); throw new Exception("koi tasveer nahi padhi ja saki"); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeTo(out);
        doc.close();
        return out.toByteArray();
    }

    /** Camera photos are often stored rotated with an EXIF orientation tag; make pixels match. */
    private static Bitmap fixRotation(Context ctx, Uri u, Bitmap bmp) {
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(u)) {
            int o = new android.media.ExifInterface(in).getAttributeInt(
                    android.media.ExifInterface.TAG_ORIENTATION, 1);
            // Only the plain rotation orientations 6, 3 and 8 are handled. Mirrored values, and
            // the default of 1, leave the pixels unchanged.
            int deg = o == 6 ? 90 : o == 3 ? 180 : o == 8 ? 270 : 0;
            if (deg == 0) return bmp;
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.postRotate(deg);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the same instance, and recycling it then would destroy the
            // result, so the source is recycled only when a new bitmap came back.
            if (r != bmp) bmp.recycle();
            return r;
        } catch (Throwable t) { return bmp; }
    }

    /** Render selected PDF pages and append them as a new PDF. Range only applies to a single file. */
    static byte[] mergePdfs(Context ctx, List<Uri> uris, int from, int to) throws Exception {
        PdfDocument out = new PdfDocument();
        int n = 0;
        // A running 1-based page counter across all input files, advanced before the range test so
        // that skipped pages still count.
        int src = 0;
        for (Uri u : uris) {
            android.os.ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(u, "r");
            if (pfd == null) continue;
            PdfRenderer r;
            // A file that is not a readable PDF closes its descriptor and the output document.
            try { r = new PdfRenderer(pfd); } catch (Exception e) { pfd.close(); out.close(); throw e; }
            try {
                for (int i = 0; i < r.getPageCount(); i++) {
                    src++;
                    // The range applies only to a single input file. A from of 1 or less starts at
                    // the first page, and a to of 0 or less means no upper limit. For example,
                    // from=3 and to=5 keeps pages 3 to 5.
                    if (uris.size() == 1 && (src < from || (to > 0 && src > to))) continue;
                    // The 120-page cap counts output pages, not source pages. The finally block
                    // still closes the renderer and descriptor when this throws.
                    if (n >= 120) throw new Exception("120 se zyada safhe nahi");
                    PdfRenderer.Page pg = r.openPage(i);
                    if (pg.getWidth() <= 0 || pg.getHeight() <= 0) { pg.close(); continue; }
                    // render at ~1240px wide, place into an A4-width page
                    int rw = 1240;
                    // A 612×792 page renders at 1240×1605. The line below then gives an output
                    // page 595×770, keeping the aspect ratio at A4 width.
                    int rh = Math.max(1, Math.round(pg.getHeight() * (float) rw / pg.getWidth()));
                    Bitmap bmp = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
                    // Pre-filling with white makes transparent page areas come out white in the
                    // raster.
                    bmp.eraseColor(Color.WHITE);
                    pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    pg.close();
                    int pageH = Math.round(rh * (float) PW / rw);
                    PdfDocument.Page op = out.startPage(
                            new PdfDocument.PageInfo.Builder(PW, pageH, ++n).create());
                    op.getCanvas().drawBitmap(bmp, null,
                            new RectF(0, 0, PW, pageH), new Paint(Paint.FILTER_BITMAP_FLAG));
                    out.finishPage(op);
                    bmp.recycle();
                }
            } catch (Exception e) {
                // The 120-page cap or a render failure closes the output document as well.
                out.close(); throw e;
            } finally {
                r.close();
                pfd.close();
            }
        }
        if (n == 0) { out.close(); throw new Exception("koi safha nahi bana"); }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        out.writeTo(bo);
        out.close();
        return bo.toByteArray();
    }

    /** Collect up to max URIs from an intent's clip data, or else its data URI. */
    static List<Uri> uris(Intent it, int max) {
        java.util.ArrayList<Uri> r = new java.util.ArrayList<>();
        if (it == null) return r;
        android.content.ClipData cd = it.getClipData();
        if (cd != null) {
            for (int i = 0; i < cd.getItemCount() && r.size() < max; i++)
                r.add(cd.getItemAt(i).getUri());
        } else if (it.getData() != null) {
            r.add(it.getData());
        }
        return r;
    }
}
