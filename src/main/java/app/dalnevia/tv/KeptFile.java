/*
 * Static helpers cover several jobs: a saved legal-acceptance flag, opening a provider sign-in
 * page in an external browser as a Custom Tab, a ripple foreground, UTF-8 file reading and
 * replace-by-rename writing, and safe-area insets. The open method works in four steps. It checks
 * the URL against a fixed https host list and picks a browser package. It then builds Custom Tab
 * extras and stores the callback in AuthBrowser.closed. Finally it runs AuthBrowserCall on the UI
 * thread and waits at most five seconds for it.
 */
package app.dalnevia.tv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

public abstract class KeptFile {
	/**
	 * Synchronized on the class; returns false until the "accepted" key has been set in the
	 * "dalnevia_legal" preferences.
	 */
	public static synchronized boolean accepted(Context x) {
		return x.getSharedPreferences("dalnevia_legal", Context.MODE_PRIVATE).getBoolean("accepted", false);
	}

	/**
	 * Failures surface as IllegalStateException or IllegalArgumentException, whose messages are
	 * written to be shown to the user.
	 */
	public static void open(MainActivity activity, String url, String linkCode, BooleanSupplier cancelled, BrowserCallback callback) {
		if ("tv".equals(Recs.of(activity))) throw new IllegalStateException("Use the code on your phone or computer.");
		String host;
		// A null url parses as empty, leaving host empty so the allowlist check below rejects it.
		Uri source = Uri.parse(url == null ? "" : url);
		host = source.getHost() == null ? "" : source.getHost().toLowerCase(Locale.ROOT);
		if (!"https".equals(source.getScheme()) || source.getUserInfo() != null || (source.getPort() != -1 && source.getPort() != 443)
				|| !(host.equals("torbox.app") || host.equals("www.torbox.app") || host.equals("tor.box")
				|| host.equals("real-debrid.com") || host.equals("www.real-debrid.com")
				|| host.equals("premiumize.me") || host.equals("www.premiumize.me")
				))
			throw new IllegalArgumentException("This is not a supported account sign-in page.");
		PackageManager packages = activity.getPackageManager();
		// The probe uses an unrelated address so that only handlers of arbitrary https links are
		// found, not apps claiming a provider's domain.
		Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")).addCategory(Intent.CATEGORY_BROWSABLE);
		List<ResolveInfo> candidates = packages.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		ResolveInfo defaultBrowser = packages.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
		String browser = null;
		// Pick an exported generic https handler, preferring the default browser.
		for (ResolveInfo candidate : candidates) {
			if (candidate.activityInfo == null || !candidate.activityInfo.exported) continue;
			// A filter naming data authorities targets specific hosts; requiring none keeps only
			// generic web handlers.
			if (candidate.filter == null || candidate.filter.countDataAuthorities() != 0
					|| !candidate.filter.hasDataScheme("https")) continue;
			if (activity.getPackageName().equals(candidate.activityInfo.packageName)) continue;
			// The first qualifying handler is the fallback; the default browser replaces it and
			// ends the search if it also qualifies.
			if (browser == null) browser = candidate.activityInfo.packageName;
			if (defaultBrowser != null && defaultBrowser.activityInfo != null
					&& defaultBrowser.activityInfo.packageName.equals(candidate.activityInfo.packageName)) {
				browser = candidate.activityInfo.packageName;
				break;
			}
		}
		if (browser == null) throw new IllegalStateException("No web browser is available. Enable a browser, then try again.");

		// setPackage pins the intent to the chosen browser, so no chooser or domain-claiming app
		// intercepts it.
		Intent intent = new Intent(Intent.ACTION_VIEW, source).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser);
		Bundle extras = new Bundle();
		// A SESSION extra, even with a null binder, is what marks the intent as a Custom Tab
		// request; browsers without support simply open the URL.
		extras.putBinder("android.support.customtabs.extra.SESSION", null);
		extras.putInt("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
		extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF101923);
		extras.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", 0xFF101923);
		// One immutable PendingIntent serves both the menu item and the toolbar button. CLEAR_TOP
		// with SINGLE_TOP brings the existing MainActivity forward rather than stacking a new one.
		PendingIntent closeIntent = PendingIntent.getActivity(activity, 7421,
			new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Bundle menuItem = new Bundle();
		menuItem.putString("android.support.customtabs.customaction.MENU_ITEM_TITLE", "Return to DALNEVIA");
		menuItem.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", closeIntent);
		ArrayList<Bundle> menu = new ArrayList<>(); menu.add(menuItem);
		extras.putParcelableArrayList("android.support.customtabs.extra.MENU_ITEMS", menu);
		// Draws a left arrow on a 24×24 bitmap: a chevron from (10,5) through (3,12) to (10,19),
		// plus a shaft from (3,12) to (21,12).
		Bitmap closeIcon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		Canvas closeCanvas = new Canvas(closeIcon);
		Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrow.setColor(0xFFE2FFF8);
		arrow.setStrokeWidth(2.4f);
		arrow.setStyle(Paint.Style.STROKE);
		arrow.setStrokeCap(Paint.Cap.ROUND);
		arrow.setStrokeJoin(Paint.Join.ROUND);
		Path back = new Path();
		back.moveTo(10, 5);
		back.lineTo(3, 12);
		back.lineTo(10, 19);
		closeCanvas.drawPath(back, arrow);
		closeCanvas.drawLine(3, 12, 21, 12, arrow);
		Bundle actionButton = new Bundle();
		actionButton.putInt("android.support.customtabs.customaction.ID", 0);
		actionButton.putParcelable("android.support.customtabs.customaction.ICON", closeIcon);
		actionButton.putString("android.support.customtabs.customaction.DESCRIPTION", "Return to DALNEVIA");
		actionButton.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", closeIntent);
		extras.putBundle("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE", actionButton);
		// Asks for a partial-height tab at 62% of screen height; a 2400 px display gives 1488 px.
		// The max keeps the value positive.
		extras.putInt("androidx.browser.customtabs.extra.INITIAL_ACTIVITY_HEIGHT_PX",
			Math.max(1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f)));
		extras.putInt("androidx.browser.customtabs.extra.ACTIVITY_HEIGHT_RESIZE_BEHAVIOR", 1);
		intent.putExtras(extras);
		// Set before the launch task is queued, so the callback is already in place when the
		// browser step runs.
		AuthBrowser.closed = callback;
		// Wrapping the call in a FutureTask lets this thread wait for the UI-thread work and
		// receive any exception it throws.
		FutureTask<Void> launch = new FutureTask<>(new AuthBrowserCall(activity, linkCode, cancelled, browser, intent));
		activity.runOnUiThread(launch);
		try {
			launch.get(5, TimeUnit.SECONDS);
		} catch (TimeoutException | InterruptedException error) {
			// cancel(false) keeps the task from starting if it is still queued, but does not
			// interrupt it if it is already running.
			launch.cancel(false);
			// Restores the interrupt flag that catching InterruptedException cleared.
			if (error instanceof InterruptedException) Thread.currentThread().interrupt();
			throw new IllegalStateException("The browser did not open. Please try again.", error);
		} catch (ExecutionException error) {
			// Passes on the underlying cause instead of the ExecutionException wrapper.
			throw new IllegalStateException("The browser could not open. Please try again.", error.getCause());
		}
	}

	/**
	 * The ripple color is white at alpha 0x33, about 20%. It has no content drawable, so only the
	 * ripple shows.
	 */
	public static void pressable(View x, float p) { x.setForeground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, Ui.round(p, -1))); }

	public static String read(File f) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, f.length()));
		// Reads in 16 KiB chunks until the stream reports no more bytes; the buffer starts at the
		// file's length, or 32 bytes at least.
		try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[16384]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); }
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static Rect safe(Activity x, WindowInsets i) {
		// The top inset counts only in portrait, so in landscape it is 0 unless a display cutout
		// raises it.
		int l = i.getStableInsetLeft(), r = i.getStableInsetRight(), t = x.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? i.getStableInsetTop() : 0;
		// From API 28, cutout safe insets win wherever they are larger than the stable insets.
		if (Build.VERSION.SDK_INT >= 28 && i.getDisplayCutout() != null) {
			l = Math.max(l, i.getDisplayCutout().getSafeInsetLeft());
			r = Math.max(r, i.getDisplayCutout().getSafeInsetRight());
			t = Math.max(t, i.getDisplayCutout().getSafeInsetTop());
		}
		// The bottom is always 0, so the result only ever pads the left, top and right.
		return new Rect(l, t, r, 0);
	}

	public static boolean write(File f, String text) {
		// Text goes to a sibling ".part" file first, so a failed write never truncates f itself.
		File temp = new File(f.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(temp)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
		catch (IOException e) { temp.delete(); return false; }
		// renameTo may refuse to replace an existing file, so the target is deleted and the rename
		// retried once.
		if (!temp.renameTo(f)) {
			f.delete();
			if (!temp.renameTo(f)) { temp.delete(); return false; }
		}
		return true;
	}
}
