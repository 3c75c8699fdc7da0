/*
 * Stand-in for ProgressManager's ProgressInfo (me.jessyan.progressmanager), which no registry this
 * project reaches serves: the bytes read so far of a known total, as DownloadUtil reports them.
 */
package me.jessyan.progressmanager.body;

public class ProgressInfo {

    private final long contentLength;
    private final long currentBytes;

    public ProgressInfo(long contentLength) {
        this(contentLength, 0);
    }

    private ProgressInfo(long contentLength, long currentBytes) {
        this.contentLength = contentLength;
        this.currentBytes = currentBytes;
    }

    /**
     * A new snapshot with count more bytes read.
     */
    public ProgressInfo add(long count) {
        return new ProgressInfo(contentLength, currentBytes + count);
    }

    /**
     * 0 to 100; 0 while the total is unknown.
     */
    public int getPercent() {
        if (contentLength <= 0) {
            return 0;
        }
        return (int) (currentBytes * 100 / contentLength);
    }
}
