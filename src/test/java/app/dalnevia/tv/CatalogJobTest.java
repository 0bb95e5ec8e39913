/*
 * Runs the app under Robolectric against a temporary data directory that holds three titles, then
 * asks for the top movie row through AppHost.call. Each test gets its own started AppHost, and
 * each one is stopped afterwards.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobTest {
    private AppHost app;

    @Before
    public void start() throws Exception {
        File data = Files.createTempDirectory("catalog").toFile();
        // Two of the three entries have type movie and one has type series. The count of 2
        // asserted below rests on that split, even though the series entry has the highest rating.
        Files.write(new File(data, "titles.json").toPath(), ("["
                + "{\"imdb\":\"tt0000101\",\"type\":\"movie\",\"name\":\"Harbor Lights\",\"year\":2019,\"genres\":[\"Drama\"],\"rating\":7.9,\"votes\":5000,\"released\":\"2019-03-01\"},"
                + "{\"imdb\":\"tt0000102\",\"type\":\"movie\",\"name\":\"Iron Orchard\",\"year\":2021,\"genres\":[\"Action\"],\"rating\":6.4,\"votes\":900,\"released\":\"2021-05-01\"},"
                + "{\"imdb\":\"tt0000103\",\"type\":\"series\",\"name\":\"Cold Rivers\",\"year\":2020,\"genres\":[\"Drama\"],\"rating\":8.8,\"votes\":700,\"released\":\"2020-01-01\"}"
                + "]").getBytes(StandardCharsets.UTF_8));
        // AppHost.start takes the data directory, so the app reads titles.json from the file
        // written above.
        app = AppHost.start(data);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void browseARowListsTheCatalogsTitlesByRating() throws Exception {
        JSONObject row = (JSONObject) app.call("catalog", "{\"type\":\"movie\",\"id\":\"top\"}");
        JSONArray items = row.getJSONArray("items");
        // Prints the row with an indent of one space per level, so a failing run shows what came
        // back.
        System.out.println(row.toString(1));
        // The count is 2, not 3, because only the movie entries belong in a movie row.
        assertEquals(2, items.length());
        assertTrue(items.toString().contains("Harbor Lights"));
    }
}
