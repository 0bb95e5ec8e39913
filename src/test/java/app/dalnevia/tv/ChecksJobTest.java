package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quick checks: the page starts a run, answers its page step, and can stop one. */
@RunWith(RobolectricTestRunner.class)
public class ChecksJobTest {
    private AppHost app;

    @Before
    public void start() throws Exception {
        app = AppHost.start(null);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** The checkStep events of one run so far, as "step:state". */
    private List<String> steps(int run) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object e : app.events("checkStep")) {
            JSONObject step = (JSONObject) e;
            if (step.getInt("run") == run) out.add(step.getString("step") + ":" + step.getString("state"));
        }
        return out;
    }

    private void await(int run, String what, long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        while (!steps(run).contains(what) && System.currentTimeMillis() < until) app.idle(50);
        assertTrue(what + " in " + steps(run), steps(run).contains(what));
    }

    @Test
    public void aRunChecksThePageAndTheNetworkStepByStep() throws Exception {
        // Steps follow the app's order; an unknown one is dropped, a repeat collapses, base is always first.
        JSONObject started = (JSONObject) app.call("checkStart", "{\"steps\":[\"network\",\"script\",\"bogus\",\"script\"]}");
        int run = started.getInt("run");
        assertEquals(new JSONArray("[\"base\",\"script\",\"network\"]").toString(), started.getJSONArray("steps").toString());

        await(run, "script:page", 10000);
        // An answer for another step is ignored; the one asked for carries only its numbers.
        app.call("checkPage", "{\"run\":" + run + ",\"step\":\"speed\",\"result\":{\"fps\":1}}");
        app.call("checkPage", "{\"run\":" + run + ",\"step\":\"script\",\"result\":{\"fps\":58.5,\"nodes\":420,\"name\":\"x\",\"deep\":{\"ms\":12}}}");
        await(run, "network:done", 20000);
        assertEquals(List.of("base:running", "base:done", "script:running", "script:page", "script:done",
                "network:running", "network:done"), steps(run));

        JSONObject results = Recs.check.results;
        assertEquals("{\"fps\":58.5,\"nodes\":420,\"deep\":{\"ms\":12}}", results.getJSONObject("script").getJSONObject("page").toString());
        // Every host answered over TLS through the stubs: the app's own first, then the fixed ones.
        JSONArray hosts = results.getJSONObject("network").getJSONArray("hosts");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject host = hosts.getJSONObject(i);
            names.add(host.getString("host"));
            assertFalse(host.toString(), host.has("failed"));
            assertTrue(host.toString(), host.has("tls") && host.has("status"));
        }
        assertTrue(names.toString(), names.containsAll(List.of("connectivitycheck.gstatic.com", "v3-cinemeta.strem.io",
                "torrentio.strem.fun", "graphql.imdb.com", "images.metahub.space")));
        assertTrue(hosts.getJSONObject(0).optBoolean("own"));
    }

    @Test
    public void aStoppedRunStops() throws Exception {
        int run = ((JSONObject) app.call("checkStart", "{\"steps\":[\"speed\"]}")).getInt("run");
        await(run, "speed:running", 10000);
        // A stop for another run leaves this one going.
        app.call("checkStop", "{\"run\":" + (run + 7) + "}");
        assertFalse(Recs.check.stopped);
        app.call("checkStop", "{\"run\":" + run + "}");
        await(run, "speed:stopped", 10000);
        assertFalse(steps(run).contains("speed:done"));
    }
}
