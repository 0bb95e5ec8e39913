/*
 * Drives the source list and the episode picker on the main thread. Case 0 takes a finished source
 * lookup: if its generation is current, it stores an unmodifiable copy of the sources, records
 * hidden counts, and fills the loader and the sources panel. Case 1 hands two follow-up tasks to
 * sub: case 2 builds a season picker whose rows post case 4, and case 3 opens episodes directly.
 * Case 4 clears the panel stack before opening a season's episodes.
 */
package app.dalnevia.tv;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* Posted callbacks for the source list and the season picker; classId picks which one runs. */
public final class PlaybackTask implements Runnable {
    public final int classId;
    public final NativePlaybackActivity activity;
    public final Object first;
    public final Object second;
    public final int number;

    /**
     * This lookup-result constructor always uses classId 0 and keeps the generation in number.
     */
    public PlaybackTask(NativePlaybackActivity activity, int generation, List<SourceEngine.Source> sources, StreamResolver resolver) {
        this.classId = 0;
        this.activity = activity;
        this.number = generation;
        this.first = sources;
        this.second = resolver;
    }

    /**
     * In this picker constructor, first holds the show, number holds a season number, and second
     * holds the episode value, which is passed through unchanged.
     */
    public PlaybackTask(NativePlaybackActivity activity, JSONObject item, int number, JSONObject episodeValue, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.first = item;
        this.number = number;
        this.second = episodeValue;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0: {
                if (number != activity.generation || !activity.active) {
                    return;
                }
                activity.resolver = null;
                activity.task = null;
                List<SourceEngine.Source> chosen = (List<SourceEngine.Source>) first;
                // The copy detaches the stored list from the caller's list.
                activity.session.sources = Collections.unmodifiableList(new ArrayList<>(chosen));
                StreamResolver current = (StreamResolver) second;
                // Without an engine both hidden counts are zero; otherwise they are the number of
                // low quality sources seen and the number of blocked sources hidden.
                activity.hiddenCounts = current.engine == null
                        ? new int[] { 0, 0 }
                        : new int[] { current.engine.lowQualitySeen.size(), current.engine.blockedHidden };
                // The loader widgets are updated only while on loading stage 1, but the sources
                // panel is refreshed at any stage and is told whether loading is still showing.
                if (activity.stage == 1) {
                    activity.loaderStatus.setText(chosen.isEmpty() ? "No sources found" : "Choose a source to play");
                    activity.loaderSources.setText(NativePlaybackActivity.versionsLine(chosen));
                    activity.loaderPick.setVisibility(View.VISIBLE);
                    activity.shimmerAnim.cancel();
                }
                activity.sourcesPanel(chosen, activity.stage == 1);
                break;
            }
            case 1:
                activity.sub(new PlaybackTask(activity, (JSONObject) first, number, (JSONObject) second, 2),
                        new PlaybackTask(activity, (JSONObject) first, number, (JSONObject) second, 3));
                break;
            case 2:
                JSONObject show = (JSONObject) first;
                JSONArray seasons = show.optJSONArray("seasons");
                activity.panel.begin("Episodes", show.optString("title"), "Choose a season");
                for (int i = 0; i < seasons.length(); i++) {
                    JSONObject season = seasons.optJSONObject(i);
                    JSONArray episodes = season == null ? null : season.optJSONArray("episodes");
                    int aired = 0;
                    // Episodes without an aired key count as aired, so a season of 10 episodes
                    // with 2 marked false shows "8 episodes".
                    for (int e = 0; episodes != null && e < episodes.length(); e++) if (episodes.optJSONObject(e) != null && episodes.optJSONObject(e).optBoolean("aired", true)) aired++;
                    // Seasons without aired episodes are left out of the picker.
                    if (aired == 0) continue;
                    int seasonNumber = season.optInt("number");
                    // The row whose season equals number is marked selected, and picking any row
                    // posts case 4 for that row's season.
                    activity.panel.option(NativePlaybackActivity.seasonName(seasonNumber),
                            aired + (aired == 1 ? " episode" : " episodes"), seasonNumber == number,
                            new PlaybackTask(activity, show, seasonNumber, (JSONObject) second, 4));
                }
                activity.openPanel();
                break;
            case 3:
                activity.episodes((JSONObject) first, number, (JSONObject) second);
                break;
            default:
                activity.panelStack.clear();
                activity.episodes((JSONObject) first, number, (JSONObject) second);
                break;
        }
    }
}
