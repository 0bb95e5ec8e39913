// The page in its plainest form: every request the app answers, with its arguments as JSON,
// and whatever comes back. Native code is reached through DalneviaNative.request(id, method,
// argsJson); it answers through window.__dalnevia.resolve and pushes through .event.

const pending = new Map();
let nextId = 1;
const $ = (id) => document.getElementById(id);

window.__dalnevia = {
  resolve(id, ok, data) {
    const wait = pending.get(id);
    if (!wait) return;
    pending.delete(id);
    (ok ? wait.ok : wait.fail)(data);
  },
  event(name, data) {
    const line = name + (data === null || data === undefined ? "" : " " + JSON.stringify(data));
    const log = $("events");
    log.textContent = (line + "\n" + log.textContent).slice(0, 20000);
    if (name === "insets") pad(data);
    if (name === "legalAccepted") $("status").textContent = "Ready";
    // What voice search heard becomes the search text.
    if (name === "voice" && data && data.text) {
      picked.title = data.text;
      show("search");
    }
  },
};

/** One request; resolves with the answer, rejects with "ERR:…". */
export function call(method, args = {}) {
  return new Promise((ok, fail) => {
    const id = String(nextId++);
    pending.set(id, { ok, fail });
    if (!window.DalneviaNative) {
      pending.delete(id);
      fail("ERR: no app bridge");
      return;
    }
    window.DalneviaNative.request(id, method, JSON.stringify(args));
  });
}

// What the last picked card, title or person was, for the argument templates.
const picked = { card: {}, imdb: "tt0133093", type: "movie", title: "The Matrix", person: "nm0000206", session: "page-session-1" };

