/*
 * Imports gallery images into an app-private backgrounds folder as JPEGs, and draws stored images
 * scaled to cover a target area. importUri works through decodeUri, which decodes in two passes
 * and applies EXIF orientation on API 24 and up. decodeUri then shrinks the long side to the limit
 * before the image is written. load lists the stored paths so callers can pass one to decode and
 * hand the bitmap to coverShader or drawCenterCrop; delete removes a file by path. The class keeps
 * no state of its own, and the folder on disk is the only shared data.
 */
package com.lorvino.jumpjump;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Local photo backgrounds: import from gallery, center-crop at draw time.
 * Files live in app-private storage.
 */
final class PhotoBackgrounds {

    static final int MAX = 12;
    static final int ID_BASE = 100;

    private PhotoBackgrounds() { }

    /**
     * Every method that touches the folder goes through here, so it is created on first use and
     * callers never create it themselves.
     */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "backgrounds");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Absolute paths of the stored .jpg files, sorted by name. */
    static ArrayList<String> load(Context c) {
        ArrayList<String> out = new ArrayList<>();
        // listFiles returns null when the folder can't be listed, which yields an empty list
        // instead of an exception.
        File[] fs = dir(c).listFiles();
        if (fs == null) return out;
        for (File f : fs) {
            // Only regular files ending in .jpg are listed, so anything else in the folder is
            // ignored.
            if (f.isFile() && f.getName().endsWith(".jpg")) {
                out.add(f.getAbsolutePath());
            }
        }
        Collections.sort(out);
        return out;
    }

    /** Decode a gallery Uri downscaled to fit 1600px, write JPEG named with {@code index}. */
    static String importUri(Context c, Uri uri, int index) throws Exception {
        // decodeUri signals an unreadable stream or image with null, which becomes an exception
        // here so callers handle a single failure path.
        Bitmap bmp = decodeUri(c, uri, 1600);
        if (bmp == null) throw new Exception("decode failed");
        // The millisecond time plus index keeps names distinct for images imported in the same
        // millisecond with different indexes.
        File out = new File(dir(c), "bg_" + System.currentTimeMillis()
                + "_" + index + ".jpg");
        // A failed write leaves no file behind. The bitmap is recycled in finally, whether
        // compression succeeds or throws.
        try (OutputStream os = new FileOutputStream(out)) {
            // A false return from compress is turned into an exception so that the catch below
            // removes the partial file.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 88, os)) {
                throw new Exception("compress failed");
            }
        } catch (Exception e) {
            out.delete();
            throw e;
        } finally {
            bmp.recycle();
        }
        return out.getAbsolutePath();
    }

    private static Bitmap decodeUri(Context c, Uri uri, int maxDim) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = c.getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            BitmapFactory.decodeStream(is, null, bounds);
        }
        // Non-positive bounds mean the stream held no decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        // The sample size doubles while the sampled long side exceeds twice maxDim, so the coarse
        // decode lands between maxDim and 2×maxDim before the exact rescale; e.g. 6000px with
        // maxDim 1600: 6000 > 3200 gives 2, 3000 ≤ 3200 stops.
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / sample > maxDim * 2) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bmp;
        // The stream is opened again because the bounds pass consumed the first one.
        try (InputStream is2 = c.getContentResolver().openInputStream(uri)) {
            if (is2 == null) return null;
            bmp = BitmapFactory.decodeStream(is2, null, o);
        }
        if (bmp == null) return null;
        // Honor EXIF rotation, then precise downscale.
        int rot = 0;
        // ExifInterface(InputStream) needs API 24; below that, or if reading EXIF throws, rot
        // stays 0 and the image is used unrotated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream is3 = c.getContentResolver().openInputStream(uri)) {
                if (is3 != null) {
                    ExifInterface ex = new ExifInterface(is3);
                    rot = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                }
            } catch (Exception ignored) { }
        }
        // Only the five listed orientations change the matrix; any other value is redrawn through
        // an identity matrix.
        if (rot != 0 && rot != ExifInterface.ORIENTATION_NORMAL) {
            Matrix mx = new Matrix();
            switch (rot) {
                case ExifInterface.ORIENTATION_ROTATE_90:  mx.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: mx.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: mx.postRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: mx.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:   mx.postScale(1, -1); break;
                default: break;
            }
            // createBitmap can return the same instance, so only a distinct source is recycled and
            // the kept bitmap stays valid.
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mx, true);
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        int side = Math.max(w, h);
        // Scales the long side exactly to maxDim and keeps the aspect; e.g. 3000x2000 with 1600
        // gives s ≈ 0.533 and 1600x1067, and Math.max(1, …) keeps very thin images at least one
        // pixel.
        if (side > maxDim) {
            float s = maxDim / (float) side;
            Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, Math.round(w * s)),
                    Math.max(1, Math.round(h * s)), true);
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }
        return bmp;
    }

    /** Decode a stored file, downscaled to a width of maxDim for memory safety. */
    static Bitmap decode(Context c, String path, int maxDim) {
        // Unlike decodeUri, both sampling and the final scale look only at width, and no EXIF
        // rotation is applied here; a null path or unreadable file gives null.
        if (path == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0) return null;
        // E.g. width 4000 with maxDim 1080: 4000 > 2160 gives 2, and 2000 ≤ 2160 stops before the
        // exact resize to 1080 wide.
        int sample = 1;
        while (bounds.outWidth / sample > maxDim * 2) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        // The new height uses integer math, height × maxDim / width truncated, with a floor of one
        // pixel.
        if (b != null && b.getWidth() > maxDim) {
            Bitmap scaled = Bitmap.createScaledBitmap(b, maxDim,
                    Math.max(1, b.getHeight() * maxDim / b.getWidth()), true);
            if (scaled != b) b.recycle();
            b = scaled;
        }
        return b;
    }

    static void delete(Context c, String path) {
        if (path != null) new File(path).delete();
    }

    /** Paint matrix fill = scale-to-cover + center. */
    static Shader coverShader(Bitmap bmp, float tw, float th) {
        // A missing or recycled bitmap yields null, so callers must cope with having no shader.
        if (bmp == null || bmp.isRecycled()) return null;
        BitmapShader shader = new BitmapShader(bmp,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger ratio makes the image cover both sides, and the translate splits the overflow
        // evenly; e.g. 1000x500 into 400x400: s = 0.8, image 800x400, x shifted by -200.
        float s = Math.max(tw / bmp.getWidth(), th / bmp.getHeight());
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate((tw - bmp.getWidth() * s) * 0.5f,
                (th - bmp.getHeight() * s) * 0.5f);
        shader.setLocalMatrix(m);
        return shader;
    }

    /** Center-crop draw into {@code r} via {@code p}. */
    static void drawCenterCrop(Canvas canvas, Bitmap bmp, RectF r, Paint p) {
        if (bmp == null || bmp.isRecycled()) return;
        // Math.max(1f, …) avoids dividing by zero when the target height is below one.
        float dstAspect = r.width() / Math.max(1f, r.height());
        int sw, sh, sx, sy;
        float bAspect = bmp.getWidth() / (float) Math.max(1, bmp.getHeight());
        // A wider source keeps its full height and crops width around the center, otherwise it
        // keeps full width and crops height; e.g. 1200x800 into 300x300 gives sw = 800, sx = 200.
        if (bAspect > dstAspect) {
            sh = bmp.getHeight();
            sw = Math.round(sh * dstAspect);
            sx = (bmp.getWidth() - sw) / 2;
            sy = 0;
        } else {
            sw = bmp.getWidth();
            sh = Math.round(sw / dstAspect);
            sx = 0;
            sy = (bmp.getHeight() - sh) / 2;
        }
        float s = Math.max(r.width() / sw, r.height() / sh);
        float w = sw * s, h = sh * s;
        RectF dst = new RectF(r.centerX() - w / 2f, r.centerY() - h / 2f,
                r.centerX() + w / 2f, r.centerY() + h / 2f);
        // save and restoreToCount keep the clip limited to this one draw.
        int cm = canvas.save();
        canvas.clipRect(r);
        canvas.drawBitmap(bmp, new Rect(sx, sy, sx + sw, sy + sh), dst, p);
        canvas.restoreToCount(cm);
    }
}
