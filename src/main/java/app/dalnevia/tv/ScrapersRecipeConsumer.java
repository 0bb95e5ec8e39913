/*
 * Turns one fetched page into result rows for a source described by a recipe: Scrapers.candidates
 * parses the page under the recipe's name, Scrapers.single checks each candidate against the
 * query, titles and years, and each match is appended to the shared list.
 */
package app.dalnevia.tv;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Like the search consumer, but the source name comes from the recipe and the years are
 * passed through to single.
 */
public final class ScrapersRecipeConsumer implements Consumer {
   public final Scrapers.Recipe recipe;
   public final Scrapers.Run run;
   public final Scrapers.Query query;
   public final String title;
   public final String episodeTitle;
   public final String[] years;
   /**
    * The caller's list, appended to in place, so every page passed to accept adds to the same
    * list.
    */
   public final List rows;

   @Override
   public final void accept(Object value) {
      String page = (String)value;
      Iterator candidates = Scrapers.candidates(this.run, this.recipe.name, page).iterator();

      while(candidates.hasNext()) {
         Scrapers.Candidate candidate = (Scrapers.Candidate)candidates.next();
         Scrapers.Row row = Scrapers.single(this.query, this.title, this.episodeTitle, this.years, candidate);
         // A null from single means the candidate did not match and is dropped.
         if (row != null) {
            this.rows.add(row);
         }
      }

   }

   public ScrapersRecipeConsumer(final Scrapers.Recipe recipe, final Scrapers.Run run, final Scrapers.Query query, final String title, final String episodeTitle, final String[] years, final List rows) {
      this.recipe = recipe;
      this.run = run;
      this.query = query;
      this.title = title;
      this.episodeTitle = episodeTitle;
      this.years = years;
      this.rows = rows;
   }
}