// Sections: id (also the screen name), label, and [method, argument template].
const SECTIONS = [
  ["browse", "Browse", [
    ["catalog", '{"type":"movie","id":"top","genre":"","skip":0}'],
    ["catalog", '{"type":"series","id":"imdbRating"}'],
    ["recs", '{"screen":"home"}'],
    ["similar", '{"type":"$type","imdb":"$imdb"}'],
    ["scoreRow", '{"kind":"critics","type":"movie"}'],
    ["artwork", '{"ids":["$imdb"]}'],
    ["ratings", '{"type":"$type","imdb":"$imdb","title":"$title","year":0}'],
    ["ratingsPrefetch", '{"items":["$card"]}'],
    ["ratingsRefresh", '{"type":"$type","imdb":"$imdb","title":"$title","year":0}'],
  ]],
  ["search", "Search", [
    ["search", '{"q":"$title"}'],
    ["suggest", '{"q":"$title"}'],
    ["searchPeople", '{"q":"Keanu"}'],
    ["people", '{"names":["Keanu Reeves"]}'],
    ["voice", "{}"],
  ]],
  ["title", "Title", [
    ["title", '{"type":"$type","imdb":"$imdb"}'],
    ["titleInfo", '{"imdb":"$imdb"}'],
    ["trailerInfo", '{"imdb":"$imdb"}'],
    ["trailer", '{"imdb":"$imdb","title":"$title"}'],
    ["person", '{"id":"$person"}'],
    ["prewarm", '{"card":"$card"}'],
    ["play", '{"card":"$card","pick":false,"startAt":0}'],
    ["play", '{"card":"$card","pick":true,"startAt":0}'],
  ]],
  ["library", "Library", [
    ["library", "{}"],
    ["toggleList", '{"card":"$card"}'],
    ["clearList", "{}"],
    ["toggleCollection", '{"id":"favourites"}'],
    ["setLike", '{"card":"$card","value":1}'],
    ["likeAsk", '{"id":"$imdb"}'],
    ["setWatched", '{"card":"$card","watched":true}'],
    ["setWatchedAll", '{"episodes":[],"watched":true}'],
    ["removeProgress", '{"id":"$imdb"}'],
    ["clearHistory", "{}"],
    ["addSearch", '{"q":"$title"}'],
    ["removeSearch", '{"q":"$title"}'],
    ["clearSearches", "{}"],
    ["selectProfile", '{"id":"main"}'],
    ["saveProfile", '{"profile":{"id":"kids","name":"Kids"}}'],
    ["deleteProfile", '{"id":"kids"}'],
    ["backupPair", "{}"],
    ["pairingStop", "{}"],
  ]],
  ["accounts", "Accounts", [
    ["accounts", "{}"],
    ["accountsVerify", "{}"],
    ["signIn", '{"service":"torbox","session":"$session"}'],
    ["signIn", '{"service":"real_debrid","session":"$session"}'],
    ["signInCancel", '{"session":"$session"}'],
    ["premiumizeKey", '{"key":""}'],
    ["premiumizeKeyPair", "{}"],
    ["mobilePremiumizeKey", '{"key":"","session":"$session"}'],
    ["openAuthLink", '{"url":"https://torbox.app/","session":"$session"}'],
    ["accountAction", '{"service":"torbox","action":"prefer"}'],
    ["accountAction", '{"service":"torbox","action":"disconnect"}'],
  ]],
  ["settings", "Settings", [
    ["prefs", "{}"],
    ["setPref", '{"key":"startup_sound","value":false}'],
    ["setPref", '{"key":"keep_awake","value":"always"}'],
    ["legalStatus", "{}"],
    ["control", "{}"],
    ["device", "{}"],
    ["insets", "{}"],
    ["hotfixNotes", "{}"],
    ["devMode", "{}"],
    ["clearCache", "{}"],
    ["fx", '{"kind":"party","ms":3000}'],
    ["holidayPerf", '{"act":"cancel"}'],
  ]],
  ["sync", "Sync", [
    ["syncStatus", '{"peek":true}'],
    ["syncCodeStart", "{}"],
    ["syncCodeStop", "{}"],
    ["syncJoin", '{"code":""}'],
    ["syncNow", "{}"],
    ["syncDevices", "{}"],
    ["syncRemoveDevice", '{"id":""}'],
    ["syncRename", '{"name":"Living room"}'],
    ["syncSetShareKeys", '{"on":true}'],
    ["syncUnlink", "{}"],
    ["syncDeleteHousehold", "{}"],
    ["syncNearby", "{}"],
    ["syncPairStart", '{"id":"","shareKeys":true}'],
    ["syncPairAnswer", '{"session":"","yes":true}'],
    ["syncPairCancel", '{"session":""}'],
    ["syncAsked", '{"id":""}'],
  ]],
  ["reports", "Reports and checks", [
    ["reportRecent", "{}"],
    ["reportMake", '{"answers":{}}'],
    ["reportSend", "{}"],
    ["reportCancel", "{}"],
    ["checkStart", '{"steps":["base","network","app"]}'],
    ["checkPage", '{"run":1,"step":"script","result":{}}'],
    ["checkStop", '{"run":1}'],
    ["diagnosticsPage", '{"text":"A report"}'],
    ["diagnosticsStop", "{}"],
    ["copyText", '{"text":"Dalnevia"}'],
    ["shareText", '{"subject":"Dalnevia","text":"A report"}'],
    ["qr", '{"url":"https://example.org/"}'],
    ["openLink", '{"url":"https://example.org/"}'],
    ["tally", '{"key":"page.test","n":1}'],
    ["keyLag", '{"ms":12}'],
  ]],
  ["updates", "Updates and apps", [
    ["updateCheck", "{}"],
    ["updateInstall", "{}"],
    ["preview", "{}"],
    ["appStatus", '{"app":"sports"}'],
    ["appInstall", '{"app":"sports"}'],
    ["appOpen", '{"app":"sports"}'],
    ["stopAway", "{}"],
    ["exit", "{}"],
  ]],
];

