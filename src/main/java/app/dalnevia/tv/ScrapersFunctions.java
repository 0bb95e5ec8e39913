package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CustomSpanBundler;
import androidx.media3.common.text.HorizontalTextInVerticalContextSpan;
import androidx.media3.common.text.RubySpan;
import androidx.media3.common.text.TextEmphasisSpan;
import androidx.media3.common.text.VoiceSpan;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser$Factory;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;
import androidx.recyclerview.widget.OpReorderer;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList$Itr;
import com.google.common.collect.RegularImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * One class plays several roles chosen by classId: a mapping function, an extractor factory and an
 * effects job. Each method switches on the id on its own, so an id absent from a switch takes that
 * method's default branch.
 */
public final class ScrapersFunctions implements ExtractorsFactory, Function, LaunchScene$Job {
   public final int classId;

   public ScrapersFunctions(final int classId) {
      this.classId = classId;
   }

   /**
    * Fetches a page as text. Any status of 300 or more, including redirects, comes back with an
    * empty body. The stop flag is checked between chunks, and the body is capped at 8 MiB.
    */
   public static Scrapers$Page fetch(String url, String userAgent, int timeout, Scrapers$Run run) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

      Scrapers$Page page;
      try {
         // Redirects are returned as pages, never followed, so the caller sees the 3xx status
         // itself.
         connection.setInstanceFollowRedirects(false);
         connection.setConnectTimeout(timeout);
         connection.setReadTimeout(timeout);
         connection.setRequestProperty("User-Agent", userAgent);
         connection.setRequestProperty("Accept", "*/*");
         int responseCode = connection.getResponseCode();
         String retryAfter = connection.getHeaderField("Retry-After");
         // The Retry-After value is kept even on error statuses and may be null when the header is
         // absent.
         if (responseCode >= 300) {
            return new Scrapers$Page(responseCode, retryAfter, "");
         }

         Charset charset = StandardCharsets.UTF_8;
         // String.valueOf turns a missing content type into the text "null", so the matcher never
         // receives null.
         String contentType = String.valueOf(connection.getContentType());
         Matcher matcher = Scrapers.CHARSET.matcher(contentType);
         if (matcher.find()) {
            try {
               Charset declared = Charset.forName(matcher.group(1));
               charset = declared;
            } catch (RuntimeException ignored) {
               // An unknown charset keeps the UTF-8 default.
            }
         }

         try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];

            int read;
            while((read = input.read(buffer)) != -1) {
               // Cancellation is seen only after a read returns, so a stalled read can still wait
               // out the full read timeout.
               if (run.stopped()) {
                  throw new IOException("Discovery canceled");
               }

               body.write(buffer, 0, read);
               // 8388608 is 8 × 1024 × 1024. The check follows the write, so the buffer can pass
               // the cap by up to one 32768-byte chunk before this throws.
               if (body.size() > 8388608) {
                  throw new IOException("Provider response too large");
               }
            }

