/*
 * Serves several small callback roles from one class chosen by classId: a capped HTTP page fetch,
 * a mapper that passes a Track through or turns subtitle cues into a start time, a factory for a
 * single-format extractor, and a start-or-stop step on an Effects object. Each instance keeps only
 * its fixed classId, so the same object gives the same behaviour on every call. The static fetch
 * shares no state with the instance methods.
 */
package app.dalnevia.tv;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import com.google.common.base.Function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

public final class ScrapersFunctions implements ExtractorsFactory, Function, LaunchScene.Job {
   /**
    * Picks the branch in apply, createExtractors and run; an id not matched in a switch falls to
    * that switch's default branch.
    */
   public final int classId;

   public ScrapersFunctions(final int classId) {
      this.classId = classId;
   }

   /**
    * Loads one page and returns its status, its Retry-After header and its decoded body; run is
    * polled between reads so a cancelled discovery stops the download.
    */
   public static Scrapers.Page fetch(String url, String userAgent, int timeout, Scrapers.Run run) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

      Scrapers.Page page;
      try {
         // With redirects off, a 3xx status reaches the check below and comes back as a Page with
         // an empty body instead of being followed.
         connection.setInstanceFollowRedirects(false);
         connection.setConnectTimeout(timeout);
         connection.setReadTimeout(timeout);
         connection.setRequestProperty("User-Agent", userAgent);
         connection.setRequestProperty("Accept", "*/*");
         int responseCode = connection.getResponseCode();
         String retryAfter = connection.getHeaderField("Retry-After");
         // Error and redirect statuses skip reading the body, but their code and Retry-After still
         // reach the caller.
         if (responseCode >= 300) {
            return new Scrapers.Page(responseCode, retryAfter, "");
         }

         Charset charset = StandardCharsets.UTF_8;
         // String.valueOf turns a missing content type into the text "null", so the matcher never
         // sees null and simply finds no charset.
         String contentType = String.valueOf(connection.getContentType());
         Matcher matcher = Scrapers.CHARSET.matcher(contentType);
         if (matcher.find()) {
            try {
               charset = Charset.forName(matcher.group(1));
            } catch (RuntimeException ignored) {
               // An unknown charset keeps the UTF-8 default.
            }
         }

         try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];

            int read;
            while((read = input.read(buffer)) != -1) {
               // Cancellation is checked once per buffer of up to 32768 bytes, after that chunk
               // has been read but before it is kept.
               if (run.stopped()) {
                  throw new IOException("Discovery canceled");
               }

               body.write(buffer, 0, read);
               // The size check comes after the write, so the body may pass 8388608 bytes by up to
               // one chunk before the exception is thrown and the read is abandoned.
               if (body.size() > 8388608) {
                  throw new IOException("Provider response too large");
               }
            }

            String text = new String(body.toByteArray(), charset);
            page = new Scrapers.Page(responseCode, retryAfter, text);
         }
      } finally {
         // Runs on every path, including the early return and both IOExceptions, so the connection
         // is always released.
         connection.disconnect();
      }

      return page;
   }

   /**
    * classId 6 returns the Track unchanged. Any other id expects CuesWithTiming.
    */
   @Override
   public Object apply(Object input) {
      switch(this.classId) {
      case 6:
         return (Track)input;
      default: {
         CuesWithTiming cues = (CuesWithTiming)input;
         long startTimeUs = cues.startTimeUs;
         // An unset start (C.TIME_UNSET) becomes 0.
         if (startTimeUs == C.TIME_UNSET) {
            startTimeUs = 0L;
         }

         // The start time goes back as a boxed Long in microseconds.
         return startTimeUs;
      }
      }
   }

   @Override
   public Extractor[] createExtractors() {
      // Each call builds a new extractor, so callers never share extractor state; ids 0, 6, 18, 19
      // and all other unlisted ids get a WavExtractor.
      switch(this.classId) {
      case 1:
         return new Extractor[]{new AmrExtractor()};
      case 2:
         return new Extractor[]{new FlacExtractor()};
      case 3:
         return new Extractor[]{new FlvExtractor()};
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
      default:
         return new Extractor[]{new WavExtractor()};
      }
   }

   @Override
   public void run(Effects effects) {
      switch(this.classId) {
      case 19:
         // A negative started value means playback has not begun, so repeated runs start it only
         // once.
         if (effects.started < 0L) {
            effects.play(SystemClock.uptimeMillis(), false);
         }

         return;
      default:
         long now = SystemClock.uptimeMillis();
         // The stopping flag makes the stop time stick to the first call; later runs leave stopAt
         // unchanged.
         if (!effects.stopping) {
            effects.stopping = true;
            effects.stopAt = now;
         }

      }
   }

   /**
    * The api argument is not stored; classId 18 matches no case, so every method takes its default
    * branch.
    */
   public ScrapersFunctions(SyncApi api) {
      this.classId = 18;
   }
}
