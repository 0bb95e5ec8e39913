/*
 * Builds personalized recommendation rows for the home, movie and series screens and saves them
 * per profile as a JSON file. A background pass run by RecRowsTask takes a snapshot of the
 * library's likes and progress. It reuses the saved rows while their signature is fresh. Otherwise
 * it fetches similar-title lists from the enabled services, scores the candidates into a "foryou"
 * row and "because" rows, filters them by card, release date and rating, and writes the rows with
 * slim cards. forScreen later answers from that file alone, and forTitle serves one title's
 * similar list, falling back to the catalog neighbours computed by nearby. The static flags
 * changed, WAITING, away, passes and told coordinate soon, pass and RecRowsTask.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The personalized screen rows, saved per profile.
 */
public abstract class RecRows
{
  /**
   * The pass walks these by index 0 to 2 and writes one rows array per name; "home" gets no type
   * filter, while the other two keep only titles of their own type.
   */
  public static final String[] SCREENS = {"home", "movie", "series"};

  // Like ids that may seed recommendations.
  public static final Pattern LIKED = Pattern
    .compile("(movie|series):tt\\d{5,10}");

  /**
   * Runs the RecRowsTask passes. soon and the task itself submit here only after winning WAITING,
   * so at most one pass waits to start at a time.
   */
  public static final ThreadPoolExecutor ONE = Meta.pool(1, "dalnevia-recs");
  /**
   * True from the moment a pass is submitted until that task has finished sleeping, which keeps
   * duplicate passes from piling up.
   */
  public static final AtomicBoolean WAITING = new AtomicBoolean();

  /**
   * Set by a pushed change and cleared when a pass reads the library; while set, a pass rebuilds even when
   * the signature matches.
   */
  public static volatile boolean changed;
  /**
   * Run after a pass writes rows that differ from the rows saved before it.
   */
  public static volatile Runnable told;
  /**
   * While set, RecRowsTask skips its pass and card zeroes the fetch budget, so no card is fetched
   * over the network.
   */
  public static volatile boolean away;

  // Consecutive passes that asked for another round.
  public static int passes;

  /**
   * Schedules a background pass; a pushed change forces a rebuild.
   */
  public static void soon (Context context, boolean pushed)
  {
    // The flag is set before scheduling, so a pass that is already waiting still sees it and
    // rebuilds.
    if (pushed) changed = true;

    // The task keeps only the application context, which outlives any activity passed in.
    Context app = context.getApplicationContext();

    // A pushed change runs a little sooner.
    long wait = pushed ? 3000 : 4000;

    // If a pass is already waiting, nothing new is queued; a pushed change then rides on the
    // changed flag alone, and the new wait time is not used.
    if (WAITING.compareAndSet(false, true))
    {
      // Task kind 0 sleeps for the wait, or longer while Meta.launchLeft reports time left, then
      // runs pass.
      ONE.execute(new RecRowsTask(0, wait, app));
    }
  }

  /**
   * The saved rows of one profile.
   */
  public static File file (Context context, String profile)
  {
    // For example, profile "main" gives rows-main.json in the Similar folder; RecRowsFileFilter
    // matches these names.
    return new File(Similar.folder(context), "rows-" + profile + ".json");
  }

  /**
   * Prepares a screen from local files only.
   */
  public static JSONObject forScreen (Context context, String screen, String type)
    throws JSONException
  {
    // Stays empty when the screen name is rejected or the file holds no matching rows.
    JSONArray rows = new JSONArray();

    Similar.purge(context);

    // Only word characters are accepted, so the name cannot bring a path separator or dot into the
    // file name.
    if (screen.matches("\\w+"))
    {
      File saved = file(context, screen);
      JSONObject source;

      try
      {
        // A missing or unparsable file becomes an empty object, which yields no rows.
        source = new JSONObject(KeptFile.read(saved));
      }
      catch (Exception e)
      {
        source = new JSONObject();
      }

      JSONObject sourceScreens = source.optJSONObject("rows");
      JSONObject cards = source.optJSONObject("cards");
      // The type picks which screen's rows array is read, such as "home" or "series".
      JSONArray sourceRows = sourceScreens == null
        ? null : sourceScreens.optJSONArray(type);

      for (int i = 0; sourceRows != null && cards != null && i < sourceRows.length(); i++)
      {
        JSONObject sourceRow = sourceRows.getJSONObject(i);
        JSONArray ids = sourceRow.getJSONArray("ids");
        JSONArray items = new JSONArray();

        for (int card = 0; card < ids.length(); card++)
        {
          // Ids without a saved card are dropped, so a returned row can be shorter than the saved
          // one.
          if (cards.has(ids.getString(card)))
          {
            items.put(cards.get(ids.getString(card)));
          }
        }

        // Only slot and title are passed on with the items; the saved seed is not.
        rows.put(new JSONObject()
          .put("slot", sourceRow.optString("slot"))
          .put("title", sourceRow.optString("title"))
          .put("items", items));
      }
    }

    return new JSONObject().put("rows", rows);
  }