            byte[] bytes = body.toByteArray();
            // Decoding once over the whole body keeps multibyte characters intact when a chunk
            // boundary splits them.
            String text = new String(bytes, charset);
            page = new Scrapers$Page(responseCode, retryAfter, text);
         }
      } finally {
         // Runs on every path, including the early error return and the cancel or size exceptions.
         connection.disconnect();
      }

      return page;
   }

   /**
    * classId 6 returns the Track unchanged, 9 rebuilds a Cue from a Bundle and 10 flattens a Cue
    * into one. Any other id expects CuesWithTiming.
    */
   @Override
   public Object apply(Object input) {
      switch(this.classId) {
      case 6:
         Track track = (Track)input;
         return track;
      case 9: {
         // Rebuilds a Cue from its bundled form.
         Bundle bundle = (Bundle)input;
         CharSequence text = bundle.getCharSequence(Cue.FIELD_TEXT);
         if (text != null) {
            ArrayList<Bundle> customSpans = bundle.getParcelableArrayList(Cue.FIELD_CUSTOM_SPANS);
            if (customSpans != null) {
               SpannableString spannable = SpannableString.valueOf(text);

               // Type codes must match those written in case 10: 1 ruby, 2 emphasis, 3
               // horizontal-in-vertical, 4 voice. A missing type reads as -1 and, like any unknown
               // code, is skipped.
               for (Bundle spanBundle : customSpans) {
                  int start = spanBundle.getInt(CustomSpanBundler.FIELD_START_INDEX);
                  int end = spanBundle.getInt(CustomSpanBundler.FIELD_END_INDEX);
                  int flags = spanBundle.getInt(CustomSpanBundler.FIELD_FLAGS);
                  int type = spanBundle.getInt(CustomSpanBundler.FIELD_TYPE, -1);
                  Bundle params = spanBundle.getBundle(CustomSpanBundler.FIELD_PARAMS);
                  if (type != 1) {
                     if (type != 2) {
                        if (type != 3) {
                           if (type == 4) {
                              // A voice span with no params or no name throws NullPointerException
                              // rather than being dropped; ruby and emphasis spans behave the same
                              // way.
                              Objects.requireNonNull(params);
                              String name = params.getString(VoiceSpan.FIELD_NAME);
                              VoiceSpan voiceSpan = new VoiceSpan((String)Objects.requireNonNull(name));
                              spannable.setSpan(voiceSpan, start, end, flags);
                           }
                        } else {
                           HorizontalTextInVerticalContextSpan horizontalSpan = new HorizontalTextInVerticalContextSpan();
                           spannable.setSpan(horizontalSpan, start, end, flags);
                        }
                     } else {
                        Objects.requireNonNull(params);
                        int markShape = params.getInt(TextEmphasisSpan.FIELD_MARK_SHAPE);
                        int markFill = params.getInt(TextEmphasisSpan.FIELD_MARK_FILL);
                        int position = params.getInt(TextEmphasisSpan.FIELD_POSITION);
                        TextEmphasisSpan emphasisSpan = new TextEmphasisSpan(markShape, markFill, position);
                        spannable.setSpan(emphasisSpan, start, end, flags);
                     }
                  } else {
                     Objects.requireNonNull(params);
                     String rubyText = params.getString(RubySpan.FIELD_TEXT);
                     Objects.requireNonNull(rubyText);
                     int position = params.getInt(RubySpan.FIELD_POSITION);
                     RubySpan rubySpan = new RubySpan(position, rubyText);
                     spannable.setSpan(rubySpan, start, end, flags);
                  }
               }

               text = spannable;
            }
         }

         Layout.Alignment textAlignment = (Layout.Alignment)bundle.getSerializable(Cue.FIELD_TEXT_ALIGNMENT);
         Layout.Alignment multiRowAlignment = (Layout.Alignment)bundle.getSerializable(Cue.FIELD_MULTI_ROW_ALIGNMENT);

         // A parcelled bitmap takes priority; the byte form is the one case 10 writes.
         Bitmap bitmap = (Bitmap)bundle.getParcelable(Cue.FIELD_BITMAP_PARCELABLE);
         if (bitmap == null) {
            byte[] bitmapBytes = bundle.getByteArray(Cue.FIELD_BITMAP_BYTES);
            if (bitmapBytes != null) {
               bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            }
         }

         // -3.4028235E38F (negative Float.MAX_VALUE) and Integer.MIN_VALUE mark a field as unset.
         float line = -3.4028235E38F;
         int lineType = Integer.MIN_VALUE;
         // The line is taken only when both value and type are present; either one alone leaves
         // both unset. The text size below follows the same rule.
         if (bundle.containsKey(Cue.FIELD_LINE)) {
            String lineTypeKey = Cue.FIELD_LINE_TYPE;
            if (bundle.containsKey(lineTypeKey)) {
               line = bundle.getFloat(Cue.FIELD_LINE);
               lineType = bundle.getInt(lineTypeKey);
            }
         }

         String lineAnchorKey = Cue.FIELD_LINE_ANCHOR;
         int lineAnchor = bundle.containsKey(lineAnchorKey) ? bundle.getInt(lineAnchorKey) : Integer.MIN_VALUE;
         String positionKey = Cue.FIELD_POSITION;
         float position = bundle.containsKey(positionKey) ? bundle.getFloat(positionKey) : -3.4028235E38F;
         String positionAnchorKey = Cue.FIELD_POSITION_ANCHOR;
         int positionAnchor = bundle.containsKey(positionAnchorKey) ? bundle.getInt(positionAnchorKey) : Integer.MIN_VALUE;
         float textSize = -3.4028235E38F;
         int textSizeType = Integer.MIN_VALUE;
         if (bundle.containsKey(Cue.FIELD_TEXT_SIZE)) {
            String textSizeTypeKey = Cue.FIELD_TEXT_SIZE_TYPE;
            if (bundle.containsKey(textSizeTypeKey)) {
               textSize = bundle.getFloat(Cue.FIELD_TEXT_SIZE);
               textSizeType = bundle.getInt(textSizeTypeKey);
            }
         }

         String sizeKey = Cue.FIELD_SIZE;
         float size = bundle.containsKey(sizeKey) ? bundle.getFloat(sizeKey) : -3.4028235E38F;
         String bitmapHeightKey = Cue.FIELD_BITMAP_HEIGHT;
         float bitmapHeight = bundle.containsKey(bitmapHeightKey) ? bundle.getFloat(bitmapHeightKey) : -3.4028235E38F;
         String windowColorKey = Cue.FIELD_WINDOW_COLOR;
         boolean hasWindowColor;
         int windowColor;
         if (bundle.containsKey(windowColorKey)) {
            int color = bundle.getInt(windowColorKey);
            hasWindowColor = true;
            windowColor = color;
         } else {
            hasWindowColor = false;
            // -16777216 is 0xFF000000, opaque black, used when no colour was stored.
            windowColor = -16777216;
         }

         // The window colour only counts as set when a colour was also stored.
         boolean windowColorSet = bundle.getBoolean(Cue.FIELD_WINDOW_COLOR_SET, false) && hasWindowColor;
         String verticalTypeKey = Cue.FIELD_VERTICAL_TYPE;
         int verticalType = bundle.containsKey(verticalTypeKey) ? bundle.getInt(verticalTypeKey) : Integer.MIN_VALUE;
         String shearDegreesKey = Cue.FIELD_SHEAR_DEGREES;
         // Shear defaults to 0 rather than to the unset marker.
         float shearDegrees = bundle.containsKey(shearDegreesKey) ? bundle.getFloat(shearDegreesKey) : 0.0F;
         Cue cue = new Cue(text, textAlignment, multiRowAlignment, bitmap, line, lineType, lineAnchor, position, positionAnchor, textSizeType, textSize, size, bitmapHeight, windowColorSet, windowColor, verticalType, shearDegrees);
         return cue;
      }
      case 10: {
         // Flattens a Cue into a bundle, custom spans included.
         Cue cue = (Cue)input;
         Bundle bundle = new Bundle();
         CharSequence text = cue.text;
         if (text != null) {
            bundle.putCharSequence(Cue.FIELD_TEXT, text);
            if (text instanceof Spanned) {
               Spanned spanned = (Spanned)text;
               ArrayList<Bundle> customSpans = new ArrayList<>();
               for (RubySpan span : spanned.getSpans(0, spanned.length(), RubySpan.class)) {
                  Bundle params = new Bundle();
                  params.putString(RubySpan.FIELD_TEXT, span.rubyText);
                  params.putInt(RubySpan.FIELD_POSITION, span.position);
                  customSpans.add(CustomSpanBundler.spanToBundle(spanned, span, 1, params));
               }
               for (TextEmphasisSpan span : spanned.getSpans(0, spanned.length(), TextEmphasisSpan.class)) {
                  Bundle params = new Bundle();
                  params.putInt(TextEmphasisSpan.FIELD_MARK_SHAPE, span.markShape);
                  params.putInt(TextEmphasisSpan.FIELD_MARK_FILL, span.markFill);
                  params.putInt(TextEmphasisSpan.FIELD_POSITION, span.position);
                  customSpans.add(CustomSpanBundler.spanToBundle(spanned, span, 2, params));
               }
               HorizontalTextInVerticalContextSpan[] horizontalSpans = spanned.getSpans(0, spanned.length(),
                     HorizontalTextInVerticalContextSpan.class);
               for (HorizontalTextInVerticalContextSpan span : horizontalSpans) {
                  customSpans.add(CustomSpanBundler.spanToBundle(spanned, span, 3, null));
               }
               for (VoiceSpan span : spanned.getSpans(0, spanned.length(), VoiceSpan.class)) {
                  Bundle params = new Bundle();
                  params.putString(VoiceSpan.FIELD_NAME, span.name);
                  customSpans.add(CustomSpanBundler.spanToBundle(spanned, span, 4, params));
               }
               // The key is omitted when no custom spans exist, and case 9 then keeps the stored
               // text as it is.
               if (!customSpans.isEmpty()) {
                  bundle.putParcelableArrayList(Cue.FIELD_CUSTOM_SPANS, customSpans);
               }
            }
         }

         bundle.putSerializable(Cue.FIELD_TEXT_ALIGNMENT, cue.textAlignment);
         bundle.putSerializable(Cue.FIELD_MULTI_ROW_ALIGNMENT, cue.multiRowAlignment);
         // Every scalar is written even when unset, so case 9 reads the unset markers back as
         // values. Its containsKey defaults only matter for bundles lacking a key.
         bundle.putFloat(Cue.FIELD_LINE, cue.line);
         bundle.putInt(Cue.FIELD_LINE_TYPE, cue.lineType);
         bundle.putInt(Cue.FIELD_LINE_ANCHOR, cue.lineAnchor);
         bundle.putFloat(Cue.FIELD_POSITION, cue.position);
         bundle.putInt(Cue.FIELD_POSITION_ANCHOR, cue.positionAnchor);
         bundle.putInt(Cue.FIELD_TEXT_SIZE_TYPE, cue.textSizeType);
         bundle.putFloat(Cue.FIELD_TEXT_SIZE, cue.textSize);
         bundle.putFloat(Cue.FIELD_SIZE, cue.size);
         bundle.putFloat(Cue.FIELD_BITMAP_HEIGHT, cue.bitmapHeight);
         bundle.putBoolean(Cue.FIELD_WINDOW_COLOR_SET, cue.windowColorSet);
         bundle.putInt(Cue.FIELD_WINDOW_COLOR, cue.windowColor);
         bundle.putInt(Cue.FIELD_VERTICAL_TYPE, cue.verticalType);
         bundle.putFloat(Cue.FIELD_SHEAR_DEGREES, cue.shearDegrees);
         Bitmap bitmap = cue.bitmap;
         if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            boolean compressed = bitmap.compress(format, 0, stream);
            Log.checkState(compressed);
            bundle.putByteArray(Cue.FIELD_BITMAP_BYTES, stream.toByteArray());
         }

         return bundle;
      }
      default: {
         CuesWithTiming cues = (CuesWithTiming)input;
         long startTimeUs = cues.startTimeUs;
         // -9223372036854775807 is Long.MIN_VALUE + 1, the media3 unset time. An unset start
         // becomes 0.
         long unset = -9223372036854775807L;
         if (startTimeUs == unset) {
            startTimeUs = 0L;
         }

         return startTimeUs;
      }
      }
   }

   /**
    * Each call returns exactly one new extractor; any id not listed gets a WAV extractor.
    */
   @Override
   public Extractor[] createExtractors() {
      switch(this.classId) {
      case 1:
         return new Extractor[]{new AmrExtractor()};
      case 2:
         return new Extractor[]{new FlacExtractor()};
      case 3:
         return new Extractor[]{new FlvExtractor()};
      case 7: {
         OpReorderer reorderer = SubtitleParser$Factory.UNSUPPORTED;
         return new Extractor[]{new Mp4Extractor(16, reorderer)};
      }
      case 8:
         return new Extractor[]{new OggExtractor()};
      case 12:
         return new Extractor[]{new Ac3Extractor()};
      case 13:
         return new Extractor[]{new Ac4Extractor()};
      case 14:
         return new Extractor[]{new AdtsExtractor()};
      case 15:
         return new Extractor[]{new PsExtractor()};
      case 16: {
         OpReorderer reorderer = SubtitleParser$Factory.UNSUPPORTED;
         // A fresh adjuster per call keeps one stream's timestamps from shifting another's.
         TimestampAdjuster adjuster = new TimestampAdjuster(0L);
         ImmutableList$Itr emptyItr = ImmutableList.EMPTY_ITR;
         RegularImmutableList emptyList = RegularImmutableList.EMPTY;
         Net$Response response = new Net$Response(0, emptyList);
         return new Extractor[]{new TsExtractor(1, 1, reorderer, adjuster, response)};
      }
      default:
         return new Extractor[]{new WavExtractor()};
      }
   }

   /**
    * classId 19 starts playback only when not yet started. Any other id requests a stop.
    */
   @Override
   public void run(Effects effects) {
      switch(this.classId) {
      case 19:
         // A negative start time means not yet started, so repeated calls never restart playback.
         if (effects.started < 0L) {
            long now = SystemClock.uptimeMillis();
            effects.play(now, false);
         }

         return;
      default:
         int alive = StageService.alive;
         long now = SystemClock.uptimeMillis();
         boolean stopping = effects.stopping;
         // Only the first stop request sets stopAt, so later calls keep the original stop time.
         if (!stopping) {
            effects.stopping = true;
            effects.stopAt = now;
         }

      }
   }

   /**
    * Fixes classId at 18, which no switch here lists, so every method takes its default branch.
    */
   public ScrapersFunctions(SyncApi api) {
      this.classId = 18;
   }
}
