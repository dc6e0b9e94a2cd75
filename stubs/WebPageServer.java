/*
 * Stand-in for the web server of the page that starts the Web-Start programs (SecSignerWebStart,
 * SecVerifierWebStart): it serves the files of a folder over GET, answers the FinishURL, CancelURL
 * and ErrorURL (/finish, /cancel, /error, with anything after them) with 200, takes form POSTs on
 * any path, and writes each request into a log file: a line "METHOD path-and-query status", and
 * for a POST one line "<tab>name=value" per form field (values decoded; a line break in a value is
 * written as \n). It listens on 127.0.0.1 only.
 *
 *   java stubs/WebPageServer.java <port> <folder> <log file>
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebPageServer {
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
	private static Path folder;
	private static Path log;

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java stubs/WebPageServer.java <port> <folder> <log file>");
			System.exit(1);
		}
		folder = Path.of(args[1]).toAbsolutePath().normalize();
		log = Path.of(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", WebPageServer::handle);
		server.start();
		System.out.println("WebPageServer serves " + folder + " on http://127.0.0.1:" + server.getAddress().getPort() + "/ and logs to " + log);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		StringBuilder entry = new StringBuilder();
		byte[] answer = "OK".getBytes(StandardCharsets.US_ASCII);
		int status = 200;
		// Every POST body is read as form-urlencoded, whatever its Content-Type, and answered 200
		// "OK".
		if ("POST".equals(method)) {
			Matcher charset = CHARSET.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			Charset encoding = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			for (String field : form.split("&")) {
				if (field.isEmpty())
					continue;
				int equals = field.indexOf('=');
				String name = URLDecoder.decode(equals < 0 ? field : field.substring(0, equals), encoding);
				String value = equals < 0 ? "" : URLDecoder.decode(field.substring(equals + 1), encoding);
				entry.append('\t').append(name).append('=').append(value.replace("\r", "\\r").replace("\n", "\\n")).append('\n');
			}
		} else if (!path.matches("/(finish|cancel|error)(/.*)?")) {
			Path file = folder.resolve(path.substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				answer = Files.readAllBytes(file);
				String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
				exchange.getResponseHeaders().set("Content-Type", null == type ? "application/octet-stream" : type);
			} else {
				status = 404;
				answer = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		}
		entry.insert(0, method + ' ' + exchange.getRequestURI() + ' ' + status + '\n');
		synchronized (WebPageServer.class) {
			Files.writeString(log, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
