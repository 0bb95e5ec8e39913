package app.dalnevia.tv;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Like the search consumer, but the source name comes from the recipe and the extra terms are
 * passed through to single.
 */
public final class ScrapersRecipeConsumer implements Consumer {
   public final Scrapers.Recipe recipe;
   public final Scrapers.Run run;
   public final Scrapers.Query query;
   public final String firstArg;
   public final String secondArg;
   public final String[] extras;
   public final List rows;

   @Override
   public final void accept(Object value) {
      String page = (String)value;
      Scrapers.Recipe source = this.recipe;
      Iterator candidates = Scrapers.candidates(this.run, source.name, page).iterator();

      while(candidates.hasNext()) {
         Scrapers.Candidate candidate = (Scrapers.Candidate)candidates.next();
         Scrapers.Row row = Scrapers.single(this.query, this.firstArg, this.secondArg, this.extras, candidate);
         // Rejected candidates come back as null and are skipped. The shared list is added to
         // without locking.
         if (row != null) {
            this.rows.add(row);
         }
      }

   }

   public ScrapersRecipeConsumer(final Scrapers.Recipe recipe, final Scrapers.Run run, final Scrapers.Query query, final String firstArg, final String secondArg, final String[] extras, final List rows) {
      this.recipe = recipe;
      this.run = run;
      this.query = query;
      this.firstArg = firstArg;
      this.secondArg = secondArg;
      this.extras = extras;
      this.rows = rows;
   }
}
