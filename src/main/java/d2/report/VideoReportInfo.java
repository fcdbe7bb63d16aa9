/*
 * Holds the nine play values of one video event as final fields and renders them through toQuery
 * as one query string, in a fixed field order.
 */
package d2.report;

/** The play values of a video event: times in seconds, 1/0 flags for the first and last frame. */
public class VideoReportInfo {

    public final long videoTime;
    public final long beginTime;
    public final long endTime;
    public final long firstFrame;
    public final long lastFrame;
    public final int scene;
    public final int playType;
    public final int behavior;
    public final int status;

    public VideoReportInfo(long videoTime, long beginTime, long endTime, long firstFrame, long lastFrame, int scene, int playType, int behavior, int status) {
        this.videoTime = videoTime;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.scene = scene;
        this.playType = playType;
        this.behavior = behavior;
        this.status = status;
    }

    /**
     * Values are joined without escaping, which numbers never need. The result has no leading '?'
     * or '&', so a caller appending it to an address that already has parameters must add the
     * separator itself.
     */
    public String toQuery() {
        return "videoTime=" + videoTime + "&beginTime=" + beginTime + "&endTime=" + endTime
                + "&firstFrame=" + firstFrame + "&lastFrame=" + lastFrame + "&scene=" + scene
                + "&playType=" + playType + "&behavior=" + behavior + "&status=" + status;
    }
}
