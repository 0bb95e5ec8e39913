package app.dalnevia.tv;

/** Text for pattern matching that gives up once its run has stopped. */
public final class Scrapers$Timed implements CharSequence {

    public final String s;
    public final Scrapers$Run run;
    public int reads;

    public Scrapers$Timed(String s, Scrapers$Run run) {
        this.s = s;
        this.run = run;
    }

    @Override
    public final int length() {
        return s.length();
    }

    @Override
    public final char charAt(int i) {
        // The clock is checked once every 4096 reads.
        if ((++reads & 4095) == 0 && run.stopped()) {
            throw new IllegalStateException("recipe pattern out of time");
        }
        return s.charAt(i);
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        // Returns a plain String, so matching on it is no longer time-checked.
        return s.substring(start, end);
    }

    @Override
    public final String toString() {
        return s;
    }
}