/** A template with the picked values put in. */
function fill(template) {
  return template
    .replace(/"\$card"/g, JSON.stringify(picked.card))
    .replace(/\$imdb/g, picked.imdb).replace(/\$type/g, picked.type)
    .replace(/\$title/g, picked.title.replace(/"/g, "")).replace(/\$person/g, picked.person)
    .replace(/\$session/g, picked.session);
}

let current = SECTIONS[0][0];

function show(id) {
  current = id;
  const [, label, requests] = SECTIONS.find((s) => s[0] === id);
  for (const b of $("nav").children) b.classList.toggle("on", b.dataset.id === id);
  const panel = $("panel");
  panel.textContent = "";
  const h = document.createElement("h2");
  h.textContent = label;
  panel.append(h);
  for (const [method, template] of requests) {
    const box = document.createElement("div");
    box.className = "req";
    const name = document.createElement("b");
    name.textContent = method;
    const args = document.createElement("textarea");
    args.value = fill(template);
    const send = document.createElement("button");
    send.textContent = "Send";
    send.onclick = () => run(method, args.value);
    box.append(name, args, send);
    panel.append(box);
  }
  call("screenShown", { name: id }).catch(() => {});
}

async function run(method, text) {
  let args;
  try {
    args = JSON.parse(text || "{}");
  } catch (e) {
    $("answer").textContent = "Those arguments aren't JSON: " + e.message;
    return;
  }
  $("answer").textContent = method + "…";
  try {
    const data = await call(method, args);
    $("answer").textContent = method + " →\n" + JSON.stringify(data, null, 2);
    offerPicks(data);
  } catch (err) {
    $("answer").textContent = method + " failed:\n" + err;
  }
}

/** Titles and people in an answer become buttons that fill the other requests' arguments. */
function offerPicks(data) {
  const found = [];
  const walk = (v, depth) => {
    if (!v || typeof v !== "object" || depth > 5 || found.length >= 30) return;
    if (Array.isArray(v)) { v.forEach((x) => walk(x, depth + 1)); return; }
    const id = String(v.imdb || v.imdb_id || v.id || "");
    if (/^(tt|nm)\d+/.test(id)) found.push(v);
    for (const k of Object.keys(v)) if (typeof v[k] === "object") walk(v[k], depth + 1);
  };
  walk(data, 0);
  const picks = $("picks");
  picks.textContent = "";
  for (const v of found) {
    const id = String(v.imdb || v.imdb_id || v.id);
    const b = document.createElement("button");
    b.textContent = (v.name || v.title || id) + (v.year ? " (" + v.year + ")" : "");
    b.onclick = () => {
      if (id.startsWith("nm")) {
        picked.person = id;
      } else {
        picked.card = v;
        picked.imdb = id;
        picked.type = v.type === "series" ? "series" : "movie";
        picked.title = String(v.name || v.title || "");
      }
      $("status").textContent = "Picked " + b.textContent;
      show(current);
    };
    picks.append(b);
  }
}

/** The safe area the app reports, in dp (CSS px). */
function pad(insets) {
  if (!insets) return;
  const s = document.body.style;
  s.setProperty("--top", (insets.top || 0) + "px");
  s.setProperty("--bottom", Math.max(insets.bottom || 0, insets.keyboard || 0) + "px");
  s.setProperty("--left", (insets.left || 0) + "px");
  s.setProperty("--right", (insets.right || 0) + "px");
}

// A remote's arrows move the focus through buttons and fields in page order.
document.addEventListener("keydown", (e) => {
  const order = [...document.querySelectorAll("button, textarea")];
  const at = order.indexOf(document.activeElement);
  if (e.key === "ArrowDown" || e.key === "ArrowUp") {
    if (document.activeElement && document.activeElement.tagName === "TEXTAREA" && !e.altKey) return;
    const next = order[Math.min(order.length - 1, Math.max(0, at + (e.key === "ArrowDown" ? 1 : -1)))];
    if (next) { next.focus(); e.preventDefault(); }
  } else if (e.key === "ArrowLeft" && document.activeElement.tagName !== "TEXTAREA") {
    const on = $("nav").querySelector(".on");
    if (on) { on.focus(); e.preventDefault(); }
  } else if (e.key === "ArrowRight" && document.activeElement.parentElement === $("nav")) {
    const first = $("panel").querySelector("textarea, button");
    if (first) { first.focus(); e.preventDefault(); }
  }
});

window.addEventListener("error", (e) => {
  call("pageError", { message: String(e.message), where: (e.filename || "") + ":" + (e.lineno || 0) }).catch(() => {});
});

for (const [id, label] of SECTIONS) {
  const b = document.createElement("button");
  b.textContent = label;
  b.dataset.id = id;
  b.onclick = () => show(id);
  $("nav").append(b);
}

// Start-up: lift the launch screen, say the modules are in, show the first screen.
call("appReady").then(() => {
  $("status").textContent = "Ready";
  call("modulesReady").catch(() => {});
  call("insets").then(pad).catch(() => {});
  call("legalStatus").then((s) => {
    if (s && !s.accepted) $("status").textContent = "Accept the notice to start";
  }).catch(() => {});
  show(current);
  $("nav").firstChild.focus();
}, (err) => {
  $("status").textContent = String(err);
});
