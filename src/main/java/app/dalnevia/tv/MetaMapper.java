/*
 * Ignores its key and returns a new, empty container: a JSONArray for kind 0, or a HashSet of
 * strings for any other kind.
 */
package app.dalnevia.tv;

import java.util.HashSet;
import java.util.function.Function;

import org.json.JSONArray;

public final class MetaMapper implements Function {
	private final int kind;

	public MetaMapper(int kind) {
		this.kind = kind;
	}

	@Override
	public Object apply(Object key) {
		switch (kind) {
		case 0:
			return new JSONArray();
		default:
			return new HashSet<String>();
		}
	}
}
