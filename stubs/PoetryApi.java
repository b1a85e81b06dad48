/*
 * Stand-in for the poetry web API (https://api.apiopen.top), which cannot be reached here: plain
 * HTTP on 127.0.0.1, serving the poems of stubs/poems.tsv (title, authors, content with its lines
 * joined by '|'). GET /recommendPoetry gives one poem picked at random, GET /likePoetry?name=X every
 * poem whose title contains X. Start it from the project's root: java stubs/PoetryApi.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;

public class PoetryApi {
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	/** Serves at port, or at a free one when port is 0. */
	public static HttpServer start(int port) throws IOException {
		List<String[]> poems = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs", "poems.tsv")))
			poems.add(line.split("\t"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Random random = new Random();
		server.createContext("/recommendPoetry", ex -> reply(ex, json(poems.get(random.nextInt(poems.size())))));
		server.createContext("/likePoetry", ex -> {
			String query = ex.getRequestURI().getQuery();
			String name = query != null && query.startsWith("name=") ? query.substring(5) : "";
			StringJoiner found = new StringJoiner(",", "[", "]");
			for (String[] poem : poems)
				if (poem[0].contains(name))
					found.add(json(poem));
			reply(ex, found.toString());
		});
		server.start();
		return server;
	}

	static String json(String[] poem) {
		return "{\"title\":\"" + poem[0] + "\",\"authors\":\"" + poem[1] + "\",\"content\":\"" + poem[2] + "\"}";
	}

	/** The body ends right after result's value, as the app cuts it. */
	static void reply(HttpExchange ex, String result) throws IOException {
		byte[] body = ("{\"code\":200,\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
