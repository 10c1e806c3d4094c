/*
 * Stand-in for the update and firmware file server: serves GET requests from an in-memory map
 * that runs may fill (put), else from the data folder stubs/host/files (the update JSON,
 * version.json, the firmware task and kernel files, the APK).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileServer {
	public static final File DATA = new File("stubs/host/files");
	private static final Map<String, byte[]> PUT = new ConcurrentHashMap<>();

	private FileServer() {
	}

	static void start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", FileServer::serve);
		server.start();
	}

	/** Serves body at path instead of the data folder's file; null goes back to the folder. */
	public static void put(String path, String body) {
		put(path, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	public static void put(String path, byte[] body) {
		if (body == null) {
			PUT.remove(path);
		} else {
			PUT.put(path, body);
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = PUT.get(path);
		File file = new File(DATA, path);
		if (body == null && file.isFile() && file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
			body = Files.readAllBytes(file.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
