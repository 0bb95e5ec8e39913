package app.dalnevia.tv;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NativePlaybackActivity extends Activity {
	public boolean audioBadged;
	public volatile long audioDelayUs;
	public LinearLayout badges;
	public boolean checkingLine;
	public volatile boolean dolbyVisionOutput;
	public TextView osdTitle;
	public SidePanel panel;
	public boolean passthrough;
	public ExoPlayer player;
	public CatalogClient prefs;
	public Session session;
	public TextView stats;
	public volatile long subtitleShiftUs;
	public double titleMbps;
	public boolean touchUi;
	public final AudioFx audioFx = new AudioFx();
	public boolean titleSteady = true;

	/** Side panel listing the playable audio or subtitle tracks, plus the related sound,
	 * timing and appearance settings. */
	public final void trackPanel(int trackType) {
		Telemetry.count(trackType == C.TRACK_TYPE_AUDIO ? "player.menu.audio" : "player.menu.subtitles");
		ExoPlayer player = this.player;
		if (player == null) {
			return;
		}
		boolean subtitles = trackType == C.TRACK_TYPE_TEXT;
		boolean textDisabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
		panel.begin(osdTitle.getText().toString(), subtitles ? "Subtitles" : "Audio", null);
		// title, detail, selected, override, format
		List<Object[]> rows = new ArrayList<>();
		boolean anySelected = false;
		for (Tracks.Group group : this.player.getCurrentTracks().getGroups()) {
			if (group.getType() != trackType) {
				continue;
			}
			for (int index = 0; index < group.length; index++) {
				// Tracks the device cannot play are left out of the list entirely.
				if (group.getTrackSupport(index) != C.FORMAT_HANDLED) {
					continue;
				}
				Format format = group.getTrackFormat(index);
				// With text disabled no subtitle row shows as checked, so "Off" is then the only
				// checked row even if the group still marks a track selected.
				boolean selected = group.isTrackSelected(index) && (!subtitles || !textDisabled);
				anySelected |= selected;
				String language = format.language;
				String displayLanguage;
				// An absent, empty or "und" tag counts as unknown: subtitles show "Unknown
				// language" and audio shows "Original".
				if (language != null && !language.isEmpty() && !language.equals("und")) {
					displayLanguage = Locale.forLanguageTag(language).getDisplayLanguage();
				} else if (subtitles) {
					displayLanguage = "Unknown language";
				} else {
					displayLanguage = "Original";
				}
				// A tag with no display name keeps the raw code, so language is never null or
				// empty at the capitalisation below.
				if (!displayLanguage.isEmpty()) {
					language = displayLanguage;
				}
				String title = Character.toUpperCase(language.charAt(0)) + language.substring(1);
				List<String> details = new ArrayList<>();
				if (format.label != null && !format.label.isEmpty()) {
					details.add(format.label);
				}
				if (subtitles) {
					if ((format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) {
						details.add("Forced");
					}
					if ((format.roleFlags & C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
						details.add("SDH");
					}
				} else {
					String codec = audioCodec(format);
					if (!codec.isEmpty()) {
						// The first character is kept and the rest lowercased, then "Dts" and
						// "Aac" are restored, so "DTS" stays "DTS" while "EAC3" becomes "Eac3".
						details.add((codec.charAt(0) + codec.substring(1).toLowerCase(Locale.US))
								.replace("Dts", "DTS").replace("Aac", "AAC"));
					}
					String layout = channels(format.channelCount);
					if (!layout.isEmpty()) {
						details.add(layout);
					}
				}
				// Row layout must match the index casts in the option loop below.
				rows.add(new Object[]{title, String.join(" \u00b7 ", details), selected,
						new TrackSelectionOverride(group.getMediaTrackGroup(), ImmutableList.of(index)),
						format});
			}
		}
		if (subtitles) {
			// Checked when text is disabled or no subtitle is selected, so exactly one of Off or a
			// track row is checked.
			panel.option("Off", null, textDisabled || !anySelected,
					() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
							.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
							.build()));
		} else {
			panel.option("Automatic", "Best match for your language", !anySelected,
					() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
							.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
							.build()));
		}
		for (Object[] row : rows) {
			TrackSelectionOverride override = (TrackSelectionOverride) row[3];
			Format format = (Format) row[4];
			panel.option((String) row[0], (String) row[1], (Boolean) row[2], () -> {
				// Re-enabling the type is needed so picking a subtitle after "Off" shows it; the
				// override replaces any other override of this type, and the track's language is
				// also stored as preferred.
				TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
						.setTrackTypeDisabled(override.getType(), false)
						.setOverrideForType(override);
				if (subtitles) {
					builder.setPreferredTextLanguage(format.language);
				} else {
					builder.setPreferredAudioLanguage(format.language);
				}
				player.setTrackSelectionParameters(builder.build());
			});
		}
		String note;
		if (rows.isEmpty()) {
			note = subtitles ? "This source has no subtitle tracks." : "Only one audio track is available.";
		} else {
			note = null;
		}
		if (!subtitles && Build.VERSION.SDK_INT >= 28) {
			boolean voiceBoost = prefs.getBoolean("voice_boost", false);
			boolean stableVolume = prefs.getBoolean("stable_volume", false);
			panel.section("Sound");
			// The lambda captures the value read when the panel was built, so it writes the
			// negation and rebuilds the panel to refresh the checks.
			panel.option("Voice boost", "Clearer speech over music and effects", voiceBoost, () -> {
				prefs.putBoolean("voice_boost", !voiceBoost);
				trackPanel(C.TRACK_TYPE_AUDIO);
			});
			panel.option("Stable volume", "Quiet scenes lifted, loud ones held down", stableVolume, () -> {
				prefs.putBoolean("stable_volume", !stableVolume);
				trackPanel(C.TRACK_TYPE_AUDIO);
			});
			// Appended after any earlier note with a single space.
			if (passthrough) {
				note = (note == null ? "" : note.concat(" "))
						+ "Voice boost and Stable volume don't work while Dolby or DTS sound goes straight to your TV. To use them, set More options \u203a Volume buttons to Always work.";
			}
		}
		if (note != null) {
			TextView sub = panel.sub;
			sub.setText(note);
			sub.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
		}
		if (!subtitles) {
			panel.section("Timing");
			// The delay is kept in microseconds and shown in milliseconds, e.g. 120000 µs is 120
			// ms; tapping resets it to zero.
			panel.option("Audio sync", syncDetail((int) (audioDelayUs / 1000L), false), null, () -> {
				audioDelayUs = 0L;
				trackPanel(C.TRACK_TYPE_AUDIO);
			});
		}
		if (subtitles) {
			panel.section("Appearance");
			String size = prefs.getString("subtitle_size", "medium");
			String style = prefs.getString("subtitle_style", "outline");
			String sizeLabel;
			switch (size) {
				case "xlarge":
					sizeLabel = "Extra large";
					break;
				case "large":
					sizeLabel = "Large";
					break;
				case "small":
					sizeLabel = "Small";
					break;
				default:
					sizeLabel = "Medium";
					break;
			}
			// Cycles small, medium, large, xlarge, back to small; an unknown stored value shows as
			// Medium and advances to large.
			panel.option("Size", sizeLabel, null, () -> {
				String next;
				switch (size) {
					case "small":
						next = "medium";
						break;
					case "large":
						next = "xlarge";
						break;
					case "xlarge":
						next = "small";
						break;
					default:
						next = "large";
						break;
				}
				prefs.putString("subtitle_size", next);
				trackPanel(trackType);
			});
			panel.option("Style",
					!style.equals("shadow") ? !style.equals("box") ? "Outline" : "Dark box" : "Drop shadow", null,
					() -> {
						// Cycles outline, shadow, box, back to outline; an unknown value shows as
						// Outline and advances to shadow.
						String next = style.equals("shadow") ? "box" : style.equals("box") ? "outline" : "shadow";
						prefs.putString("subtitle_style", next);
						trackPanel(trackType);
					});
			panel.option("Timing", syncDetail((int) (subtitleShiftUs / 1000L), true), null, () -> {
				subtitleShiftUs = 0L;
				trackPanel(C.TRACK_TYPE_TEXT);
			});
		}
		openPanel();
	}

	/** Rebuilds the row of format badges (resolution, HDR, codecs, channels, service). */
	public final void updateBadges() {
		if (player == null) {
			return;
		}
		badges.removeAllViews();
		Format videoFormat = player.getVideoFormat();
		Format audioFormat = player.getAudioFormat();
		audioBadged = audioFormat != null;
		List<String> labels = new ArrayList<>();
		if (videoFormat != null) {
			int height = videoFormat.height;
			if (height > 0) {
				int width;
				String resolution;
				// Either dimension over its limit gives 4K: 1920×1080 is HD 1080, 1280×720 is HD
				// 720, 720×576 is "576p", 3840×1600 is 4K.
				if (height < 2000 && (width = videoFormat.width) < 3800) {
					resolution = height < 1000 && width < 1900
							? height >= 700 ? "HD 720" : videoFormat.height + "p"
							: "HD 1080";
				} else {
					resolution = "4K";
				}
				labels.add(resolution);
			}
		}
		if (videoFormat != null) {
			ColorInfo colorInfo = videoFormat.colorInfo;
			boolean pq = colorInfo != null && colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084;
			// Dolby Vision is named only when it is actually output; a Dolby Vision stream
			// otherwise, or any PQ stream, is labelled HDR10, and HLG only when neither applies.
			if (MimeTypes.VIDEO_DOLBY_VISION.equals(videoFormat.sampleMimeType) && dolbyVisionOutput) {
				labels.add("DOLBY VISION");
			} else if (!pq && !MimeTypes.VIDEO_DOLBY_VISION.equals(videoFormat.sampleMimeType)) {
				if (colorInfo != null && colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG) {
					labels.add("HLG");
				}
			} else {
				labels.add("HDR10");
			}
			String codec = videoCodec(videoFormat.sampleMimeType);
			if (!codec.isEmpty()) {
				labels.add(codec);
			}
		}
		if (audioFormat != null) {
			String codec = audioCodec(audioFormat);
			if (!codec.isEmpty()) {
				labels.add(codec);
			}
			String layout = channels(audioFormat.channelCount);
			// Stereo is the common case and gets no badge.
			if (!layout.isEmpty() && !layout.equals("Stereo")) {
				labels.add(layout);
			}
		}
		SourceEngine.Source chosen = session.chosen;
		if (chosen != null) {
			labels.add(chosen.serviceName.toUpperCase(Locale.US));
		}
		for (int i = 0; i < labels.size(); i++) {
			// Only a leading "4K" badge is highlighted.
			TextView view = Ui.tag(this, labels.get(i), i == 0 && labels.get(0).equals("4K"));
			if (touchUi) {
				view.setSingleLine(true);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = Ui.dp(this, 8.0F);
			badges.addView(view, params);
		}
	}

	/** Fills the playback info overlay. */
	public final void updateStats() {
		ExoPlayer player = this.player;
		if (player == null) {
			stats.setText("No active stream");
			return;
		}
		Format videoFormat = player.getVideoFormat();
		Format audioFormat = this.player.getAudioFormat();
		StringBuilder builder = new StringBuilder("PLAYBACK INFO\n");
		String sent = "SDR";
		String picture;
		if (videoFormat != null) {
			builder.append("Video  ");
			builder.append(videoFormat.width);
			builder.append("\u00d7");
			builder.append(videoFormat.height);
			builder.append(" \u00b7 ");
			builder.append(videoCodec(videoFormat.sampleMimeType));
			if (videoFormat.frameRate > 0.0F) {
				builder.append(" \u00b7 ");
				// Trailing zeros are trimmed: 25.000 becomes "25 fps", 29.970 becomes "29.97 fps",
				// 23.976 is unchanged.
				builder.append(String.format(Locale.US, "%.3f fps", videoFormat.frameRate)
						.replaceAll("\\.?0+ fps", " fps"));
			}
			if (videoFormat.bitrate > 0) {
				builder.append(" \u00b7 ");
				builder.append(String.format(Locale.US, "%.1f Mbps", videoFormat.bitrate / 1E06));
			}
			boolean dolbyVision = MimeTypes.VIDEO_DOLBY_VISION.equals(videoFormat.sampleMimeType);
			ColorInfo colorInfo = videoFormat.colorInfo;
			// With no colour info both values are -1, which matches no constant, so the picture
			// reads plain SDR without a gamut.
			int transfer = colorInfo == null ? -1 : colorInfo.colorTransfer;
			int space = colorInfo == null ? -1 : colorInfo.colorSpace;
			String gamut;
			if (space == C.COLOR_SPACE_BT2020) {
				gamut = "BT.2020";
			} else if (space == C.COLOR_SPACE_BT709) {
				gamut = "BT.709";
			} else if (space == C.COLOR_SPACE_BT601) {
				gamut = "BT.601";
			} else {
				gamut = "";
			}
			if (dolbyVision) {
				picture = dolbyVisionOutput ? "Dolby Vision" : "HDR10 (Dolby Vision base layer)";
			} else if (transfer == C.COLOR_TRANSFER_ST2084) {
				picture = "HDR10 (PQ" + (gamut.isEmpty() ? "" : " \u00b7 ".concat(gamut)) + ")";
			} else if (transfer == C.COLOR_TRANSFER_HLG) {
				picture = "HLG" + (gamut.isEmpty() ? "" : " (" + gamut + ")");
			} else {
				picture = "SDR" + (gamut.isEmpty() ? "" : " (" + gamut + ")");
			}
			builder.append("\nPicture  ");
			builder.append(picture);
		} else {
			picture = "";
		}
		if (audioFormat != null) {
			builder.append("\nAudio  ");
			builder.append(audioCodec(audioFormat));
			builder.append(" \u00b7 ");
			builder.append(channels(audioFormat.channelCount));
			builder.append(audioFormat.language == null ? "" : " \u00b7 " + audioFormat.language);
			// Integer division, so 44100 Hz shows as 44 kHz.
			builder.append(audioFormat.sampleRate > 0 ? " \u00b7 " + audioFormat.sampleRate / 1000 + " kHz" : "");
			builder.append(passthrough ? " \u00b7 passthrough" : "");
		}
		if (!audioFx.label().isEmpty() && !passthrough) {
			builder.append("\nSound effects  ");
			builder.append(audioFx.label());
		}
		AudioManager audioManager = getSystemService(AudioManager.class);
		// Volume is left out during passthrough or when the device volume is fixed.
		if (audioFormat != null && !passthrough && audioManager != null && !audioManager.isVolumeFixed()) {
			builder.append("\nDevice volume  ");
			builder.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			builder.append(" of ");
			builder.append(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
		List<String> hdrTypes = new ArrayList<>();
		// HDR types without a name here are listed by their number.
		for (int type : getWindowManager().getDefaultDisplay().getHdrCapabilities().getSupportedHdrTypes()) {
			hdrTypes.add(type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION ? "Dolby Vision"
					: type == Display.HdrCapabilities.HDR_TYPE_HDR10 ? "HDR10"
					: type == Display.HdrCapabilities.HDR_TYPE_HLG ? "HLG"
					: type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS ? "HDR10+"
					: "type " + type);
		}
		// Whether HDR is sent is read from the picture label; with no video the label is empty and
		// SDR is reported.
		boolean hdrOut = picture.startsWith("HDR") || picture.startsWith("Dolby") || picture.startsWith("HLG");
		if (hdrOut) {
			// Drops the parenthetical, e.g. "HDR10 (PQ · BT.2020)" becomes "HDR10".
			sent = picture.replaceAll(" \\(.*", "");
		}
		// The settings hint appears only when SDR is sent and HDR is turned off.
		String sentLabel = !hdrOut && !prefs.playbackPreferences().allowHdr ? sent + " (HDR is off in Settings)" : sent;
		builder.append("\nSent to TV  ");
		builder.append(sentLabel);
		Display.Mode mode = getWindowManager().getDefaultDisplay().getMode();
		builder.append("\nDisplay mode  ");
		builder.append(mode.getPhysicalWidth());
		builder.append("\u00d7");
		builder.append(mode.getPhysicalHeight());
		builder.append(String.format(Locale.US, " @ %.3f Hz", mode.getRefreshRate()));
		builder.append("\nTV supports  ");
		builder.append(hdrTypes.isEmpty() ? "SDR only" : String.join(", ", hdrTypes));
		DecoderCounters videoDecoderCounters = this.player.getVideoDecoderCounters();
		if (videoDecoderCounters != null) {
			builder.append("\nFrames  ");
			builder.append(videoDecoderCounters.renderedOutputBufferCount);
			builder.append(" shown \u00b7 ");
			builder.append(videoDecoderCounters.droppedBufferCount);
			builder.append(" dropped");
		}
		builder.append("\nBuffer  ");
		// Whole seconds, truncated from milliseconds.
		builder.append((this.player.getBufferedPosition() - this.player.getCurrentPosition()) / 1000L);
		builder.append(" s ahead");
		SourceEngine.Source source = playingSource();
		long duration = this.player.getDuration();
		String average;
		// Average is size in bits over duration in seconds, e.g. 4e9 bytes over 7200 s is about
		// 4.4e6 bit/s, shown as "4 Mbps average".
		if (source != null && source.sizeBytes > 0.0 && duration > 0L) {
			average = String.format(Locale.US, "%.0f Mbps average",
					source.sizeBytes * 8.0 / (duration / 1000.0) / 1E06);
		} else {
			average = "";
		}
		double titleMbps = this.titleMbps;
		String connection = titleMbps > 0.0
				? String.format(Locale.US, "about %.0f Mbps%s, measured as it started", titleMbps,
						titleSteady ? "" : " (unsteady)")
				: checkingLine ? "measuring\u2026" : "not measured";
		builder.append("\nConnection  ");
		builder.append(connection);
		builder.append(!average.isEmpty() ? "  \u00b7  this source ".concat(average) : "");
		if (session.chosen != null) {
			builder.append("\nSource  ");
			builder.append(session.chosen.serviceName);
			builder.append(" \u00b7 ");
			builder.append(session.chosen.provider);
		}
		stats.setText(builder.toString());
	}
}
