package app.dalnevia.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RatingsText {
		public static final Pattern MARKS = Pattern.compile("\\p{M}");
		public static final Pattern NOT_ALNUM = Pattern.compile("[^a-z0-9]+");
		public static final Pattern APOSTROPHES = Pattern.compile("['\u2019]");
		public static final Pattern EDGE_DASHES = Pattern.compile("^-+|-+$");
		public static final Pattern TRAILING_YEAR = Pattern.compile("\\s*\\((?:19|20)\\d\\d\\)\\s*$");
		public static final Pattern TILE = Pattern.compile("<a\\s+class=\"js-tile-link\"(.*?)</a>", Pattern.DOTALL);
		public static final Pattern HREF = Pattern.compile("href=\"(/(?:m|tv)/[^\"]+)\"");
		public static final Pattern TILE_TITLE = Pattern.compile("data-qa=\"discovery-media-list-item-title\"[^>]*>\\s*([^<]+?)\\s*<");
		public static final Pattern TILE_DATE = Pattern.compile("data-qa=\"discovery-media-list-item-start-date\"[^>]*>\\s*([^<]+?)\\s*<");
		public static final Pattern TILE_CRITICS = Pattern.compile("slot=\"criticsScore\"[^>]*>\\s*(\\d{1,3})%");
		public static final Pattern TILE_AUDIENCE = Pattern.compile("slot=\"audienceScore\"[^>]*>\\s*(\\d{1,3})%");
		public static final Pattern TILE_CERT = Pattern.compile("<score-icon-critics[^>]*certified=\"true\"");
		public static final Pattern TILE_HOT = Pattern.compile("<score-icon-audience[^>]*certified=\"true\"");
		public static final Pattern YEAR = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");
		public static final Pattern SLUG_YEAR = Pattern.compile("_(19\\d{2}|20\\d{2})$");
		public static final Pattern TILE_DAY = Pattern.compile("\\b(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*\\.? (\\d{1,2}), (\\d{4})");
		public static final Pattern AT_HOME = Pattern.compile("\\b(internet|digital|video on demand|vod|streaming|dvd|blu-ray|video)\\b");
		public static final Pattern ELSEWHERE = Pattern.compile("\\b(festival|premiere|tv|market|screening|re-release|expo)\\b");
		public static final Pattern ALGOLIA = Pattern.compile("\"algoliaSearch\"\\s*:\\s*\\{\\s*\"aId\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"sId\"\\s*:\\s*\"(\\w+)\"");
		public static final Pattern MC_KEY = Pattern.compile("apiKey=([A-Za-z0-9]{16,64})");

		public static final class RtHit {
				public final boolean series;
				public final ArrayList<String> titles;
				public final int year;
				public final int critics;
				public final int audience;
				public final boolean certified;
				public final boolean verified;
				public RtHit(boolean series, ArrayList<String> titles, int year, int critics, int audience, boolean certified, boolean verified) {
						this.series = series;
						this.titles = titles;
						this.year = year;
						this.critics = critics;
						this.audience = audience;
						this.certified = certified;
						this.verified = verified;
				}
		}

		public static String fold(String s) {
				return MARKS.matcher(Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
		}

		public static String normalize(String t) {
				return fold(t).replace("&", " and ").replaceAll("[^a-z0-9]+", " ").trim().replaceFirst("^the ", "").replace(" ", "");
		}

		// parses the media tiles of a listing page
		public static ArrayList<RtTile> rtTiles(String html) {
				ArrayList<RtTile> list = new ArrayList<>();
				Matcher tile = TILE.matcher(html);
				while (tile.find()) {
						String body = tile.group(1);
						Matcher href = HREF.matcher(body);
						Matcher title = TILE_TITLE.matcher(body);
						if (href.find() && title.find()) {
								Matcher date = TILE_DATE.matcher(body);
								Matcher critics = TILE_CRITICS.matcher(body);
								Matcher audience = TILE_AUDIENCE.matcher(body);
								String name = title.group(1).replace("&amp;", "&").replace("&#39;", "'").replace("&apos;", "'")
												.replace("&quot;", "\"").replace("&#x27;", "'");
								String url = href.group(1);
								String day = date.find() ? date.group(1).trim() : "";
								int criticsScore = critics.find() ? Integer.parseInt(critics.group(1)) : -1;
								int audienceScore = audience.find() ? Integer.parseInt(audience.group(1)) : -1;
								TILE_CERT.matcher(body).find();
								TILE_HOT.matcher(body).find();
								list.add(new RtTile(criticsScore, audienceScore, name, url, day));
						}
				}
				return list;
		}

		public static boolean sameTitle(String a, String b) {
				String left = normalize(a == null ? "" : TRAILING_YEAR.matcher(a).replaceFirst(""));
				String right = normalize(b != null ? TRAILING_YEAR.matcher(b).replaceFirst("") : "");
				if (!left.isEmpty() && !right.isEmpty()) {
						if (left.equals(right)) {
								return true;
						}
						// titles that differ only by a trailing "movie" or "series"
						String[] suffixes = {"themovie", "movie", "theseries", "series"};
						for (String suffix : suffixes) {
								if ((left + suffix).equals(right) || (right + suffix).equals(left)) {
										return true;
								}
						}
				}
				return false;
		}

		public static final class RtTile {
				public final String title;
				public final String url;
				public final String date;
				public final int critics;
				public final int audience;
				public RtTile(int critics, int audience, String title, String url, String date) {
						this.title = title;
						this.url = url;
						this.date = date;
						this.critics = critics;
						this.audience = audience;
				}
		}

		public static final class Candidate {
				public final String id;
				public final String title;
				public final String original;
				public final int year;
				public final int votes;
				public Candidate(int year, int votes, String id, String title, String original) {
						this.id = id;
						this.title = title;
						this.original = original;
						this.year = year;
						this.votes = votes;
				}
		}
}
