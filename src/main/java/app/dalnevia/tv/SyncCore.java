package app.dalnevia.tv;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Household sync: two SyncEngines, one for the house channel and one for the
// library, and the lifecycle around them: invite, join, leave, devices and the
// sync pass.
public final class SyncCore {

  // Building blocks ------------------------------------------------------------------------

  final SyncState state;
  final SyncApi api;
  private final Sync events;                              // the Sync this core reports to
  volatile String form = "";                              // this device's client kind

  final House house = new House();
  final SyncEngine houseEngine;
  final SyncEngine appEngine;
  private final List<SyncEngine> engines;

  public int devices;                                     // household size, as of the last pull
                                                          // or device list
  public boolean unreadable;       // the last pass met records it could not open

  SyncCore(SyncState state, SyncApi api, SyncLibrary library, ConnectionReader keys) {
    this.state = state;
    this.api = api;
    this.events = keys.sync;
    houseEngine = new SyncEngine(house, api, state, "tv");
    appEngine = new SyncEngine(library, api, state, "tv");
    // Order matters: pass and pull walk the house engine before the library, so each round applies
    // house records such as the rejoin secret and key sharing first.
    engines = Arrays.asList(houseEngine, appEngine);
  }

  // Lifecycle: invite / join / leave / devices / pass ---------------------------------------

  /** A household record for this device, with a fresh device id and token. */
  private static SyncState.Household newDevice(String id, String key, String rejoin, String name) {
    var h = new SyncState.Household();
    h.id = id;
    h.key = key;
    h.rejoin = rejoin;
    h.shareKeys = false;
    h.device = Ui.randomHex(16);
    h.token = Ui.randomHex(32);
    h.name = name;
    return h;
  }

  /**
   * 31 characters, without I, L, O, 0 or 1; an 8-character code is one of 31^8.
   */
  private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
  private static final int CODE_LEN = 8;
  private static final int SECRET_BYTES = 32;
  private static final int MAX_SALT_TRIES = 4;
  private static final int APPLY_CHUNK = 150;
  private static final String PROFILE = "d|";
  private static final String KEYS = "o|keys";
  private static final String REJOIN = "r";
  private static final String LINK_PREFIX = "dalnevia-link://j/";          // the scheme Sync.incoming takes
  private static final String LINK_PREFIX2 = "https://dalnevia.example/sync/j#";

  public void forget() {
    state.forget();
    for (var engine : engines) {
      // MIN_VALUE makes the next pass look at everything again; a null log is reloaded by pass.
      engine.log = null; engine.lookedAt = Long.MIN_VALUE; engine.agreed.clear();
    }
  }

