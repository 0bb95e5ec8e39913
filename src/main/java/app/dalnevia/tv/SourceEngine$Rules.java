/*
 * Serves two unrelated roles chosen by constructor. Given a JSON object it compiles pattern lists
 * for the block, recording, notRecording and clip keys. Given a parsed TTML tree it is a Media3
 * Subtitle: the same fields then hold the sorted event times, styles, regions and embedded images,
 * and getCues walks the tree to build image and text cues for a moment in time. Subtitle methods
 * assume the TTML constructor was used; calling them on the rules form fails on the casts.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.ttml.DeleteTextSpan;
import androidx.media3.extractor.text.ttml.TtmlNode;
import androidx.media3.extractor.text.ttml.TtmlRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SourceEngine$Rules implements Subtitle {
    public final Object block;
    public final Object clip;
    public final Object from;
    public final Object notRecording;
    public final Object recording;

    /**
     * Reads one rule key as a list of compiled patterns. A JSON array is used as it is, a single
     * string becomes a one-element array, and a missing key, null rules or any other value give an
     * empty list. Entries that are empty, longer than 300 characters or rejected by
     * ScraperText.safePattern are skipped without counting, and scanning continues past them.
     */
    public static List<Pattern> patterns(String key, JSONObject rules) {
        JSONArray array;
        Pattern pattern;
        List result;
        if (rules == null) {
            return Collections.emptyList();
        }
        Object value = rules.opt(key);
        if (value instanceof JSONArray) {
            array = (JSONArray) value;
        } else {
            array = value instanceof String ? new JSONArray().put(value) : null;
        }
        ArrayList list = new ArrayList();
        int i = 0;
        // The cap checks the accepted count, so with 50 valid entries the loop stops after index
        // 39 and keeps 40.
        while (array != null && i < array.length() && list.size() < 40) {
            String text = array.optString(i);
            if (!text.isEmpty() && text.length() <= 300 && (pattern = ScraperText.safePattern(66, text)) != null) {
                list.add(pattern);
            }
            i++;
        }
        if (list.isEmpty()) {
            result = Collections.emptyList();
        } else {
            result = Collections.unmodifiableList(list);
        }
        return result;
    }

    /**
     * TTML form: root is the parsed tree, styles are wrapped read-only, and regions and images are
     * kept by reference, in the fields named recording, notRecording and clip.
     */
    public SourceEngine$Rules(TtmlNode root, HashMap styles, HashMap regions, HashMap images) {
        this.from = root;
        this.notRecording = regions;
        this.clip = images;
        this.recording = Collections.unmodifiableMap(styles);
        // A TreeSet both sorts and removes duplicate event times, so block ends up a strictly
        // ascending long array, which the binary search in getNextEventTimeIndex depends on.
        TreeSet treeSet = new TreeSet();
        root.getEventTimes(treeSet, false);
        long[] times = new long[treeSet.size()];
        Iterator it = treeSet.iterator();
        int i = 0;
        while (it.hasNext()) {
            times[i] = ((Long) it.next()).longValue();
            i++;
        }
        this.block = times;
    }

    /**
     * Rules form: from keeps the source JSON and each other field holds the pattern list for its
     * matching key.
     */
    public SourceEngine$Rules(JSONObject rules) {
        this.from = rules;
        this.block = patterns("block", rules);
        this.recording = patterns("recording", rules);
        this.notRecording = patterns("notRecording", rules);
        this.clip = patterns("clip", rules);
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        TtmlNode root = (TtmlNode) this.from;
        ArrayList imageRegions = new ArrayList();
        root.traverseForImage(timeUs, root.regionId, imageRegions);
        TreeMap<String, Cue.Builder> regionOutputs = new TreeMap<>();
        root.traverseForText(timeUs, false, root.regionId, regionOutputs);
        HashMap regions = (HashMap) this.notRecording;
        root.traverseForStyle(timeUs, (Map) this.recording, regions, root.regionId, regionOutputs);
        ArrayList cues = new ArrayList();
        Iterator it = imageRegions.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            String data = (String) ((HashMap) this.clip).get(pair.second);
            // An image id with no entry in the images map is skipped; a region id missing from the
            // regions map throws NullPointerException at the getClass call below.
            if (data != null) {
                // Flag 0 is Base64.DEFAULT.
                byte[] bytes = Base64.decode(data, 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                TtmlRegion region = (TtmlRegion) regions.get(pair.first);
                region.getClass();
                // Image cues always take the line as a fraction and anchor the position at the
                // start, with width and height from the region.
                cues.add(new Cue.Builder().setBitmap(bitmap).setLine(region.line, Cue.LINE_TYPE_FRACTION).setLineAnchor(region.lineAnchor).setPosition(region.position).setPositionAnchor(Cue.ANCHOR_TYPE_START).setSize(region.width).setBitmapHeight(region.height).setVerticalType(region.verticalType).build());
            }
        }
        for (Map.Entry<String, Cue.Builder> entry : regionOutputs.entrySet()) {
            TtmlRegion region = (TtmlRegion) regions.get(entry.getKey());
            region.getClass();
            Cue.Builder builder = entry.getValue();
            CharSequence chars = builder.getText();
            chars.getClass();
            SpannableStringBuilder text = (SpannableStringBuilder) chars;
            // Text under delete spans is removed first, so the space clean-up below sees only the
            // text that remains.
            DeleteTextSpan[] deleteSpans = (DeleteTextSpan[]) text.getSpans(0, text.length(), DeleteTextSpan.class);
            for (DeleteTextSpan deleteSpan : deleteSpans) {
                text.replace(text.getSpanStart(deleteSpan), text.getSpanEnd(deleteSpan), (CharSequence) "");
            }
            // Collapse runs of spaces into one.
            for (int i = 0; i < text.length(); i++) {
                // At index i the spaces after it are counted and that many are deleted starting at
                // i, so "a   b" becomes "a b".
                if (text.charAt(i) == ' ') {
                    int start = i + 1;
                    int end = start;
                    while (end < text.length() && text.charAt(end) == ' ') {
                        end++;
                    }
                    int extra = end - start;
                    if (extra > 0) {
                        text.delete(i, i + extra);
                    }
                }
            }
            // The steps from here trim one leading space, drop spaces after and before newlines,
            // then strip a trailing space and a trailing newline; for example " a  b \n c\n" ends
            // as "a b\nc".
            if (text.length() > 0 && text.charAt(0) == ' ') {
                text.delete(0, 1);
            }
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == '\n') {
                    int next = i + 1;
                    if (text.charAt(next) == ' ') {
                        // Only one space can follow a newline here because runs were already
                        // collapsed.
                        text.delete(next, i + 2);
                    }
                }
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                text.delete(text.length() - 1, text.length());
            }
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == ' ') {
                    int next = i + 1;
                    if (text.charAt(next) == '\n') {
                        text.delete(i, next);
                    }
                }
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                text.delete(text.length() - 1, text.length());
            }
            // Text cues take the line type and text size type from the region, unlike image cues,
            // which always use a fraction line.
            builder.setLine(region.line, region.lineType);
            builder.setLineAnchor(region.lineAnchor);
            builder.setPosition(region.position);
            builder.setSize(region.width);
            builder.setTextSize(region.textSize, region.textSizeType);
            builder.setVerticalType(region.verticalType);
            cues.add(builder.build());
        }
        return cues;
    }

    @Override
    public long getEventTime(int index) {
        // The index must lie between 0 and getEventTimeCount() - 1.
        return ((long[]) this.block)[index];
    }

    @Override
    public int getEventTimeCount() {
        return ((long[]) this.block).length;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        long[] times = (long[]) this.block;
        // Times are ascending; an index at or past the end means no event follows timeUs, reported
        // as -1.
        int binarySearchCeil = Util.binarySearchCeil(times, timeUs, false);
        if (binarySearchCeil >= times.length) {
            return -1;
        }
        return binarySearchCeil;
    }
}
