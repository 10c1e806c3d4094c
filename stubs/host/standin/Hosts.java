/*
 * Stand-in: starts, once per JVM, the servers that the app reaches through the system property
 * mpay.host (set to 127.0.0.1 by the tests and the start), each on loopback at the port that the
 * code names. The real servers cannot be had here.
 */
package standin;

public final class Hosts {
	private static boolean started;

	private Hosts() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		System.setProperty("mpay.host", "127.0.0.1");
		try {
			FileServer.start(80);
			ApiServer.start(18081);
			BankHost.start(25679);
			FtpHost.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers could not start", e);
		}
		started = true;
	}
}
