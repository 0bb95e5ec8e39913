/*
 * Runs the link on a background thread in one of three roles: kind 1 opens the HTTP server on a
 * free port, hands it to a SyncWork thread, takes a Wi-Fi multicast lock and spawns the SSDP
 * responder; kind 0 closes and clears all of that; other kinds answer SSDP searches with the
 * server's URL. Start and stop hold the TvLink monitor and act only when its wanted and running
 * flags call for it.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Starts, stops and runs the link. Kind 0 stops it, kind 1 starts the HTTP
 *  server and the SSDP thread, any other kind is the SSDP loop that answers
 *  M-SEARCH for our service type.
 */
public final class LinkTask implements Runnable
{
	public final int kind;
	public final TvLink owner;

	public LinkTask(TvLink owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0:
			{
				TvLink link = owner;
				synchronized (link)
				{
					// Stop does nothing while the link is still wanted; closing the multicast
					// socket also makes the responder's blocked receive fail, which ends its loop.
					if (!link.wanted)
					{
						link.running = false;
						try { if (link.http != null) link.http.close(); } catch (IOException e) { /* going anyway */ }
						if (link.ssdp != null) link.ssdp.close();
						if (link.lock != null && link.lock.isHeld()) link.lock.release();
						link.http = null;
						link.ssdp = null;
						link.lock = null;
					}
				}
				break;
			}
			case 1:
			{
				TvLink link = owner;
				synchronized (link)
				{
					// Running is set before the sockets exist, so a later start sees it and opens
					// no second server; a failed server socket clears it again.
					if (!link.running && link.wanted)
					{
						link.running = true;
						try
						{
							// Port 0 takes any free port with a backlog of four; SSDP replies
							// report whichever port was assigned.
							ServerSocket http = link.http = new ServerSocket(0, 4);
							Thread t = new Thread(new SyncWork(11, link, http), "dalnevia-link");
							t.setDaemon(true);
							t.start();
						}
						catch (IOException e)
						{
							link.running = false;
							break;
						}
						try
						{
							WifiManager wm = (WifiManager) link.appContext.getSystemService(Context.WIFI_SERVICE);
							if (wm != null)
							{
								link.lock = wm.createMulticastLock("dalnevia-link");
								// Not reference counted, so the one release on stop frees it.
								link.lock.setReferenceCounted(false);
								link.lock.acquire();
							}
						}
						catch (RuntimeException e)
						{
							// no lock; multicast may not reach us
						}
						Thread ssdp = new Thread(new LinkTask(link, 2), "dalnevia-ssdp");
						ssdp.setDaemon(true);
						ssdp.start();
					}
				}
				break;
			}
			default:
			{
				TvLink link = owner;
				try (MulticastSocket socket = new MulticastSocket(null))
				{
					socket.setReuseAddress(true);
					socket.bind(new InetSocketAddress(1900));
					socket.joinGroup(InetAddress.getByName("239.255.255.250"));
					synchronized (link)
					{
						// Only one responder publishes its socket, and only while the link runs;
						// otherwise break leaves the switch and try-with-resources closes this
						// socket.
						if (!link.running || link.ssdp != null) break;
						link.ssdp = socket;
					}
					byte[] buffer = new byte[2048];
					while (!socket.isClosed())
					{
						// A new packet each round restores the full 2048-byte length; longer
						// datagrams are cut off.
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
						if (!msg.startsWith("M-SEARCH"))
						{
							continue;
						}; InetAddress from = packet.getAddress();
						boolean lan = from.isSiteLocalAddress() || from.isLinkLocalAddress() || from.isLoopbackAddress();
						if (!lan) continue;
						// A missing ST header reads as empty and matches neither accepted type, so
						// the search is ignored.
						String st = TvLink.header(msg, "st");
						if (!"urn:dalnevia-tv:service:control:1".equalsIgnoreCase(st) && !"ssdp:all".equalsIgnoreCase(st))
						{
							continue;
						}; ServerSocket http = link.http;
						InetAddress address = PhonePairing.lanAddress();
						if (http == null || address == null)
						{
							continue;
						}
						// a stable id for this TV, made once and kept
						SharedPreferences prefs = link.appContext.getSharedPreferences("dalnevia_control", Context.MODE_PRIVATE);
						String id = prefs.getString("link", "");
						// The id is made on the first answered search and reused after that, so
						// the USN stays the same.
						if (id.isEmpty())
						{
							id = UUID.randomUUID().toString();
							prefs.edit().putString("link", id).apply();
						}
						String reply =
							"HTTP/1.1 200 OK\r\n" +
							"CACHE-CONTROL: max-age=1800\r\n" +
							"EXT:\r\n" +
							"LOCATION: http://" + address.getHostAddress() + ":" + http.getLocalPort() + "/dalnevia/hello\r\n" +
							"SERVER: Android UPnP/1.1 DALNEVIA/2.8.6\r\n" +
							"ST: urn:dalnevia-tv:service:control:1\r\n" +
							"USN: uuid:" + id +
							"::urn:dalnevia-tv:service:control:1\r\n\r\n";
						byte[] out = reply.getBytes(StandardCharsets.UTF_8);
						// Answered unicast to the searcher's address and port, not to the group.
						socket.send(new DatagramPacket(out, out.length, packet.getAddress(), packet.getPort()));
					}
				}
				catch (IOException e)
				{
					// socket failed or was closed; the responder stops
				}
			}
		}
	}
}
