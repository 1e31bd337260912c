/*
 * Measures how much of a square area an icon drawable fills and returns a factor to shrink it
 * toward a target fill. One shared instance owns an alpha-only bitmap, its canvas and scratch
 * arrays, so computeCoverageScale is synchronized. It draws the drawable, copies the alpha bytes
 * back and records each row's leftmost and rightmost filled column. interpolateEdges then turns
 * those edges into a convex outline, and the enclosed area sets the scale.
 */
package dralalio.launcher.icon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IconScaler {
    private static final Object LOCK = new Object();

    private static IconScaler instance;

    private final int size;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final byte[] pixels;
    private final float[] xMin;
    private final float[] xMax;

    private IconScaler(int halfSize) {
        // The bitmap is size by size with one byte per pixel, so halfSize 48 gives 96x96 and a
        // 9216-byte pixel array.
        size = halfSize * 2;
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);
        pixels = new byte[size * size];
        xMin = new float[size];
        xMax = new float[size];
    }

    /**
     * Only the first call's halfSize takes effect; later calls return that same instance.
     */
    public static IconScaler getInstance(int halfSize) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new IconScaler(halfSize);
            }
        }
        return instance;
    }

    // Replaces the row edges between minY and maxY by a convex outline, interpolating linearly
    // over empty rows; dir is 1 for the left edges and -1 for the right edges.
    private static void interpolateEdges(float[] edges, int dir, int minY, int maxY) {
        float[] dx = new float[edges.length - 1];
        int k = -1;
        float dx1 = Float.MAX_VALUE;
        for (int y = minY + 1; y <= maxY; y++) {
            // Rows holding -1 have no filled pixel and are skipped here, but the segment loop
            // below overwrites them.
            if (edges[y] <= -1f) continue;

            if (dx1 == Float.MAX_VALUE) {
                k = minY;
            } else if (dir * ((edges[y] - edges[k]) / (y - k) - dx1) < 0f) {
                do {
                    if (k <= minY) break;
                    k--;
                } while (dir * ((edges[y] - edges[k]) / (y - k) - dx[k]) < 0f);
            }

            dx1 = (edges[y] - edges[k]) / (y - k);
            // Rows k to y-1 move onto the straight segment: edges[2]=10 and edges[4]=14 give dx1=2
            // and edges[3]=12.
            for (int yi = k; yi < y; yi++) {
                dx[yi] = dx1;
                edges[yi] = edges[k] + dx1 * (yi - k);
            }
            k = y;
        }
    }

    public synchronized float computeCoverageScale(Drawable drawable) {
        float scale = 1f;
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // An unknown intrinsic size falls back to the whole area for that side; a known side
        // larger than size is clamped to size.
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            if (drawableWidth <= 0 || drawableWidth > size) drawableWidth = size;
            if (drawableHeight <= 0 || drawableHeight > size) drawableHeight = size;
        } else if (drawableWidth > size || drawableHeight > size) {
            int maxDrawableSize = Math.max(drawableWidth, drawableHeight);
            // Shrinks to fit while keeping the aspect ratio: with size 96, 192x96 becomes 96x48.
            drawableWidth = size * drawableWidth / maxDrawableSize;
            drawableHeight = size * drawableHeight / maxDrawableSize;
        }
        // Clears the previous icon's pixels before drawing.
        bitmap.eraseColor(Color.TRANSPARENT);
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        drawable.draw(canvas);
        ByteBuffer pixelBuffer = ByteBuffer.wrap(pixels);
        ((Buffer) pixelBuffer).rewind();
        bitmap.copyPixelsToBuffer(pixelBuffer);
        int minX = size + 1;
        int k = 0;
        // Each copied row is size bytes long, so kx skips the columns right of the drawn width.
        int kx = size - drawableWidth;
        int minY = -1;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < drawableHeight; y++) {
            int minY1 = -1;
            int maxY1 = -1;
            for (int x = 0; x < drawableWidth; x++) {
                // Only alpha above 40 counts as filled; minY1 and maxY1 hold column indices.
                if ((pixels[k++] & 0xff) > 40) {
                    if (minY1 == -1) minY1 = x;
                    maxY1 = x;
                }
            }
            k += kx;
            xMin[y] = minY1;
            xMax[y] = maxY1;
            if (minY1 != -1) {
                if (minY == -1) minY = y;
                minX = Math.min(minX, minY1);
                maxX = Math.max(maxX, maxY1);
                maxY = y;
            }
        }
        // A fully transparent drawable keeps scale 1.
        if (minY == -1 || maxX == -1) return scale;

        interpolateEdges(xMin, 1, minY, maxY);
        interpolateEdges(xMax, -1, minY, maxY);
        float area = 0f;
        for (int y = 0; y < drawableHeight; y++) {
            if (xMin[y] <= -1f) continue;
            area += (xMax[y] - xMin[y] + 1);  // both edge pixels count
        }
        float absCoverage = area / ((maxX + 1 - minX) * (maxY + 1 - minY));
        float wantedCoverage;
        if (absCoverage < 0.7853982f) {  // fills less of its bounds than a circle would
            wantedCoverage = 0.6597222f;
        } else {
            // This meets the circle branch at its boundary: absCoverage 1 gives 0.6232639.
            wantedCoverage = 0.6232639f + 0.16988818f * (1f - absCoverage);
        }
        float currentCoverage = area / (drawableWidth  * drawableHeight);
        if (currentCoverage > wantedCoverage) {
            // Area grows with the square of the scale, hence the root: currentCoverage 0.9 against
            // wanted 0.6232639 gives about 0.832.
            scale = (float) Math.sqrt(wantedCoverage / currentCoverage);
        }
        return scale;
    }
}
