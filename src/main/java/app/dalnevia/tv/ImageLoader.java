/*
 * Loads artwork into ImageViews off the main thread, trying up to four http(s) addresses in order
 * and decoding each image to fit its slot. Every request tags the view with a fresh token, and
 * requests with the same addresses and size share one Job whose subscribers are told the result on
 * the main thread. A Job checks the memory cache, then a hashed disk file, then the network, and
 * writes downloads back to both caches. A Job stops early once the loader closes, its deadline
 * passes or no subscribed view still carries its token.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ImageLoader {
    /**
     * Limits: 160 MiB and seven days for the disk folder, 8 MiB per download or disk read, four
     * million decoded pixels, and a 20 second budget per job.
     */
    private static final long MAX_DISK_BYTES = 160L * 1024L * 1024L, MAX_DISK_AGE_MS = 7L * 24L * 60L * 60L * 1000L, MAX_DOWNLOAD_BYTES = 8L * 1024L * 1024L, MAX_PIXELS = 4_000_000L, NETWORK_DEADLINE_MS = 20_000L;
    private static final int MAX_GLOBAL_JOBS = 96, MAX_REDIRECTS = 4, QUEUE_PRIORITY_FOREGROUND = 1;
    public final CatalogClient catalog;
    public final File disk;
    public final BitmapCache cache;
    public final ThreadPoolExecutor workers, heroes;
    public final AtomicLong sequence = new AtomicLong();
    /**
     * Keyed by the joined address list plus the size suffix; lookups that may insert are done
     * under a lock on this map so equal requests share one job.
     */
    public final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();
    public final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once, inside writeDisk's lock, so the disk trim runs at most once per loader.
     */
    public boolean diskTrimmed;
    public volatile boolean closed;
    public ImageLoader(CatalogClient catalog) {
        this.catalog = catalog;
        disk = new File(((Context) catalog.context).getCacheDir(), "artwork-v2");
        disk.mkdirs();
        // Both pools queue in a PriorityBlockingQueue, so waiting Jobs run in compareTo order;
        // idle threads end after 30 seconds, core ones included.
        workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), DalneviaApp.quiet("dalnevia-artwork")); workers.allowCoreThreadTimeOut(true); heroes = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), DalneviaApp.quiet("dalnevia-artwork")); heroes.allowCoreThreadTimeOut(true);
        cache = new BitmapCache(24 * 1024 * 1024, 1);
    }
    /**
     * Answers from memory at once when it can; otherwise it attaches the view to a new or running
     * Job. A newer request on the same view replaces its tag, so results for older requests are
     * not applied to it.
     */
    public void request(ImageView view, List<String> rawUrls, boolean first, NativePlaybackActivity.RequestCompletion completion) {
        if (closed) return;
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        // Only http(s) addresses are kept, at most four of them.
        if (rawUrls != null) for (String raw : rawUrls) { String url = raw != null && (raw.startsWith("https://") || raw.startsWith("http://")) ? raw : ""; if (!url.isEmpty()) urls.add(url); if (urls.size() == 4) break; }
        Object token = new Object();
        view.setTag(token);
        // The first image gets 1920x1080 and others 480x720, or 960x540 when the layout is wider
        // than tall, e.g. 300x200.
        int width = first ? 1920 : 480, height = first ? 1080 : 720;
        if (!first) {
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            if (layout != null && layout.width > 0 && layout.height > 0 && layout.width > layout.height) { width = 960; height = 540; }
        }
        String suffix = "|" + width + "x" + height;
        // A hit on any address calls completion synchronously, unlike the later failure paths,
        // which post it.
        for (String url : urls) { Bitmap bitmap = (Bitmap) cache.get(url + suffix); if (bitmap != null) { view.setImageBitmap(bitmap); if (completion != null) completion.onComplete(true); return; } }
        if (urls.isEmpty()) { if (completion != null) completion.onComplete(false); return; }
        StringBuilder key = new StringBuilder(); key.append(String.join("\n", urls)); key.append(suffix);
        Subscriber subscriber = new Subscriber(view, token, completion);
        synchronized (jobs) {
            Job job = jobs.get(key.toString());
            if (job == null) {
                // At the cap, jobs that no view still wants are dropped, but only if they are
                // still waiting in the workers queue; running jobs and hero jobs stay.
                if (jobs.size() >= MAX_GLOBAL_JOBS) { for (Job candidate : jobs.values()) { if (!candidate.wanted() && workers.remove(candidate)) jobs.remove(candidate.key, candidate); } }
                if (jobs.size() >= MAX_GLOBAL_JOBS) { if (completion != null) main.post(() -> completion.onComplete(false)); return; }
                job = new Job(key.toString(), new ArrayList<>(urls), width, height, first ? 0 : QUEUE_PRIORITY_FOREGROUND); job.listeners.add(subscriber); jobs.put(key.toString(), job); (first ? heroes : workers).execute(job); return;
            }
            // A first-image request joining a job still queued on workers moves it to the single
            // hero thread; the job keeps its old priority.
            job.listeners.add(subscriber); if (first && workers.remove(job)) heroes.execute(job);
        }
    }
    static final class Subscriber {
        final WeakReference<ImageView> view; final Object token; final NativePlaybackActivity.RequestCompletion completion;
        Subscriber(ImageView view, Object token, NativePlaybackActivity.RequestCompletion completion) { this.view = new WeakReference<>(view); this.token = token; this.completion = completion; }
    }
    final class Job implements Runnable, Comparable<Job> {
        ImageLoader loader() { return ImageLoader.this; }
        final String key; final ArrayList<String> urls; final int width, height, priority; final long order; volatile long deadline; final CopyOnWriteArrayList<Subscriber> listeners = new CopyOnWriteArrayList<>();
        Job(String key, ArrayList<String> urls, int width, int height, int priority) { this.order = sequence.incrementAndGet(); this.key = key; this.urls = urls; this.width = width; this.height = height; this.priority = priority; }
        /**
         * Lower priority runs first, then creation order, so equal jobs are first in, first out.
         */
        @Override public int compareTo(Job other) { int value = Integer.compare(priority, other.priority); return value != 0 ? value : Long.compare(order, other.order); }
        @Override public void run() {
            // The deadline counts from when the job starts running, not from when it was queued,
            // and download and read check it too.
            deadline = SystemClock.elapsedRealtime() + NETWORK_DEADLINE_MS; Bitmap bitmap = null;
            try {
                for (String url : urls) {
                    if (closed || !wanted() || SystemClock.elapsedRealtime() > deadline) break; String resizedKey = url + "|" + width + "x" + height; bitmap = (Bitmap) cache.get(resizedKey);
                    if (bitmap != null) break; boolean diskHit = false; byte[] data = null;
                    try {
                        // A fresh disk copy is preferred; otherwise the address is downloaded.
                        byte[] cached = readDisk(url); diskHit = cached != null; data = cached != null ? cached : download(url, this); bitmap = decode(data, width, height);
                        // A disk copy that no longer decodes is dropped and fetched again.
                        if (bitmap == null && diskHit) { file(url).delete(); diskHit = false; data = download(url, this); bitmap = decode(data, width, height); }
                        if (bitmap == null) continue;
                        // Only downloaded bytes are written to disk, and they are stored undecoded
                        // so any size can be made from them later.
                        if (!closed) { cache.put(resizedKey, bitmap); if (!diskHit) writeDisk(url, data); }
                    } catch (OutOfMemoryError ignored) { break; } catch (Exception ignored) { continue; }
                    // The first address that yields a bitmap ends the loop.
                    break;
                }
            } finally {
                // Removal and the snapshot share request's lock, so a subscriber added there
                // either makes this snapshot or starts a new job. A subscriber gets true only if
                // its view still carries its token and a bitmap was found.
                ArrayList<Subscriber> snapshot; synchronized (jobs) { jobs.remove(key, this); snapshot = new ArrayList<>(listeners); } Bitmap result = bitmap; if (!closed) main.post(() -> { for (Subscriber item : snapshot) { ImageView target = item.view.get(); boolean applied = target != null && target.getTag() == item.token; if (applied && result != null) target.setImageBitmap(result); if (item.completion != null) item.completion.onComplete(applied && result != null); } });
            }
        }
        /**
         * True while at least one subscribed view is still alive and still tagged with that
         * subscriber's token.
         */
        boolean wanted() { for (Subscriber item : listeners) { ImageView view = item.view.get(); if (view != null && view.getTag() == item.token) return true; } return false; }
    }
    /**
     * The first pass reads only the size; sides over 32,768 are refused. The scale doubles while
     * halving still covers the target: 4000x3000 for 480x720 goes 1, 2, 4 and stops, since 375 is
     * under 720, giving 1000x750. It then doubles again while pixels exceed the limit. On out of
     * memory the cache is emptied and decoding is retried once.
     */
    private Bitmap decode(byte[] data, int maxWidth, int maxHeight) { BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 32_768 || bounds.outHeight > 32_768) return null; int scale = 1; while ((bounds.outWidth / (scale * 2)) >= maxWidth && (bounds.outHeight / (scale * 2)) >= maxHeight) scale *= 2; while ((long) (bounds.outWidth / scale) * (bounds.outHeight / scale) > MAX_PIXELS) scale *= 2; BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = scale; options.inPreferredConfig = Bitmap.Config.ARGB_8888; try { return BitmapFactory.decodeByteArray(data, 0, data.length, options); } catch (OutOfMemoryError first){ cache.evictAll(); return BitmapFactory.decodeByteArray(data, 0, data.length, options); } }
    private byte[] download(String value, Job job) throws IOException {
        URL url = new URL(value);
        // Up to four redirects are followed; a fifth redirect response throws.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            if (closed || !job.wanted() || SystemClock.elapsedRealtime() > job.deadline) throw new IOException("Artwork canceled");
            // The first address may be plain http, but addresses carrying user info are refused.
            String scheme = url.getProtocol(); if ((!"https".equals(scheme) && !"http".equals(scheme)) || url.getUserInfo() != null) throw new IOException("Invalid artwork URL");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connections.add(connection);
            try {
                // Redirects are followed by hand so each hop can be checked; timeouts are 3.5
                // seconds to connect and 4.5 seconds per read.
                connection.setConnectTimeout(3500); connection.setReadTimeout(4500); connection.setInstanceFollowRedirects(false); int code = connection.getResponseCode();
                // Relative Location values resolve against the current address, and every redirect
                // target must be https.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) { String next = connection.getHeaderField("Location"); if (next == null || redirects == MAX_REDIRECTS) throw new IOException("Invalid artwork redirect"); url = new URL(url, next); if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("Unsafe artwork redirect"); continue; }
                // An unknown length is -1 and passes here; read then enforces the cap while
                // streaming.
                if (code != 200 || connection.getContentLengthLong() > MAX_DOWNLOAD_BYTES) throw new IOException("Artwork unavailable");
                try (InputStream input = connection.getInputStream()) { return read(input, job); }
            } finally { connections.remove(connection); connection.disconnect(); }
        }
        throw new IOException("Artwork redirects exhausted");
    }
    /**
     * Missing, oversized or week-old files count as misses.
     */
    private byte[] readDisk(String value) throws IOException, NoSuchAlgorithmException { File file = file(value); if (!file.isFile() || file.length() > MAX_DOWNLOAD_BYTES || System.currentTimeMillis() - file.lastModified() > MAX_DISK_AGE_MS) return null; try (InputStream input = new FileInputStream(file)) { return read(input, null); } }
    /**
     * Disk reads pass no job, so only closing or interruption cancels them. The check before each
     * write keeps the total at 8 MiB or less.
     */
    private byte[] read(InputStream input, Job job) throws IOException { try (ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[16 * 1024]; int count; while ((count = input.read(buffer)) != -1){ if (closed || Thread.currentThread().isInterrupted() || job != null && (!job.wanted() || SystemClock.elapsedRealtime() > job.deadline)) throw new IOException("Artwork canceled"); if (count > MAX_DOWNLOAD_BYTES - output.size()) throw new IOException("Artwork too large"); output.write(buffer, 0, count); } return output.toByteArray(); } }
    /**
     * Writing to a temporary file and renaming it keeps partial files out of place. If the rename
     * fails, the temporary file is deleted.
     */
    private void writeDisk(String value, byte[] data) { synchronized (this) { File temporary = null; try { File target = file(value); temporary = File.createTempFile("art-", ".tmp", disk); try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(data); } if (!temporary.renameTo(target)) temporary.delete(); if (!diskTrimmed) { diskTrimmed = true; Ui.trim(disk, MAX_DISK_AGE_MS, MAX_DISK_BYTES); } } catch (Exception ignored) { if (temporary != null) temporary.delete(); } } }
    /**
     * The name is the 64 hex digits of the address's SHA-256 plus ".img", so each address maps to
     * one fixed file.
     */
    private File file(String value) throws UnsupportedEncodingException, NoSuchAlgorithmException { byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); StringBuilder name = new StringBuilder(); for (byte value_ : hash) { name.append(Character.forDigit((value_ >> 4) & 15, 16)).append(Character.forDigit(value_ & 15, 16)); } return new File(disk, name + ".img"); }
}
