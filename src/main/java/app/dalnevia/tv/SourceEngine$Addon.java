/*
 * Holds one addon's name, label, base and always flag, plus an AtomicLong that starts at -1 and
 * can be updated from several threads without locking.
 */
package app.dalnevia.tv;

import java.util.concurrent.atomic.AtomicLong;

public final class SourceEngine$Addon {
    public final String base;
    public final String label;
    public final boolean always;
    public final String name;
    public final AtomicLong ms = new AtomicLong(-1);

    public SourceEngine$Addon(String name, String label, String base, boolean always) {
        this.name = name;
        this.label = label;
        this.base = base;
        this.always = always;
    }
}
