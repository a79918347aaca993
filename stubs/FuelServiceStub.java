// Stand-in for the fuel service's server (the real one commands the station's pumps). Serves a station's columns and
// prices from stubs/stations/<stationId>/, prints column pings, answers 401 to an api key that stubs/api_keys.txt
// lacks and 404 to an unknown station. Run from the project root: java stubs/FuelServiceStub.java
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FuelServiceStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/stations/", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            // /stations/{id}/columns, /stations/{id}/prices, /stations/{id}/columns/{columnId}/ping
            String[] path = exchange.getRequestURI().getPath().split("/");
            Path station = Path.of("stubs/stations", path[2]);
            Path file = station.resolve(path[path.length - 1] + ".json");
            byte[] body = new byte[0];
            int code = 404;
            if (Files.readAllLines(Path.of("stubs/api_keys.txt")).stream().noneMatch(k -> query.contains("&apiKey=" + k + "&"))) {
                code = 401;
            } else if (path.length == 6 && path[5].equals("ping") && Files.isDirectory(station)) {
                System.out.println("ping: " + exchange.getRequestURI());
                code = 200;
            } else if (path.length == 4 && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
