package app.dalnevia.tv;

/** The account sign-in page opened in a Custom Tab on phones and tablets (KeptFile.open opens it). */
public abstract class AuthBrowser {

    /** Told once when the Custom Tab opened by KeptFile.open comes back (request 7422). */
    public static volatile BrowserCallback closed;

    /** Runs on the UI thread: drops the pending approval for this session and closes the tab. */
    public static void close(MainActivity activity, String session) {
        new AuthBrowserTask(activity, session, 0).run();
        activity.finishActivity(7422);
    }

    /** MainActivity.onActivityResult calls this for request 7422. */
    public static void returned() {
        BrowserCallback told = closed;
        closed = null;
        if (told != null) told.closed();
    }

    /**
     * id, browser and task id are fixed at creation; visible starts true.
     */
    public static final class Approval {
        public final String id;
        public final String browser;
        public final int task;
        public boolean visible;

        public Approval(
                final int task, final String id, final String browser) {
            super();
            this.visible = true;
            this.id = id;
            this.browser = browser;
            this.task = task;
        }
    }
}
