package app.dalnevia.tv;

/** Launch-scene job that sets the area the effects keep clear (Effects.avoid). */
public final class AvoidJob implements LaunchScene.Job {
    public final float[] rect;

    public AvoidJob(float[] rect) {
        this.rect = rect;
    }

    @Override
    public void run(Effects effects) {
        effects.avoid = rect;
    }
}
