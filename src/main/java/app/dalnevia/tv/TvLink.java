/*
 * Holds the link's shared state and serves its HTTP requests: LinkTask reads wanted and running
 * and sets http, ssdp and lock while synchronized on this object. handle() gives at most one reply
 * per call, after reading the header block and an optional body.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Phone control over the LAN: a small HTTP server plus an SSDP responder so
 *  phones on the same network can find the TV.
 */
public final class TvLink
{
	/**
	 * The application context, so the link does not hold on to the activity.
	 */
	public final Context appContext;
	/**
	 * The desired state; LinkTask's start and stop check it under the lock, so a late stop cannot
	 * undo a newer start.
	 */
	public volatile boolean wanted;
	public volatile boolean running;
	public ServerSocket http;
	public MulticastSocket ssdp;
	public WifiManager.MulticastLock lock;

	public TvLink(MainActivity activity)
	{
		appContext = activity.getApplicationContext();
	}

	/** Read one request, hand back the one reply. */
	public static void handle(InputStream in, OutputStream out) throws IOException
	{
		String head = PhonePairing.readHead(in, 16384);
		if (head == null)
		{
			return;
		}
		String[] lines = head.split("\r\n", 2);
		String[] first = lines[0].split(" ");
		if (first.length < 2)
		{
			return;
		}
		String method = first[0];
		String path = first[1];
		int length = 0;
		try
		{
			// A missing header comes back empty, which fails to parse and leaves length at 0.
			length = Integer.parseInt(header(head, "content-length"));
		}
		catch (NumberFormatException e)
		{
			// no body
		}
		// Bodies over 1 << 18 = 262144 bytes are refused before any are read; a negative length
		// becomes an empty body.
		if (length > (1 << 18))
		{
			reply(out, 413, "{\"error\":\"too large\"}");
			return;
		}
		byte[] body = new byte[Math.max(0, length)];
		int got = 0;
		// Reads until the body is full or the stream ends; a short body keeps trailing zero bytes.
		while (got < body.length)
		{
			int n = in.read(body, got, body.length - got);
			if (n < 0)
			{
				break;
			}
			got += n;
		}
		try
		{
			if (method.equals("GET") && path.equals("/dalnevia/hello"))
			{
				reply(out, 200, Control.hello().toString());
			}
			else if (method.equals("POST") && path.equals("/dalnevia/test"))
			{
				JSONObject env = new JSONObject(new String(body, StandardCharsets.UTF_8));
				byte[] file = Base64.decode(env.getString("file"), Base64.DEFAULT);
				byte[] sig = Base64.decode(env.getString("sig"), Base64.DEFAULT);
				String refused = Control.test(file, sig);
				reply(out, refused == null ? 200 : 403,
					refused == null ? "{\"ok\":true}" : new JSONObject().put("error", refused).toString());
			}
			else if (method.equals("DELETE") && path.equals("/dalnevia/test"))
			{
				Control.endTest();
				reply(out, 200, "{\"ok\":true}");
			}
			else
			{
				reply(out, 404, "{\"error\":\"unknown\"}");
			}
		}
		catch (Exception e)
		{
			// Bad JSON, missing fields or bad Base64 all end here as a 400.
			reply(out, 400, "{\"error\":\"unreadable\"}");
		}
	}

	public static String header(String head, String name)
	{
		for (String line : head.split("\r\n"))
		{
			int colon;
			// The colon must not be first, names compare case-insensitively, and the first
			// matching line wins.
			if ((colon = line.indexOf(':')) > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
			{
				return line.substring(colon + 1).trim();
			}
		}
		return "";
	}

	public static void reply(OutputStream out, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Only 200 is labelled OK; every other code uses the reason Error, and the connection
		// closes after this one reply.
		String heading =
			"HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n" +
			"Content-Type: application/json\r\n" +
			"Content-Length: " + bytes.length + "\r\n" +
			"Cache-Control: no-store\r\n" +
			"Connection: close\r\n\r\n";
		out.write(heading.getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}
}
