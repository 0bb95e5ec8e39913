/*
 * Integer sort key chosen by kind: kind 0 reads an episode object's episode number (0 when
 * absent), and other kinds rank quiet items 0 and all others 1.
 */
package app.dalnevia.tv;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

public final class EpisodeSorter implements ToIntFunction {
	private final int kind;

	public EpisodeSorter(int kind) {
		this.kind = kind;
	}

	@Override
	public int applyAsInt(Object value) {
		switch (kind) {
		case 0:
			JSONObject episode = (JSONObject) value;
			return episode.optInt("episode");
		default:
			JSONObject item = (JSONObject) value;
			return item.optBoolean("quiet") ? 0 : 1;
		}
	}
}
