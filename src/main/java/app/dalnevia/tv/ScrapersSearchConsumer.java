/*
 * Turns fetched result pages into rows for one of two hard-wired sources. The page text goes to
 * Scrapers.candidates under the chosen source name, and Scrapers.single keeps or rejects each
 * candidate against the query and titles. Each accepted row is appended to the list the caller
 * passed in, so one list collects the rows from many pages.
 */
package app.dalnevia.tv;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Parses one fetched page as results from a fixed source and appends accepted rows to the shared
 * list. classId 0 reads the page as limetorrents, any other id as torrentdownload; no years
 * are passed.
 */
public final class ScrapersSearchConsumer implements Consumer {
   public final int classId;
   public final Scrapers.Run run;
   public final Scrapers.Query query;
   public final String title;
   public final String episodeTitle;
   public final List rows;

   @Override
   public final void accept(Object value) {
      String page = (String)value;
      // The two branches differ only in the source name handed to candidates.
      switch(this.classId) {
      case 0:
         Iterator limeCandidates = Scrapers.candidates(this.run, "limetorrents", page).iterator();

         while(limeCandidates.hasNext()) {
            Scrapers.Candidate candidate = (Scrapers.Candidate)limeCandidates.next();
            // The null years array is the difference from the recipe consumer, which passes its
            // stored years here.
            Scrapers.Row row = Scrapers.single(this.query, this.title, this.episodeTitle, (String[])null, candidate);
            if (row != null) {
               this.rows.add(row);
            }
         }

         return;
      default:
         // Every classId other than 0, not just 1, takes this branch.
         Iterator downloadCandidates = Scrapers.candidates(this.run, "torrentdownload", page).iterator();

         while(downloadCandidates.hasNext()) {
            Scrapers.Candidate candidate = (Scrapers.Candidate)downloadCandidates.next();
            Scrapers.Row row = Scrapers.single(this.query, this.title, this.episodeTitle, (String[])null, candidate);
            if (row != null) {
               this.rows.add(row);
            }
         }
      }
   }

   public ScrapersSearchConsumer(final Scrapers.Run run, final Scrapers.Query query, final String title, final String episodeTitle, final List rows, final int classId) {
      this.classId = classId;
      this.run = run;
      this.query = query;
      this.title = title;
      this.episodeTitle = episodeTitle;
      this.rows = rows;
   }
}
