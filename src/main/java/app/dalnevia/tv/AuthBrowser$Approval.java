package app.dalnevia.tv;

/**
 * id, browser and task id are fixed at creation; visible starts true.
 */
public final class AuthBrowser$Approval {
    public final String id;
    public final String browser;
    public final int task;
    public boolean visible;

    public AuthBrowser$Approval(
            final int task, final String id, final String browser) {
        super();
        this.visible = true;
        this.id = id;
        this.browser = browser;
        this.task = task;
    }
}
