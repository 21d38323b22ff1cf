package app.conversation;

/**
 * State of one attachment download (or upload): 0 idle, 1 started, 3 done, 4 failed, with its
 * progress in percent, the stored file and the error code of a failure.
 */
public class DownloadTask {
    public static final int STATE_IDLE = 0;

    private volatile int state = STATE_IDLE;
    private volatile int progress;
    private volatile int error;
    private volatile String filePath;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
