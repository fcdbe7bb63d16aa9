/*
 * Makes a blurred, quarter-size ARGB_8888 copy of a bitmap. blur scales the source down, then runs
 * blurLines twice: along rows into a scratch array, then along columns back into the pixel array.
 */
package d2.util;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapUtils {

    private static final int SCALE = 4;
    private static final int RADIUS = 6;

    // a box blur of a quarter size copy, one pass across and one down
    public static Bitmap blur(Context context, Bitmap source) {
        // Integer division by 4 turns an 8-pixel side into 2 and a 3-pixel side into 0; Math.max
        // lifts that 0 to 1, so the arrays are never empty.
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        // setPixels needs a mutable bitmap, which copy with true always returns.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        int[] across = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // For rows there are h lines starting w apart, with neighbours 1 apart. The column pass
        // swaps these, so lines start 1 apart and neighbours are w apart.
        blurLines(pixels, across, h, w, w, 1);
        blurLines(across, pixels, w, h, 1, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // averages each pixel with its RADIUS neighbours on each side along lines of length pixels
    private static void blurLines(int[] in, int[] out, int lines, int length, int lineStep, int step) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                int from = Math.max(0, i - RADIUS);
                int to = Math.min(length - 1, i + RADIUS);
                for (int k = from; k <= to; k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                // Near an edge the window is cut short. At i = 0 with RADIUS 6 it covers 7 pixels,
                // not 13, so edge pixels average fewer neighbours instead of reading outside the
                // line.
                int n = to - from + 1;
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
