/*
 * One Predicate serves two tests chosen by kind. Kind 0 takes a Source and is true when its
 * description counts as a recording or a blocked name. Every other kind takes a URL string and
 * asks the engine whether it is allowed. The object passed must match the kind or the cast fails.
 */
package app.dalnevia.tv;

import java.util.function.Predicate;

public final class SourceEngineFilter implements Predicate {
    public final int kind;
    public final SourceEngine engine;

    public SourceEngineFilter(SourceEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                SourceEngine.Source source = (SourceEngine.Source) obj;
                SourceEngine engine = this.engine;
                // Throws NullPointerException when no engine was supplied.
                engine.getClass();
                return engine.recording(source.description) || SourceEngine.blockedName(source.description);
            default:
                String url = (String) obj;
                return this.engine.allowed(url);
        }
    }
}