  /**
   * Similar titles for one title, from the saved service lists or else from the catalog.
   */
  public static JSONObject forTitle (Context context, Meta meta, String type, String id)
    throws IOException, InterruptedException, JSONException
  {
    // Rejects a bad id before any network work starts.
    if (!Imdb.titleId(id))
    {
      throw new IOException("This title has no IMDb identifier.");
    }

    // For example, "series:tt0903747"; the title's own entry is later dropped by comparing against
    // this key.
    String key = ("series".equals(type) ? "series" : "movie") + ":" + id;

    Library library;
    Set<String> held;

    // Collects the ids the profile dislikes (negative value, not quiet) under the library lock, so
    // they are excluded from the results.
    synchronized (library = Library.get(context))
    {
      held = new HashSet<>();

      JSONObject likes = library.likesMap();
      Iterator<String> names = likes.keys();

      while (names.hasNext())
      {
        JSONObject l = likes.optJSONObject(names.next());

        if (l != null && !l.optBoolean("quiet") && l.optDouble("value", 0) < 0)
        {
          held.add(l.optString("id"));
        }
      }
    }

    JSONArray near = new JSONArray();

    // A single-entry anchor map makes each service fetch ask about this title only.
    Map<String, String> anchors = Collections.singletonMap(id, "series".equals(type) ? "series" : "movie");
    JSONObject log = Similar.read(context, id);
    List<Future<?>> asks = new ArrayList<>();

    for (String service : Similar.SOURCES)
    {
      // A service is asked only when it is enabled, not resting, and due according to this title's
      // log.
      if (Similar.on(service) && !Similar.resting(service) && Similar.due(service, log))
      {
        asks.add(Similar.ASKS.submit(() -> Similar.fetch(context, service, anchors)));
      }
    }

    // Services are asked in parallel under one shared deadline.
    long deadline = SystemClock.uptimeMillis() + 6000;

    // Each get waits only for what is left of the shared 6 s. If the first service takes 4 s, the
    // second gets at most 2 s, and later unfinished ones get 0 and are skipped.
    for (Future<?> ask : asks)
    {
      try
      {
        ask.get(Math.max(0, deadline - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException | ExecutionException ignored)
      {
        // A slow or failed service is skipped.
      }
    }

    // Reads whatever lists are saved, whether or not the fetches above finished in time, so older
    // saved results still count.
    List<JSONObject> saved = Similar.saved(context, id);

    for (JSONObject item : saved)
    {
      String itemId = item.optString("id");

      // Skips disliked titles and the title itself.
      if (held.contains(itemId) || key.equals(itemId)) continue;

      near.put(new JSONObject()
        .put("type", item.optString("type"))
        .put("imdb", item.optString("imdb")));
    }

    // Asks Meta for cards of at most 20 of the saved neighbours.
    JSONArray items = near.length() > 0 ? meta.cardsFor(near, 20) : new JSONArray();

    // Without usable saved results, fall back to catalog neighbours.
    if (items.length() == 0)
    {
      Telemetry.count("similar.fallback");

      // Falls back to catalog neighbours with cheap set to true.
      for (JSONObject item : nearby(meta, meta.cardFor("series".equals(type) ? "series" : "movie", id), true))
      {
        String itemId = item.optString("id");

        // Caps the fallback list at 20 items and still leaves out disliked titles.
        if (!held.contains(itemId) && items.length() < 20)
        {
          items.put(item);
        }
      }
    }

    return new JSONObject().put("items", items);
  }

  /**
   * Titles from the anchor's first two genre catalogs, ranked by the genres, cast and directors
   * they share with the anchor. The anchor itself is left out.
   */
  public static java.util.ArrayList<JSONObject> nearby (Meta meta, JSONObject anchor, boolean cheap)
  {
    // Keyed by id, so a title listed in both genre catalogs appears once and keeps its first
    // position.
    LinkedHashMap<String, JSONObject> pool = new LinkedHashMap<>();
    JSONArray genres = anchor.optJSONArray("genres");
    String type = anchor.optString("type");

    // Uses only the first two genres of the anchor.
    for (int i = 0; genres != null && i < genres.length() && i < 2; i++)
    {
      // A genre whose catalog call fails is skipped, and the other genre still contributes.
      try
      {
        // When cheap is set, the last argument is false for the first genre only; without cheap,
        // it is true for both.
        JSONArray listed = meta.catalog(type,
          "top", genres.optString(i), 0,
          !cheap || i != 0).getJSONArray("items");

        for (int item = 0; item < listed.length(); item++)
        {
          pool.put(listed.getJSONObject(item).optString("id"),
            listed.getJSONObject(item));
        }
      }
      catch (Exception skip) {}
    }

    ArrayList<Recs.Title> titles = new ArrayList<>();
    HashMap<String, String> series = new HashMap<>();
    for (JSONObject item : pool.values()) titles.add(title(item, series));
    ArrayList<JSONObject> nearest = new ArrayList<>();
    Recs.Title anchorTitle = title(anchor, series);
    LinkedHashMap<String, Integer> scores = new LinkedHashMap<>();

    for (Recs.Title title : titles)
    {
      // Leaves out the anchor itself.
      if (title.id.equals(anchorTitle.id)) continue;
      // Each shared genre scores 1, each shared cast member 2 and each shared director 3. One
      // genre plus one actor scores 3 and is kept; a lone shared genre scores 1 and falls below
      // the threshold of 2.
      int shared = 0;
      for (String genre : title.genres) if (anchorTitle.genres.contains(genre)) shared++;
      for (String person : title.cast) if (anchorTitle.cast.contains(person)) shared += 2;
      for (String person : title.directors) if (anchorTitle.directors.contains(person)) shared += 3;
      if (shared >= 2) scores.put(title.id, shared);
    }

    ArrayList<String> kept = new ArrayList<>(scores.keySet());
    // ArrayList.sort is stable, so titles with equal scores keep their catalog order.
    kept.sort(java.util.Comparator.comparingInt((String id) -> -scores.get(id)));
    for (String id : kept) nearest.add(pool.get(id));
    return nearest;
  }

  /**
   * Rebuilds the saved rows when they are stale. Returns whether another pass is wanted.
   */
  public static boolean pass (Context context) throws JSONException
  {
    // Every throwable is caught and rethrown unchanged at the bottom.
    try
    {
      // When purge reports work, the server is told once, and the mark file holding "1" stops
      // later passes from telling it again.
      if (Similar.purge(context))
      {
        try
        {
          if (!"1".equals(KeptFile.read(Similar.purgedMark(context))))
          {
            Similar.server("purge=1");
            KeptFile.write(Similar.purgedMark(context), "1");
          }
        }
        catch (IOException ignored)
        {
          /* The next pass tries again. */
        }
      }

      Library library = Library.get(context);
      JSONObject loaded;

      // Reset before the library is read, so a change made meanwhile asks for another rebuild.
      boolean wasChanged = changed;
      changed = false;

      // Copies the profile, likes and progress under the library lock, so the rest of the pass
      // works on a stable snapshot without holding the lock.
      synchronized (library)
      {
        loaded = new JSONObject()
          .put("profile", library.profile())
          .put("likes", Library.copy(library.likesMap()))
          .put("progress", Library.copy(library.progressMap()));
      }

      JSONObject likes = loaded.getJSONObject("likes");
      JSONObject progress = loaded.getJSONObject("progress");

      File file = file(context, loaded.getString("profile"));
      JSONObject previous;

      try
      {
        previous = new JSONObject(KeptFile.read(file));
      }
      catch (Exception unreadable)
      {
        previous = new JSONObject();
      }

      /*
       * The most recently updated progress entry, unless dismissed or disliked, anchors the
       * watched row.
       */
      JSONObject recent = null;
      // Picks the progress entry with the highest updatedAt; on a tie, the entry seen first is
      // kept because of the <= test.
      Iterator<String> progressKeys = progress.keys();

      while (progressKeys.hasNext())
      {
        JSONObject item = progress.optJSONObject(progressKeys.next());
        if (item == null || item.optBoolean("dismissed")) continue;
        if (recent != null && item.optLong("updatedAt") <= recent.optLong("updatedAt")) continue;

        // An episode is judged by the like of its series, and any other entry by its own id.
        JSONObject like = likes.optJSONObject("episode".equals(item.optString("type"))
          ? item.optString("seriesId") : item.optString("id"));
        if (like != null && like.optDouble("value", 0) < 0) continue;
        // An entry that is neither a movie nor tied to a series cannot anchor a row.
        if (!"movie".equals(item.optString("type")) && item.optString("seriesId").isEmpty()) continue;
        recent = item;
      }

      /*
       * The signature changes with the likes, the enabled sources and the anchor, so the saved
       * rows are rebuilt at once when one of them changes.
       */
      JSONObject anchor = recent == null ? null : new JSONObject()
        .put("id", "episode".equals(recent.optString("type"))
          ? recent.optString("seriesId") : recent.optString("id"))
        .put("type", "episode".equals(recent.optString("type"))
          ? "series" : "movie");
      // An int hash joined to strings, such as "-12345it" followed by the anchor id. Changing the
      // likes, toggling a service or changing the anchor alters it.
      String signature = likes.toString().hashCode()
        + ((Similar.on("imdb") ? "i" : "") + (Similar.on("tmdb") ? "t" : ""))
        + (anchor == null ? "" : anchor.optString("id"));
      long now = System.currentTimeMillis();
      // Becomes negative if the clock went back, which forces a rebuild.
      long generatedAt = now - previous.optLong("at");

      // Saved rows are reused only when no push arrived, the previous file is non-empty, it did
      // not ask for more, it is under 24 h old (86400000 ms) and it has the same signature.
      if (!wasChanged && previous.length() > 0 && !previous.optBoolean("more")
        && generatedAt >= 0 && generatedAt < 86400000
        && signature.equals(previous.optString("sig")))
      {
        // Similar.check runs even when the saved rows are reused.
        Similar.check(context);
        return false;
      }

      Meta meta = new Meta(context);
      List<Recs.Signal> signals = new ArrayList<>();
      HashSet<String> held = new HashSet<>();
      int positives = 0;
      Iterator<String> likeKeys = likes.keys();

      while (likeKeys.hasNext())
      {
        JSONObject item = likes.optJSONObject(likeKeys.next());

        // Only ids matching LIKED become signals.
        if (item == null || !LIKED.matcher(item.optString("id")).matches()) continue;

        signals.add(new Recs.Signal(item.optString("id"),
          item.optDouble("value", 0), item.optLong("at"), item.optBoolean("quiet")));
        if (item.optDouble("value", 0) > 0) positives++;
        // Both liked and disliked titles are held, so they are never recommended back.
        if (item.optDouble("value", 0) != 0) held.add(item.optString("id"));
      }

      Set<String> marks = new HashSet<>();
      Iterator<String> markKeys = progress.keys();

      while (markKeys.hasNext())
      {
        JSONObject item = progress.optJSONObject(markKeys.next());
        if (item == null) continue;

        // An episode marks its series; other entries are marked when watched or started.
        if ("episode".equals(item.optString("type"))) marks.add(item.optString("seriesId"));
        else if (item.optBoolean("watched") || item.optDouble("position", 0) > 0)
          marks.add(item.optString("id"));
      }

      held.addAll(marks);

      // At most twelve signals seed the rows, no more than four of them dislikes.
      List<Recs.Signal> ordered = new ArrayList<>(signals);
      ordered.removeIf(signal -> signal.quiet);
      ordered.sort(java.util.Comparator
        .comparingDouble(signal -> -signal.weight(now)));
      List<Recs.Signal> sample = new ArrayList<>();
      int negatives = 0;
      // Ordered by weight, strongest first. If the strongest 14 include 6 dislikes, the fifth and
      // sixth dislikes are skipped, which leaves 12 seeds with 4 dislikes.
      for (Recs.Signal signal : ordered)
      {
        if (sample.size() >= 12) break;
        if (signal.value < 0)
        {
          negatives++;
          if (negatives > 4) continue;
        }
        sample.add(signal);
      }

      // Keyed by bare IMDb id, with the anchor first. A sampled signal with the same id replaces
      // the type but keeps the anchor's position.
      LinkedHashMap<String, String> seeds = new LinkedHashMap<>();

      if (anchor != null)
      {
        String value = anchor.optString("id");
        seeds.put(value.substring(value.indexOf(':') + 1), anchor.optString("type"));
      }

      for (Recs.Signal signal : sample)
      {
        String id = signal.id;
        seeds.put(id.substring(id.indexOf(':') + 1), signal.id.startsWith("series:") ? "series" : "movie");
      }

      boolean deferred = false;
      // Per service, up to 12 due seeds for imdb and 6 for the others are fetched now. Any due
      // seed beyond the cap sets deferred, so another pass is asked for.
      for (String service : Similar.SOURCES)
      {
        if (!Similar.on(service) || Similar.resting(service)) continue;
        int cap = "imdb".equals(service) ? 12 : 6;
        Map<String, String> picks = new LinkedHashMap<>();
        for (Map.Entry<String, String> seed : seeds.entrySet())
        {
          if (!Similar.due(service, Similar.read(context, seed.getKey()))) continue;
          if (picks.size() < cap) picks.put(seed.getKey(), seed.getValue());
          else deferred = true;
        }
        // Fetched synchronously on this pass's thread.
        if (!picks.isEmpty()) Similar.fetch(context, service, picks);
      }

      Similar.check(context);

      // The bundled collections name each title's franchise; the file may be missing.
      HashMap<String, String> collectionOf = new HashMap<>();
      // The stream is closed by try-with-resources; a missing file or bad JSON leaves the map
      // empty.
      try
      (
        InputStream opened = context.getAssets().open("web/data/collections.json")
      )
      {
        JSONArray collections = new JSONObject(Imdb.read(opened)).getJSONArray("collections");
        for (int collection = 0; collection < collections.length(); collection++)
        {
          JSONObject source = collections.getJSONObject(collection);
          JSONArray items = source.getJSONArray("items");
          for (int item = 0; item < items.length(); item++)
          {
            // A title listed in several collections keeps the last one.
            collectionOf.put(items.getJSONObject(item).optString("imdb"),
              source.optString("id"));
          }
        }
      }
      catch (Exception absent) {}

      HashMap<String, List<String>> lists = new HashMap<>();
      HashMap<String, JSONObject> cards = new HashMap<>();
      HashMap<String, Recs.Title> titles = new HashMap<>();
      // budget[0] is the number of card fetches still allowed in this pass; budget[1] counts
      // failed fetches.
      int[] budget = {40, 0};

      for (String seed : seeds.keySet())
      {
        // Rebuilds the "movie:tt…" form that likes and lists use as keys.
        String stored = seeds.get(seed) + ":" + seed;
        JSONObject card = card(meta, stored, budget);

        if (card != null)
        {
          cards.put(stored, card);
          titles.put(stored, title(card, collectionOf));
        }

        List<JSONObject> saved = Similar.saved(context, seed);

        // A seed with no saved list but with a card gets catalog neighbours instead.
        if (saved.isEmpty() && card != null)
        {
          saved = nearby(meta, card, false);
          Telemetry.count("similar.fallback");
        }

        ArrayList<String> ids = new ArrayList<>();
        for (JSONObject item : saved)
        {
          ids.add(item.optString("id"));
          // A title already present, such as a seed's own card, is not replaced by the list item.
          if (!titles.containsKey(item.optString("id")))
            titles.put(item.optString("id"), title(item, collectionOf));
        }
        lists.put(stored, ids);
      }

      JSONObject fresh = new JSONObject();

      for (int screenIndex = 0; screenIndex < 3; screenIndex++)
      {
        String screen = SCREENS[screenIndex];
        String category = "home".equals(screen) ? null : screen;
        JSONArray rows = new JSONArray();
        int made = 0;

        // Personalized rows need at least three liked titles; otherwise only the home screen's
        // watched row can appear.
        if (positives >= 3)
        {
          Map<String, Double> topScores = new HashMap<>();
          Map<String, Integer> supportById = new HashMap<>();
          Map<String, Double> tasteFor = new HashMap<>();
          List<Recs.Signal> using = new ArrayList<>();

          for (Recs.Signal signal : sample)
          {
            List<String> list = lists.get(signal.id);
            if (list == null || list.isEmpty()) continue;
            double w = signal.weight(now);

            for (int item = 0; item < list.size(); item++)
            {
              String id = list.get(item);
              // A seed of weight 2 adds 2/21 ≈ 0.095 for its first item and 2/30 ≈ 0.067 for its
              // tenth. The +20 flattens the effect of list position, and dislikes subtract.
              topScores.merge(id, w / (item + 1 + 20.0), Double::sum);
              // Support counts the positively weighted seeds that list the id.
              if (w > 0) supportById.merge(id, 1, Integer::sum);
            }

            // Only positively weighted signals shape taste and get a share of the row.
            if (w <= 0) continue;
            using.add(signal);
            Recs.Title seedTitle = titles.get(signal.id);
            if (seedTitle != null) for (String genre : seedTitle.genres)
              tasteFor.merge(genre, w, Double::sum);
          }

          double strongestTaste = 0;
          for (double value : tasteFor.values()) strongestTaste = Math.max(strongestTaste, value);
          Map<String, Double> suggestions = new HashMap<>();
          for (Map.Entry<String, Double> candidate : topScores.entrySet())
          {
            Recs.Title title = titles.get(candidate.getKey());
            // A candidate whose total is not positive, such as one cancelled by dislikes, is
            // dropped.
            if (title == null || candidate.getValue() <= 0) continue;
            String id = title.id;

            if (held.contains(id)
              || category != null && !category.equals(id.startsWith("series:") ? "series" : "movie"))
            {
              continue;
            }

            // Recs.tooLow decides from the rating and the number of supporting seeds.
            if (Recs.tooLow(title.rating, supportById.getOrDefault(id, 0))) continue;

            double match = 0;

            for (String genre : title.genres)
            {
              // Affinity is normalized to 0..1 against the strongest genre, so the bonus is at
              // most 0.005. A genre weighing 3 when the strongest weighs 6 adds 0.0025.
              double affinity = strongestTaste > 0
                ? tasteFor.getOrDefault(genre, 0D) / strongestTaste : 0.0;
              match = Math.max(match, affinity);
            }
            // Genre affinity only breaks near ties.
            suggestions.put(id, candidate.getValue() + 0.005 * match);
          }

          Comparator<String> suggested = java.util.Comparator
            .<String>comparingDouble(id -> -suggestions.get(id));

          // Each liked signal gets a share of the row by its weight, in rounds.
          using.sort(java.util.Comparator.comparingDouble(s -> -s.weight(now)));
          Map<Recs.Signal, List<String>> albumCandidates = new HashMap<>();
          Map<Recs.Signal, Integer> albumCounts = new HashMap<>();
          int viable = 0;
          double viableWeight = 0;
          for (Recs.Signal signal : using)
          {
            List<String> albumIds = new ArrayList<>();
            for (String id : lists.get(signal.id)) if (suggestions.containsKey(id))
              albumIds.add(id);
            albumIds.sort(suggested);
            albumCandidates.put(signal, albumIds);
            if (!albumIds.isEmpty())
            {
              viable++;
              viableWeight += signal.weight(now);
            }
          }

          // On type screens, per is max(3, (viable+7)/viable): 1 viable seed gives 8, 2 give 4,
          // and 3 or more give 3. Home always uses 3.
          int per = category != null && viable != 0 ? Math.max(3, (viable + 7) / viable) : 3;
          // Each seed's share is round(weight × 20 / total viable weight), kept between 1 and per.
          // With weights 3 and 1, the shares are 15 and 5 before that limit applies.
          for (Recs.Signal signal : using) albumCounts.put(signal, (int)
            Math.max(1, Math.min(per, Math.round(signal.weight(now) * 20.0 / viableWeight))));

          Set<String> placed = new LinkedHashSet<>();
          HashMap<String, Integer> showing = new HashMap<>();

          // Runs in rounds: in each step, every seed still within its share places its best
          // candidate not yet placed, until 20 titles are placed.
          for (int step = 0; step < per && placed.size() < 20; step++)
          {
            for (Recs.Signal signal : using)
            {
              List<String> albumIds = albumCandidates.get(signal);
              if (step >= albumCounts.get(signal) || placed.size() >= 20) continue;
              for (String id : albumIds)
              {
                // A candidate refused by Recs.take is passed over in favour of the seed's next
                // one.
                if (placed.contains(id) || !Recs.take(id, titles, showing)) continue;
                placed.add(id);
                break;
              }
            }
          }

          // Unplaced titles backed by at least two liked seeds top the row up to 20.
          List<String> reserve = new ArrayList<>();

          for (String id : suggestions.keySet())
          {
            if (supportById.getOrDefault(id, 0) >= 2 && !placed.contains(id)) reserve.add(id);
          }

          reserve.sort(suggested);

          for (String id : reserve)
          {
            if (placed.size() >= 20) break;
            if (Recs.take(id, titles, showing)) placed.add(id);
          }

          ArrayList<String> ids = new ArrayList<>(placed);
          // The final order follows the suggestion score, not the order of placement.
          ids.sort(suggested);

          add(rows, "foryou", "Recommended for you", null, ids);

          for (Recs.Signal signal : sample)
          {
            // At most two "liked" rows per screen, with slots "0liked" and "1liked", taken from
            // positive, non-quiet sampled signals that have a card.
            if (made >= 2 || signal.quiet || signal.value <= 0
              || !cards.containsKey(signal.id)) continue;
            ArrayList<String> because = Recs.because(signal.id, lists, titles, held, category);
            if (add(rows, made + "liked", "Because you liked "
              + cards.get(signal.id).optString("title"), signal.id, because)) made++;
          }
        }

        // The watched row appears only on home, and only when no liked row was made.
        if (category == null && made == 0 && anchor != null && cards.containsKey(anchor.optString("id")))
        {
          add(rows, "watched", "Because you watched "+ cards.get(anchor.optString("id")).optString("title"),
            anchor.optString("id"), Recs.because(anchor.optString("id"), lists, titles, held, null));
        }

        fresh.put(screen, rows);
      }

      // Keep only titles that have a card, are released and rate well enough.
      JSONObject manifest = new JSONObject();
      // Cards from the previous file stand in when fetches cannot be made.
      JSONObject previousCards = previous.optJSONObject("cards");

      for (String screen : SCREENS)
      {
        JSONArray rows = fresh.getJSONArray(screen);
        JSONArray shaped = new JSONArray();

        for (int i = 0; i < rows.length(); i++)
        {
          JSONObject row = rows.getJSONObject(i);
          JSONArray sourceIds = row.getJSONArray("ids");
          JSONArray ids = new JSONArray();

          // Only the foryou row counts its supporting signals.
          boolean forYou = "foryou".equals(row.optString("slot"));

          for (int id = 0; id < sourceIds.length(); id++)
          {
            String key = sourceIds.getString(id);
            // A card already accepted for another row or screen is reused without a fetch.
            JSONObject card = manifest.optJSONObject(key);
            int beforeRetries = budget[1];
            if (card == null) card = card(meta, key, budget);
            // When a card is missing because the budget ran out or this fetch failed, the previous
            // card is used and another pass is asked for.
            if (card == null && (budget[0] <= 0 || budget[1] > beforeRetries))
            {
              card = previousCards == null ? null : previousCards.optJSONObject(key);
              deferred = true;
            }

            if (card == null) continue;
            String released = card.optString("released");
            // The release string is compared as text with Imdb.day(0); titles that sort after it
            // are skipped.
            if (!released.isEmpty() && released.compareTo(Imdb.day(0)) > 0) continue;

            double rating = card.optDouble("rating", 0);
            // Rows other than foryou count as one supporting seed; foryou counts the liked sampled
            // seeds whose lists contain the title.
            int support = 1;
            if (forYou)
            {
              support = 0;
              for (Recs.Signal signal : sample)
              {
                List<String> suggestions = lists.get(signal.id);
                if (signal.value > 0 && suggestions != null && suggestions.contains(key)) support++;
              }
            }

            if (Recs.tooLow(rating, support)) continue;

            manifest.put(key, Library.slim(card));
            ids.put(key);
          }

          // A row left with fewer than five titles is dropped.
          if (ids.length() >= 5) shaped.put(row.put("ids", ids));
        }

        fresh.put(screen, shaped);
      }

      // While sources fail, earlier rows that still hold are kept.
      JSONObject oldRows = previous.optJSONObject("rows");
      // Any failed card fetch asks for another pass.
      deferred |= budget[1] > 0;

      // Old rows are merged when sources are failing, when no service is enabled, or when card
      // fetches failed.
      if (oldRows != null && (Similar.failing() || ((Similar.on("imdb") ? "i" : "")
        + (Similar.on("tmdb") ? "t" : "")).isEmpty() || budget[1] > 0))
      {
        for (String screen : SCREENS)
        {
          JSONArray cached = oldRows.optJSONArray(screen);
          JSONArray building = fresh.getJSONArray(screen);
          Set<String> kept = new HashSet<>();
          // Slots and seeds of the fresh rows, so old rows that duplicate them are not brought
          // back.
          for (int row = 0; row < building.length(); row++)
          {
            kept.add(building.getJSONObject(row).optString("slot"));
            kept.add(building.getJSONObject(row).optString("seed"));
          }
          for (int row = 0; cached != null && row < cached.length(); row++)
          {
            JSONObject item = cached.getJSONObject(row);
            if (kept.contains(item.optString("slot")) || kept.contains(item.optString("seed"))) continue;
            // The like value of the row's seed; 0 when the seed has no like.
            double signalValue = likes.optJSONObject(item.optString("seed")) == null ? 0
              : likes.optJSONObject(item.optString("seed")).optDouble("value", 0);
            boolean stillValid;
            switch (item.optString("slot"))
            {
              // foryou needs three likes, watched needs an anchor whose seed is not disliked, and
              // liked rows also need their seed still liked.
              case "foryou" -> stillValid = positives >= 3;
              case "watched" -> stillValid = anchor != null && signalValue >= 0;
              default -> stillValid = positives >= 3 && signalValue > 0;
            }
            if (!stillValid) continue;
            building.put(item);
            JSONArray cachedIds = item.getJSONArray("ids");
            for (int id = 0; id < cachedIds.length(); id++)
            {
              if (previousCards != null && previousCards.has(cachedIds.getString(id)))
              {
                // The old cards come along, so forScreen can still show the kept rows.
                manifest.put(cachedIds.getString(id), previousCards.get(cachedIds.getString(id)));
              }
            }
          }
        }
      }

      // forScreen reads the rows and cards back, and the next pass reads at, sig and more when
      // deciding whether to reuse them.
      KeptFile.write(file, new JSONObject()
        .put("at", now)
        .put("sig", signature)
        .put("more", deferred || Similar.failing())
        .put("rows", fresh)
        .put("cards", manifest)
        .toString());

      // Tell the open page when the rows changed.
      Runnable listener = told;
      // The listener is read once into a local and runs only when the rows differ from the saved
      // ones.
      if (!fresh.toString().equals(oldRows == null ? null : oldRows.toString())
        && listener != null) listener.run();

      // The return value drives RecRowsTask's next round; the saved "more" flag also reflects
      // failing sources.
      return deferred;
    }
    catch (Throwable thrown)
    {
      // rethrow passes checked exceptions out unchanged even though pass declares only
      // JSONException.
      throw rethrow(thrown);
    }
  }

  /**
   * The card of a stored "type:id" key. Fetches spend budget[0]; failed fetches count in budget[1].
   */
  public static JSONObject card (Meta meta, String stored, int[] budget)
  {
    boolean series = stored.startsWith("series:");
    String type = series ? "series" : "movie";
    String id = stored.substring(stored.indexOf(':') + 1);
    // An empty kept card stands for no card.
    JSONObject cached = meta.keptCard(type, id);
    // A kept card is returned without spending budget; an empty kept card means no card and yields
    // null.
    if (cached != null) return cached.length() == 0 ? null : cached;
    // While away, the rest of the pass makes no network fetches.
    if (away) budget[0] = 0;
    if (budget[0] <= 0) return null;
    budget[0]--;
    // Spaces out provider requests.
    try
    {
      // Each fetch waits 150 ms first.
      Thread.sleep(150);
      return meta.cardFor(stored.startsWith("series:") ? "series" : "movie",
        stored.substring(stored.indexOf(':') + 1));
    }
    catch (InterruptedException interrupted)
    {
      // Restores the interrupt flag so the caller can still see it.
      Thread.currentThread().interrupt();
      return null;
    }
    catch (Exception skip) { budget[1]++; return null; }
  }

  /**
   * A null array adds nothing, and each element is added as its optString value.
   */
  public static void fill (HashSet<String> target, JSONArray values)
  {
    for (int i = 0; values != null && i < values.length(); i++)
    {
      target.add(values.optString(i));
    }
  }

  /**
   * Builds a Recs.Title from a card; a missing rating becomes 0, and the franchise is set only
   * when the map has the card's imdb id.
   */
  public static Recs.Title title (JSONObject card, HashMap<String, String> collections)
  {
    Recs.Title title = new Recs.Title(card.optString("id"),
      card.optString("title"), card.optDouble("rating", 0));

    fill(title.genres, card.optJSONArray("genres"));
    fill(title.cast, card.optJSONArray("cast"));
    fill(title.directors, card.optJSONArray("director"));
    // The bundled collection, if any, names the title's franchise.
    String curated = collections.get(card.optString("imdb"));

    if (curated != null) title.franchise = curated;

    return title;
  }

  // A row needs at least five titles.
  public static boolean add (JSONArray rows, String slot, String title,
    String seed, ArrayList<String> ids) throws JSONException
  {
    // Returns false and adds nothing when fewer than five ids are given.
    if (ids.size() < 5) return false;

    rows.put(new JSONObject()
      .put("slot", slot).put("title", title)
      .put("seed", seed == null ? "" : seed)
      .put("ids", new JSONArray(ids)));
    return true;
  }

  // Passes a checked exception on without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // The cast is erased at runtime, so the original throwable is thrown as is; the return type
    // only lets callers write throw.
    throw (T) thrown;
  }

}
