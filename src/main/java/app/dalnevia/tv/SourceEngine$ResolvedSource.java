/*
 * Pairs an item with a hash and stamps its creation time, which expiry checks compare against.
 */
package app.dalnevia.tv;

public final class SourceEngine$ResolvedSource {
    public final String hash;
    public final String item;
    public final long time = System.currentTimeMillis();

    public SourceEngine$ResolvedSource(String item, String hash) {
        this.item = item;
        this.hash = hash;
    }
}
