/*
 * Holds the coordinates of a click and the clicked view's size. toQuery joins them for
 * EventReporter.reportClick.
 */
package d2.report;

/** Where a click went down and up, and the size of the clicked view. */
public class ClickInfo {

    public final float downX;
    public final float downRawX;
    public final float downY;
    public final float downRawY;
    public final float upX;
    public final float upRawX;
    public final float upY;
    public final float upRawY;
    public final int width;
    public final int height;

    /**
     * All ten values are zero when no touch data is known.
     */
    public ClickInfo() {
        this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public ClickInfo(float downX, float downRawX, float downY, float downRawY, float upX, float upRawX, float upY, float upRawY, int width, int height) {
        this.downX = downX;
        this.downRawX = downRawX;
        this.downY = downY;
        this.downRawY = downRawY;
        this.upX = upX;
        this.upRawX = upRawX;
        this.upY = upY;
        this.upRawY = upRawY;
        this.width = width;
        this.height = height;
    }

    /**
     * Floats print with a decimal point, so a downX of 12 becomes "downX=12.0". Width and height
     * print as whole numbers.
     */
    public String toQuery() {
        return "downX=" + downX + "&downRawX=" + downRawX + "&downY=" + downY + "&downRawY=" + downRawY
                + "&upX=" + upX + "&upRawX=" + upRawX + "&upY=" + upY + "&upRawY=" + upRawY
                + "&width=" + width + "&height=" + height;
    }
}