  /** One invite slot: the body boxed under a key derived from the secret, with
      the hash of the proof that redeems it. */
  private static JSONObject part(String slot, JSONObject body, byte[] salt) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
    // Box key and proof come from the same secret under different labels; the relay keeps only the
    // proof's hash, and the redeeming device sends the proof itself.
    byte[] k = Ui.derive("box", salt);
    return SyncApi.fields("slot", slot,
        "proof_hash", Ui.textHash(Ui.hex(Ui.derive("proof", salt))),
        "blob", Ui.box("dalnevia-invite", body, k));
  }

  /** Create the household if needed, post an invite and return the pieces the
      caller shows: an 8-character code and the link. The code is registered
      with the relay only when solo. */
  @SuppressWarnings("BooleanParameter")
  public String[] invite(String device, Boolean sendKeys, boolean solo) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException,
      JSONException {
    boolean fresh = state.household() == null;
    var h = state.household();
    if (h == null) {
      h = newDevice(Ui.randomHex(16), Ui.randomHex(32), Ui.randomHex(32), device);
      api.call("create", null, SyncApi.fields(
          "hh", h.id, "did", h.device, "token_hash", Ui.textHash(h.token),
          "rejoin_hash", Ui.textHash(h.rejoin)));
      state.save(h);
    }
    // Flips "alone" two ways only: an alone household invited without solo stops being alone, and
    // a household created by this very call with solo becomes alone. A household already shared
    // never goes back.
    if (h.alone ? !solo : fresh && solo) { h.alone = !h.alone; state.save(h); }
    // Null leaves sharing as it is; otherwise setShareKeys runs when either flag differs, and h is
    // read again from state afterwards.
    if (sendKeys != null && (sendKeys != h.shareKeys || sendKeys != h.sendKeys)) {
      setShareKeys(sendKeys); h = state.household();
    }
    var body = SyncApi.fields("hh", h.id, "key", h.key, "rejoin", h.rejoin, "gen", h.gen,
        "keys", h.shareKeys);
    // Each attempt draws a new code, link salt and secret; only "taken" retries, and the refusal
    // to the fourth call is thrown.
    for (int attempt = 0; ; attempt++) {
      var code = new StringBuilder();
      for (int i = 0; i < CODE_LEN; i++) {
        code.append(CODE_ALPHABET.charAt(
            SyncCrypto.Holder.RANDOM.nextInt(CODE_ALPHABET.length())));
      }
      var salt = Ui.randomHex(16);
      var secret = new byte[SECRET_BYTES]; SyncCrypto.Holder.RANDOM.nextBytes(secret);
      var request = SyncApi.fields("qr", part(salt, body, secret));
      if (solo) {
        var salts = api.call("salts", null, new JSONObject());
        // On "full" the code is stretched with the relay's first listed salt, the one a joining
        // device tries first.
        var csalt = salts.optBoolean("full")
            ? salts.getJSONArray("salts").getString(0) : Ui.randomHex(16);
        var ckey = Ui.stretch(code.toString(), csalt);
        request.put("code", part(
            Ui.hex(Ui.derive("slot", ckey)).substring(0, 32),
            body, ckey).put("salt", csalt));
      }
      try {
        api.call("invite", h.auth(), request);
      } catch (SyncApi.Refused e) {
        if (!e.why.equals("taken") || attempt >= 3) throw e;
        continue;                                         // code collision: new code, same invite
      }
      // Join accepts only 32 hex characters, a dot and 64 hex characters here. The secret never
      // goes to the relay, only the hash of a proof derived from it.
      return new String[] {code.toString(),
          LINK_PREFIX + salt + "." + Ui.hex(secret)};
    }
  }

  /** Join a household from an invite link or an 8-character code. */
  public void join(String input, String device) throws IOException, GeneralSecurityException,
      JSONException {
    if (input.startsWith(LINK_PREFIX) || input.startsWith(LINK_PREFIX2)) {
      var body = input.substring(input.startsWith(LINK_PREFIX)
          ? LINK_PREFIX.length() : LINK_PREFIX2.length());
      if (!body.matches("[a-f0-9]{32}\\.[a-f0-9]{64}")) {
        throw new IllegalArgumentException("not a link");
      }
      var slot = body.substring(0, 32);
      // Skips the dot after the 32-character slot.
      joined(Ui.unhex(body.substring(33)), slot, device);
      return;
    }
    // A code: normalize the way a person would type it.
    var norm = new StringBuilder();
    // Upper-cases, keeps alphabet characters and drops spaces, dashes and other punctuation, so
    // "abcd-efgh" reads as "ABCDEFGH". Any other letter or digit, such as I, L, O, 0 or 1, rejects
    // the whole input.
    for (char c : input.toUpperCase(Locale.ROOT).toCharArray()) {
      if (CODE_ALPHABET.indexOf(c) >= 0) norm.append(c);
      else if (Character.isLetterOrDigit(c)) { norm = null; break; }
    }
    if (norm == null || norm.length() != CODE_LEN) {
      throw new IllegalArgumentException("not a code");
    }
    var code = norm.toString();
    var salts = api.call("salts", null, new JSONObject()).getJSONArray("salts");
    // Each try stretches the code with one of the relay's salts, at most MAX_SALT_TRIES; only "no
    // invite" moves on to the next.
    for (int i = 0; i < Math.min(salts.length(), MAX_SALT_TRIES); i++) {
      var ckey = Ui.stretch(code, salts.getString(i));
      try {
        joined(ckey,
            Ui.hex(Ui.derive("slot", ckey)).substring(0, 32), device);
        return;
      } catch (SyncApi.Refused e) {
        if (!e.why.equals("no invite")) throw e;
      }
    }
    throw new SyncApi.Refused(404, "no invite");
  }

  private void joined(byte[] secret, String slot, String device) throws IOException,
      GeneralSecurityException, JSONException {
    var old = state.household();
    // Device id and token are fresh; household fields stay empty until the invite is opened. Only
    // the token's hash leaves the device.
    var fresh = newDevice("", "", "", device);            // id filled in below
    var redeem = SyncApi.fields("slot", slot,
        "proof", Ui.hex(Ui.derive("proof", secret)),
        "did", fresh.device, "token_hash", Ui.textHash(fresh.token));
    var reply = api.call("join", null, redeem);
    var invite = Ui.unbox(Ui.derive("box", secret),
        reply.getString("blob"), "dalnevia-invite");
    fresh.id = invite.getString("hh");
    fresh.key = invite.getString("key");
    fresh.rejoin = invite.getString("rejoin");
    fresh.gen = invite.optInt("gen");
    fresh.shareKeys = invite.optBoolean("keys");
    // Already a member: the old record stays and the seat just redeemed is removed, best effort.
    if (old != null && old.id.equals(fresh.id)) {         // already in this household: drop the
      try { api.call("remove", fresh.auth(), SyncApi.fields("did", fresh.device)); }  // new seat
      catch (IOException ignored) {}
      return;
    }
    if (old != null) {                                    // switching: take the old seat out
      try { api.call("remove", old.auth(), SyncApi.fields("did", old.device)); }
      catch (IOException ignored) {}
    }
    // Wipes the old household's sync state before the new record is saved, so no old channel log
    // is reused.
    forget();
    state.save(fresh);
  }

  /** Drop the household on this device, wipe its sync data and tell the surface. */
  public void leave(String reason) {
    forget();
    Sync sync = events;
    try {
      // A failure to mark the kept state is ignored so the surface is still told.
      sync.state().keep(sync.state().keep().put("removed", true));
    } catch (Exception ignored) {}
    sync.readKept();
    sync.event("syncRemoved", new JSONObject());
    Telemetry.add(1, "sync.left.".concat(reason));
  }

  /** Every seat-holder's name and form, for the screen's list. */
  public org.json.JSONArray listDevices() throws IOException, JSONException {
    var h = state.household();
    var out = new org.json.JSONArray();
    if (h == null) return out;
    var reply = api.call("devices", h.auth(), new JSONObject());
    var hs = state.house();
    var list = reply.getJSONArray("devices");
    long today = reply.getLong("today");
    for (int i = 0; i < list.length(); i++) {
      var d = list.getJSONObject(i);
      var id = d.getString("id");
      var p = hs.optJSONObject(PROFILE + id);
      out.put(SyncApi.fields("id", id, "name", p == null ? "" : p.optString("name"),
          "form", p == null ? "" : p.optString("form"), "me", id.equals(h.device),
          "seenDays", today - d.getLong("seen")));
    }
    devices = list.length();
    return out;
  }

  /** One sync pass: pull every channel and send local edits; pull and send once
      more when an edit lost a race. */
  public void pass() throws IOException, GeneralSecurityException, JSONException {
    var h = state.household();
    if (h == null) return;
    for (var engine : engines) {
      engine.household = h;
      // Forget leaves log null; it is loaded here on first use.
      if (engine.log == null) {
        var channel = engine.data.channel();
        engine.log = engine.state.channel(channel);
      }
      if (!h.id.equals(engine.log.household)) {           // another household left local rows behind
        var log = engine.log;
        var household = h.id;
        log.restart();
        log.household = household; log.gone.clear(); log.before.clear();
        log.carry.clear();
        engine.lookedAt = Long.MIN_VALUE; engine.agreed.clear();
      }
      if (!engine.log.carry.isEmpty()) {                  // drop carries the data no longer keeps
        engine.log.carry.keySet().removeIf(k -> !engine.data.carried(k));
      }
      engine.beaten = false; engine.unreadable = false; engine.sent = 0; engine.took = 0;
    }
    if (!h.alone) house.named(h);                         // tell the others our name
    if (!pull(h)) return;                                 // nothing to sync with
    for (var engine : engines) engine.send();
    // The extra pull and send happen once, however often an edit loses.
    if (houseEngine.beaten || appEngine.beaten) {         // one more pass when an edit needs it
      if (!pull(h)) return; for (var engine : engines) engine.send();
    }
    unreadable = houseEngine.unreadable || appEngine.unreadable;
    Telemetry.add(1, "sync.pass");
    Telemetry.add(houseEngine.took + appEngine.took, "sync.items.in");
    Telemetry.add(houseEngine.sent + appEngine.sent, "sync.items.out");
  }

  /** Pull and apply, looping while the relay reports more, twelve rounds at most.
      False when the household is gone or no other device has joined yet. */
  private boolean pull(SyncState.Household h) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException,
      JSONException {
    for (int round = 0, repaired = 0; round < 12; round++) {
      // One round trip for every channel: its cursor and the mark of the last
      // record read.
      var after = new JSONObject();
      var marks = new JSONObject();
      for (var e : engines) {
        after.put(e.log.name, e.log.cursor);
        marks.put(e.log.name, e.log.mark);
      }
      JSONObject reply;
      try {
        // The house log's epoch speaks for every channel; all logs hold the reply's epoch once a
        // round has checked them.
        reply = api.call("pull", h.auth(), SyncApi.fields("after", after, "marks", marks,
            "epoch", houseEngine.log.epoch));
      } catch (SyncApi.Refused e) {
        // The relay lost the household or this seat: re-create the household
        // from the local record, or rejoin with the rejoin secret. One repair
        // per pull.
        if (repaired == 0) try {
          // Repair by refusal: "unknown device" rejoins this seat; "no household" re-creates the
          // household under the same id, hashes and generation, and rejoins if it turns out to
          // exist; "deleted" leaves. A "wrong" rejoin secret means the seat is gone and this
          // device leaves.
          boolean rejoin = e.why.equals("unknown device");
          if (e.why.equals("deleted")) {
            leave("deleted");
          } else if (e.why.equals("no household")) {
            try {
              api.call("create", null, SyncApi.fields("hh", h.id, "did", h.device,
                  "token_hash", Ui.textHash(h.token),
                  "rejoin_hash", Ui.textHash(h.rejoin), "gen", h.gen, "again", true,
                  "stay", stayers()));
              repaired++;
              continue;
            } catch (SyncApi.Refused again) {
              if (again.why.equals("deleted")) leave("deleted");
              else if (!again.why.equals("exists")) throw again;
              else rejoin = true;                         // the household is there: rejoin it
            }
          }
          if (rejoin) {
            try {
              api.call("rejoin", null, SyncApi.fields("hh", h.id, "did", h.device,
                  "token_hash", Ui.textHash(h.token), "rejoin", h.rejoin,
                  "gen", h.gen, "stay", stayers()));
              repaired++;
              continue;
            } catch (SyncApi.Refused again) {
              if (!again.why.equals("wrong")) throw again;
              leave("removed");                           // our seat is truly gone
            }
          }
        } catch (SyncApi.Refused ignored) {
          // A failed repair falls through: the original refusal stands while
          // the household does.
        }
        // After a leave the household is gone and pull returns false; otherwise the first refusal
        // is rethrown.
        if (state.household() != null) throw e;
        return false;
      }
      devices = reply.getInt("devices");
      // While alone, a relay count under two makes pull return false, so pass sends nothing.
      if (h.alone) {                 // the relay knows about others now — we are not alone
        if (devices < 2) return false;
        h.alone = false; state.save(h);
        house.named(h);              // surface our name, so nobody sees a blank device
      }
      // A log with no epoch yet adopts the relay's without a restart. A changed epoch restarts the
      // log and forgets what the engine looked at, and the round pulls again from the new start.
      // Every engine is checked, not just the first that differs, so all adopt the epoch in the
      // same round.
      boolean same = true;
      for (var e : engines) {
        var ep = reply.getString("epoch");
        boolean ok;
        if (ep.equals(e.log.epoch)) {
          ok = true;
        } else {
          ok = e.log.epoch.isEmpty();    // first-ever epoch is not a reset
          if (!ok) {
            e.log.restart(); e.lookedAt = Long.MIN_VALUE; e.agreed.clear();
          }
          e.log.epoch = ep;
        }
        same &= ok;
      }
      if (!same) continue;                                // pull again from the new epoch's start
      var ch = reply.getJSONObject("ch");
      long now = reply.getLong("now");
      long nowMs = System.currentTimeMillis();
      boolean more = false;
      for (var engine : engines) {
        var entry = ch.getJSONObject(engine.log.name);
        engine.head = entry.getLong("head");
        engine.bytes = entry.optLong("bytes");
        var changes = new ArrayList<SyncData.Change>();
        // A record that cannot be opened stops this channel where it is,
        // unless strike() lets the cursor move past it.
        boolean stuck = false;
        long landed = engine.log.cursor;                  // the last record read
        String place = engine.log.mark;                   // hash of the last record read
        var key = engine.dataKey();
        var snap = entry.optJSONObject("snapshot");
        if (snap != null) {
          long seq = snap.getLong("seq");
          try {
            engine.read(Ui.unbox(key, snap.getString("blob"),
                engine.about("snapshot")), 0, changes);
            landed = seq;
          } catch (Exception e) {
            engine.unreadable = true;
            // True gives this record up and lets the cursor pass it; false leaves the channel
            // stuck before it, skips the remaining batches and stops this channel asking for more.
            if (!engine.strike(seq)) stuck = true; else landed = seq;
          }
          // The mark is the first 16 hex characters of the blob's hash, taken only when the cursor
          // moved onto this record.
          if (landed == seq) place = Ui.textHash(snap.getString("blob")).substring(0, 16);
        }
        var batches = entry.getJSONArray("batches");
        for (int i = 0; i < batches.length() && !stuck; i++) {
          var batch = batches.getJSONObject(i);
          long seq = batch.getLong("seq");
          try {
            long at = batch.optLong("at");
            // Moves the relay's "at" onto this device's clock by its gap to the relay's "now",
            // capped at local time. With now 1000, at 400 and nowMs 5000 the base is 4400; an "at"
            // of 1200 gives 5000, not 5200. A batch without "at" counts as written at relay time
            // 0.
            long base = Math.min(nowMs, nowMs - (now - at));    // local clock
            engine.read(Ui.unbox(key, batch.getString("blob"),
                engine.about("batch")), base, changes);
            landed = seq;
          } catch (Exception e) {
            engine.unreadable = true;
            if (!engine.strike(seq)) stuck = true; else landed = seq;
          }
          if (landed == seq) place = Ui.textHash(batch.getString("blob")).substring(0, 16);
        }
        var log = engine.log;
        // A fresh channel whose data meets what was fetched drops its pending deletions.
        if (log.cursor == 0 && log.fresh && log.before.isEmpty() && !changes.isEmpty()
            && engine.data.meet(changes)) {
          engine.log.gone.clear();
          engine.state.save(engine.log);
        }
        // Applies in chunks of APPLY_CHUNK: 320 changes go in as 150, 150 and 20, so one bad
        // change sends only its own chunk down the one-by-one path.
        for (int i = 0; i < changes.size(); i += APPLY_CHUNK) {
          var part = changes.subList(i, Math.min(changes.size(), i + APPLY_CHUNK));
          try {
            engine.data.apply(part);
          } catch (Exception e) {
            // A failing chunk counts a strike against the cursor. Out of
            // strikes: reload the channel, keep its strike count and rethrow.
            // Otherwise apply one change at a time and hold back those that fail.
            engine.unreadable = true;
            // The strike counts against the cursor from before this round, since the cursor moves
            // only at the end. Out of strikes, the channel is reloaded from state with the
            // household id and strike count carried over, saved, and the error rethrown; this
            // round does not advance the cursor.
            if (!engine.strike(engine.log.cursor)) {
              long badSeq = engine.log.badSeq;
              int badTries = engine.log.badTries;
              var channel = engine.state.channel(engine.data.channel());
              engine.log = channel;
              channel.household = engine.household.id;
              channel.badSeq = badSeq;
              channel.badTries = badTries;
              engine.state.save(channel);
              throw e;
            }
            // Changes that still fail alone are marked unsettled: they are not counted and get no
            // tombstone or carry.
            for (var c : part) try {
              engine.data.apply(Collections.singletonList(c));
            } catch (Exception ignored) { c.settled = false; }       // held for later
          }
          int done = engine.took;
          for (var c : part) {                            // Record what settled: a tombstone for a
            if (!c.settled) continue;                     // removal, a boxed carry for a kept
            done++;                                       // record the data carries.
            // Tombstones are stamped with landed, the last record read this round, not the record
            // each change came from.
            if (c.incoming == null) engine.log.tomb(landed, c.key);
            else engine.log.tombs.remove(c.key);
            if (c.incoming == null) engine.log.carry.remove(c.key);
            else if (engine.data.carried(c.key)) {
              engine.log.carry.put(c.key, Ui.box(
                  engine.carryAbout(), c.incoming, engine.dataKey()));
            }
          }
          engine.took = done;
        }
        // Cursor and mark move only after every chunk applied or was held back; a rethrow above
        // leaves them where they were.
        engine.log.cursor = landed; engine.log.mark = place;
        if (engine.unheard) {
          engine.unheard = false;
          engine.log.seen.clear(); engine.lookedAt = Long.MIN_VALUE;  // everything gets looked at again
        }
        engine.state.save(engine.log);
        if (!stuck && entry.optBoolean("more")) more = true;
      }
      // Any channel with more starts a round that pulls every channel again.
      if (more) continue;
      return true;
    }
    // After twelve rounds pull returns true even when the relay still has more; the rest waits for
    // the next pass.
    return true;
  }

  public void setShareKeys(boolean on) throws IOException, JSONException {
    var h = state.household();
    if (h == null) return;
    // Both flags change together here; a remote keys record only sets shareKeys and can only clear
    // sendKeys.
    h.sendKeys = on; h.shareKeys = on;                    // this device acts by the change now
    state.save(h);
    house.put(KEYS, SyncApi.fields("on", on));
    // Turning sharing on clears seen so the library is looked at again; turning it off leaves seen
    // alone.
    if (on) {                             // let the app channel look at its records again
      var log = appEngine.log;
      if (log == null) appEngine.log = log = appEngine.state.channel(appEngine.data.channel());
      log.seen.keySet().removeIf(k -> true);
      appEngine.lookedAt = Long.MIN_VALUE;
      appEngine.state.save(log);
    }
  }

  /** Device ids with a profile in the house, sent along on a repair. */
  private org.json.JSONArray stayers() {
    var stay = new org.json.JSONArray();
    var hs = state.house();
    var ids = hs.keys();
    while (ids.hasNext()) {
      var k = ids.next();
      if (k.startsWith(PROFILE)) stay.put(k.substring(PROFILE.length()));
    }
    return stay;
  }

  /** Take this device's seat out, best effort, and forget the household. */
  public void unlink() {
    var h = state.household();
    if (h != null) {
      try { api.call("remove", h.auth(), SyncApi.fields("did", h.device)); }
      catch (IOException ignored) {}
    }
    forget();
  }

  /** The house channel: device profiles and household settings, one record per
      key in the state's house object. */
  class House implements SyncData {

    final SyncCore core = SyncCore.this;
    long revision;                                        // bumped on every local put

    @Override
    public String channel() { return "h"; }

    @Override
    public long revision() { return revision; }

    @Override
    public LinkedHashMap<String, JSONObject> items() throws JSONException {
      var out = new LinkedHashMap<String, JSONObject>();
      var hs = state.house();
      for (var it = hs.keys(); it.hasNext();) {
        var k = it.next(); out.put(k, hs.getJSONObject(k));
      }
      return out;
    }

    @Override
    public JSONObject merge(String key, JSONObject ours, JSONObject theirs,
        boolean oursNewer, boolean theirsNewer) {
      // Ours is kept whenever oursNewer, even if theirs is newer too; otherwise theirs wins, ties
      // included.
      return oursNewer ? ours : theirs;   // the newer side wins
    }

    @Override
    public long print(String key, JSONObject value) {
      // The print covers name, form, "s" and "on" only; a change to any other field leaves it the
      // same.
      return Qr.print(value.optString("name") + "|" + value.optString("form")
          + "|" + value.optString("s") + "|" + value.optBoolean("on"));
    }

    /** "d|<device>" — a device profile: name and form, shown in the device list. */
    void named(SyncState.Household h) throws IOException, JSONException {
      var key = PROFILE + h.device;
      var cur = state.house().optJSONObject(key);
      // Writes only when name or form changed, so revision does not move on a pass with nothing
      // new.
      if (cur == null || !h.name.equals(cur.optString("name"))
          || !form.equals(cur.optString("form"))) {
        put(key, SyncApi.fields("name", h.name, "form", form));
      }
    }

    void put(String key, JSONObject value) throws IOException, JSONException {
      var hs = state.house(); hs.put(key, value);
      state.house(hs);
      revision += 1;
    }

    @Override public void apply(List<SyncData.Change> changes) throws IOException, JSONException {
      var hs = state.house(); var h = state.household();
      for (var c : changes) {
        var settled = c.settle(hs.optJSONObject(c.key));
        if (settled == null) { hs.remove(c.key); continue; }
        hs.put(c.key, settled);
        // Without a household the house records are still stored, but nothing is copied into a
        // household record.
        if (h == null) continue;
        // Replaces the local rejoin secret; the generation stays when "g" is missing.
        if (c.key.equals(REJOIN)) {
          h.rejoin = settled.getString("s");
          h.gen = settled.optInt("g", h.gen);
        } else if (c.key.equals(KEYS)) {
          h.shareKeys = settled.optBoolean("on");
          h.sendKeys &= h.shareKeys;
        }
      }
      state.house(hs);
      if (h != null) state.save(h);
    }
  }

}
