package app.dalnevia.tv;

/**
 * A callback run once the scene's textures are uploaded.
 */
public interface LaunchScene$Job {

    /**
     * Runs only once attach has finished.
     */
    void run(Effects effects);
}
