/*
 * Checks the per-host request policy: reading Retry-After values, resting a host after failures in
 * a row or when it asks for a pause, the message shown while a host rests, accepting only public
 * HTTPS addresses and steered endpoints, and the cache for public answers. The policy's tuning is
 * static, so the before-hook resets restAfter, restMs and cacheMs and the after-hook restores
 * Control.live and cacheMs. Each test uses host names of its own, so counts kept by one test never
 * reach another.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceRequestPolicyTest {
    private JSONObject control;

    @Before
    public void defaults() {
        control = Control.live;
        // Three failures in a row start a 30 s rest, and answers are cached for 90 s.
        SourceRequestPolicy.restAfter = 3;
        SourceRequestPolicy.restMs = 30_000L;
        SourceRequestPolicy.cacheMs = 90_000L;
    }

    @After
    public void restore() {
        Control.live = control;
        SourceRequestPolicy.cacheMs = 90_000L;
    }

    private static String httpDate(long at) {
        // Builds the GMT date form that a Retry-After header may carry instead of seconds.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(at));
    }

    @Test
    public void retryAfterReadsSecondsOrADate() {
        // The first argument is the fallback, returned for a null, blank, negative or unreadable
        // value.
        assertEquals(7, SourceRequestPolicy.retryAfter(7, null));
        assertEquals(7, SourceRequestPolicy.retryAfter(7, "  "));
        // Surrounding spaces are trimmed, so " 120 " reads as 120 s.
        assertEquals(120, SourceRequestPolicy.retryAfter(7, " 120 "));
        assertEquals(7, SourceRequestPolicy.retryAfter(7, "-5"));
        assertEquals(7, SourceRequestPolicy.retryAfter(7, "soon"));
        int left = SourceRequestPolicy.retryAfter(7, httpDate(System.currentTimeMillis() + 90_000));
        // A date 90 s ahead gives the seconds left. The range 85–90 allows for the time the test
        // takes and for dropped fractions of a second.
        assertTrue("left " + left, left >= 85 && left <= 90);
        // A date already past gives 0, not the fallback.
        assertEquals(0, SourceRequestPolicy.retryAfter(7, httpDate(System.currentTimeMillis() - 60_000)));
    }

    @Test
    public void aHostRestsAfterFailuresInARowOrWhenItAsksForAPause() {
        String host = "rest.example.org";
        assertFalse(SourceRequestPolicy.failed(host));
        assertFalse(SourceRequestPolicy.failed(host));
        // With restAfter at 3, the third failure in a row is the one that reports the host
        // resting.
        assertTrue(SourceRequestPolicy.failed(host));
        int rest = SourceRequestPolicy.cooldown(host);
        // The rest is restMs, 30 s, which may read as 29 once the clock has moved.
        assertTrue("rest " + rest, rest >= 29 && rest <= 30);
        assertTrue(SourceRequestPolicy.troubled(host));
        // The true flag marks a troubled host, and the message says the host isn't answering.
        assertTrue(SourceRequestPolicy.busy(rest, "Torrentio", true).startsWith("Torrentio isn’t answering. Try again in"));

        // A success in between starts the count again.
        String flaky = "flaky.example.org";
        SourceRequestPolicy.failed(flaky);
        SourceRequestPolicy.failed(flaky);
        SourceRequestPolicy.succeeded(flaky);
        // After the success the count restarts, so two more failures do not start a rest.
        assertFalse(SourceRequestPolicy.failed(flaky));
        assertFalse(SourceRequestPolicy.failed(flaky));
        assertEquals(0, SourceRequestPolicy.cooldown(flaky));

        // A pause it asked for is not trouble, and a shorter one never cuts a longer one.
        String busy = "busy.example.org";
        SourceRequestPolicy.limited(120, busy);
        // The later, shorter pause of 5 s leaves the 120 s one in place.
        SourceRequestPolicy.limited(5, busy);
        int pause = SourceRequestPolicy.cooldown(busy);
        assertTrue("pause " + pause, pause >= 119 && pause <= 120);
        assertFalse(SourceRequestPolicy.troubled(busy));
        // 121 s rounds up to 3 minutes, and a host that asked for a pause is reported as busy.
        assertEquals("Busy is busy. Try again in 3 min.", SourceRequestPolicy.busy(121, "Busy", false));
    }

    @Test
    public void onlyPublicHttpsAddressesAreTaken() throws Exception {
        // Spaces are trimmed, the scheme and host are lower-cased and the path is kept.
        assertEquals("https://mirror.example.org/base/", SourceRequestPolicy.publicAddress(" HTTPS://Mirror.Example.ORG/base/ "));
        // A bare host gains a trailing "/".
        assertEquals("https://mirror.example.org/", SourceRequestPolicy.publicAddress("https://mirror.example.org"));
        // Refused are plain http, user info, a port, a query, a fragment, private and loopback
        // addresses, local-only names, a single-label host, a trailing dot, another scheme and
        // null.
        for (String refused : new String[] {"http://mirror.example.org/", "https://user@mirror.example.org/",
                "https://mirror.example.org:8443/", "https://mirror.example.org/?q=1", "https://mirror.example.org/#top",
                "https://10.0.0.1/", "https://[::1]/", "https://localhost/", "https://box.localhost/",
                "https://nas.local/", "https://printer.lan/", "https://db.internal/", "https://tv.home.arpa/",
                "https://intranet/", "https://mirror.example.org./", "ftp://mirror.example.org/", null}) {
            assertNull(refused, SourceRequestPolicy.publicAddress(refused));
        }

        // A steered endpoint must be such an address and end in "/".
        Control.live = new JSONObject().put("endpoints", new JSONObject()
                .put("torrentio", "https://mirror.example.org/t/")
                .put("local", "https://192.168.1.20/")
                .put("noslash", "https://mirror.example.org/t"));
        // The fallback is returned whenever the steered value is missing or fails the checks.
        String fallback = "https://torrentio.strem.fun/";
        assertEquals("https://mirror.example.org/t/", SourceRequestPolicy.endpoint("torrentio", fallback));
        // A private address and a URL without the final "/" are both refused.
        assertEquals(fallback, SourceRequestPolicy.endpoint("local", fallback));
        assertEquals(fallback, SourceRequestPolicy.endpoint("noslash", fallback));
        assertEquals(fallback, SourceRequestPolicy.endpoint("missing", fallback));
    }

    @Test
    public void publicAnswersAreCachedForTheSteeredTime() {
        String url = "https://cache.example.org/a";
        SourceRequestPolicy.cache(url, "one");
        // Within cacheMs (90 s) the stored answer comes back.
        assertEquals("one", SourceRequestPolicy.cached(url));
        // An entry set further ahead than the cache now allows is dropped.
        SourceRequestPolicy.cacheMs = 1_000L;
        // With cacheMs down to 1 s, the stored entry is no longer returned.
        assertNull(SourceRequestPolicy.cached(url));
        // 0 turns the cache off.
        SourceRequestPolicy.cacheMs = 0L;
        // With cacheMs at 0 nothing is kept, so even a fresh entry is not returned.
        SourceRequestPolicy.cache(url, "two");
        assertNull(SourceRequestPolicy.cached(url));
    }
}
