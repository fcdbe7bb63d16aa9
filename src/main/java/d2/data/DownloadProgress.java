package d2.data;

public class DownloadProgress {

    public final long current;
    public final long total;

    public DownloadProgress(long current, long total) {
        this.current = current;
        this.total = total;
    }

    // the part done, 0..1 (0 while the size is unknown)
    public float getProgress() {
        return total > 0 ? (float) current / total : 0.0f;
    }
}
