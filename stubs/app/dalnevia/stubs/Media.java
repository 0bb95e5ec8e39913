// Replaces the artwork server (images.metahub.space: small generated PNGs for posters, backdrops,
// logos, stills and people) and serves the media files resolved links and trailers point to
// (media.example: a generated WAV tone that ExoPlayer plays, made range by range; a path segment
// like "5400s" gives its length, so a film's file lasts as long as the film).
package app.dalnevia.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Media implements Http.Site {
    /** The host of the media files the debrid stand-ins and trailers link to. */
    public static final String HOST = "media.example";
    /** Length of a media file whose path names none. */
    public static final int SECONDS = 600;

    @Override
    public Http.Res handle(Http.Req req) {
        if (!req.method.equals("GET") && !req.method.equals("HEAD")) return Http.empty(405);
        if (req.host.equals(HOST)) {
            if (req.path.length() < 3) return Http.notFound();
            long seconds = SECONDS;
            for (String part : req.path.split("/")) if (part.matches("\\d{1,6}s")) seconds = Long.parseLong(part.replace("s", ""));
            return new Http.Res("audio/wav", wav(req.path.hashCode(), seconds)).with("Accept-Ranges", "bytes");
        }
        // <kind>/<size>/<id>/...
        String[] parts = req.path.split("/");
        if (parts.length < 4) return Http.notFound();
        int width, height;
        switch (parts[1]) {
            case "poster", "person" -> { width = 80; height = 120; }
            case "background", "still" -> { width = 160; height = 90; }
            case "logo" -> { width = 120; height = 40; }
            default -> { return Http.notFound(); }
        }
        return new Http.Res(200, "image/png", png(width, height, (parts[1] + parts[3]).hashCode()))
                .with("Cache-Control", "max-age=86400");
    }

    /** A vertical gradient in colours drawn from the seed. */
    public static byte[] png(int width, int height, int seed) {
        int r = seed & 0xff, g = (seed >> 8) & 0xff, b = (seed >> 16) & 0xff;
        byte[] raw = new byte[height * (width * 3 + 1)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            raw[at++] = 0;
            double shade = 0.45 + 0.55 * y / Math.max(1, height - 1);
            for (int x = 0; x < width; x++) {
                raw[at++] = (byte) (r * shade);
                raw[at++] = (byte) (g * shade);
                raw[at++] = (byte) (b * shade);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The path of a media file on this host lasting the given minutes (at least one). */
    public static String link(String where, long minutes, String name) {
        return "https://" + HOST + "/" + where + "/" + Math.max(1, minutes) * 60 + "s/" + Http.encode(name);
    }

    /** A mono 8-bit 8 kHz PCM WAV file of the given length: a tone whose pitch comes from the seed. */
    public static Http.Stream wav(int seed, long seconds) {
        int rate = 8000;
        long samples = rate * seconds;
        double pitch = 220 + Math.floorMod(seed, 440);
        byte[] header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + samples))
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) samples).array();
        return new Http.Stream() {
            @Override
            public long length() {
                return 44 + samples;
            }

            @Override
            public byte[] read(long from, int count) {
                byte[] out = new byte[count];
                for (int i = 0; i < count; i++) {
                    long at = from + i;
                    out[i] = at < 44 ? header[(int) at]
                            : (byte) (128 + 48 * Math.sin(2 * Math.PI * pitch * ((at - 44) % rate) / rate));
                }
                return out;
            }
        };
    }
}
