package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Stand-in for the game's server, on this machine: /config answers with the JSON file it was given
 * (read anew for each request; 500 when it can't be read), /stats accepts events. Each request is
 * printed as its path and body. Run: java stubs/server/gameserver/GameServer.java config.json [port]
 */
public class GameServer {

    public static HttpServer start(int port, Path config, Consumer<String> log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            log.accept(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status = 200;
            byte[] answer = new byte[0];
            if (path.equals("/config")) {
                try {
                    answer = Files.readAllBytes(config);
                } catch (IOException e) {
                    status = 500;
                }
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8787, Paths.get(args[0]), System.out::println);
        System.out.println("serving " + args[0] + " on http://localhost:" + server.getAddress().getPort());
    }
}
