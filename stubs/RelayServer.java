// Stand-in for the RS232-via-Web relay server, which can't be had here: a small working relay for trying the app.
// Run: java stubs/RelayServer.java [port]   (listens on 127.0.0.1, default port 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RelayServer {

	/** One end of a cable: who holds it, when it was last heard, the bytes waiting for it */
	static class End {
		String holder;
		long heard;
		final ByteArrayOutputStream queue = new ByteArrayOutputStream();
	}

	static final Map<String, End> ends = new HashMap<>();

	static End end(String cable, String letter) {
		return ends.computeIfAbsent(cable + letter, k -> new End());
	}

	static boolean free(End e, String id, long now) {
		return e.holder == null || e.holder.equals(id) || now - e.heard > 10000;
	}

	static synchronized String handle(byte[] record) {
		String header = new String(record, 0, 20, StandardCharsets.ISO_8859_1);
		String id = header.substring(0, 12), cable = header.substring(12, 14), letter = header.substring(14, 15);
		char type = header.charAt(15);
		int length = Integer.parseInt(header.substring(16, 20));
		long now = System.currentTimeMillis();
		if (type == '0') {
			End a = end(cable, "A"), b = end(cable, "B");
			String given = id.equals(b.holder) && !id.equals(a.holder) ? "B"
					: free(a, id, now) ? "A" : free(b, id, now) ? "B" : "";
			if (!given.isEmpty()) {
				End e = end(cable, given);
				e.holder = id;
				e.heard = now;
			}
			return "init:" + given;
		}
		End mine = end(cable, letter), other = end(cable, letter.equals("A") ? "B" : "A");
		if (type == '2')
			other.queue.write(record, 20, length);
		mine.heard = now;
		if (mine.queue.size() > 0) {
			StringBuilder hex = new StringBuilder();
			for (byte b : mine.queue.toByteArray())
				hex.append(String.format("%02X", b));
			mine.queue.reset();
			return hex.toString();
		}
		return "delta:" + (other.heard == 0 ? 99999 : (now - other.heard) / 1000);
	}

	static void serve(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
		String hex = body.substring(body.indexOf('=') + 1).trim();
		byte[] record = new byte[hex.length() / 2];
		for (int i = 0; i < record.length; i++)
			record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		String answer = handle(record);
		System.out.println("id=" + new String(record, 0, 12, StandardCharsets.ISO_8859_1)
				+ " cable=" + new String(record, 12, 2, StandardCharsets.ISO_8859_1)
				+ " end=" + (char) record[14] + " type=" + (char) record[15]
				+ " length=" + new String(record, 16, 4, StandardCharsets.ISO_8859_1)
				+ " payload=" + new String(record, 20, record.length - 20, StandardCharsets.ISO_8859_1)
				+ " -> " + answer);
		byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/RS232ViaWeb/RequestRS232viaWeb.asp", RelayServer::serve);
		server.start();
		System.out.println("Relay stand-in on 127.0.0.1:" + port);
	}
}
