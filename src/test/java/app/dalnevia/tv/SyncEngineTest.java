/*
 * Calls SyncEngine.read directly on a hand-built household and log, then checks how the resulting
 * Change settles against local data. One block from writer "peer.tv" with after 4 carries a single
 * op for key "d|peer". Reading it twice yields one change, because the first read raises that
 * writer's heard mark to 4. settle then picks local or remote by comparing the log's seen print
 * with the print of the local value.
 */
package app.dalnevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    @Test
    public void repeatedBlocksAreDroppedAndTheChangedSideWins() throws Exception {
        SyncState state = new SyncState(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sync"));
        SyncCore core = new SyncCore(state, new SyncApi(), null, new ConnectionReader(null));
        // The core's own houseEngine is used, so the prints from core.house match what the engine
        // records.
        SyncEngine engine = core.houseEngine;
        // No join has run, so the engine's household, device and log are set by hand before read
        // uses them.
        engine.household = new SyncState.Household();
        engine.household.device = "me";
        engine.log = state.channel("h");

        JSONObject theirs = new JSONObject().put("name", "Den").put("form", "tv");
        JSONObject block = new JSONObject().put("by", "peer.tv").put("after", 4)
                .put("ops", new JSONArray().put(new JSONArray().put("d|peer").put(theirs)));
        ArrayList<SyncData.Change> fresh = new ArrayList<>();
        engine.read(block, 5, fresh);
        // The same block again is not above that writer's heard mark.
        engine.read(block, 5, fresh);
        assertEquals(1, fresh.size());
        assertEquals(4L, (long) engine.log.heard.get("peer.tv"));
        SyncData.Change change = fresh.get(0);

        // Nothing here: theirs is kept, and is not pushed back.
        assertSame(theirs, change.settle(null));
        assertFalse(change.wasMine);
        // agreed holds the print of the value settled on, here theirs, for later comparisons.
        assertEquals(core.house.print("d|peer", theirs), (long) engine.agreed.get("d|peer"));

        // Ours unchanged since the relay last had it: theirs wins.
        JSONObject ours = new JSONObject().put("name", "Kitchen").put("form", "tv");
        // When seen equals the print of ours, ours is unchanged since the relay last had it.
        engine.log.seen.put("d|peer", core.house.print("d|peer", ours));
        assertSame(theirs, change.settle(ours));

        // Ours changed since then: ours wins.
        engine.log.seen.put("d|peer", core.house.print("d|peer", new JSONObject().put("name", "Hall")));
        // The seen print now comes from a different object, so ours counts as changed and is kept,
        // and wasMine flips to true.
        assertSame(ours, change.settle(ours));
        assertTrue(change.wasMine);
    }
}
