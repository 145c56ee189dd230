/*
 * Stand-in for the app's own server ("appserver"), which answers the app's Pixabay searches and
 * can't be had here. It serves a generated catalogue of photos on a loopback port:
 *   /changer/appserver/pixabay/search.php?order=popular|latest&cat=<id>&orientation=0|1|2&editors=true|false&term=<colour>
 *   /changer/appserver/pixabay/categories.php
 *   /changer/appserver/pixabay/photos.php?id_hash=<h1>|<h2>|...
 *   /changer/appserver/pixabay/image.php?id_hash=<h>&w=<width>&h=<height>   (a solid PNG in the photo's colour)
 *   /changer/appserver/active_ads.php
 * Run: java -cp target/test-classes appserver.AppServer [port, 8080] [active ads, 1]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class AppServer {

    static final String[] CATEGORIES = {"backgrounds", "nature", "science", "places", "animals", "industry", "food", "travel"};
    /** The colour terms and the colours that the images are drawn in. */
    static final String[] COLORS = {"red", "orange", "yellow", "green", "turquoise", "blue", "lilac", "pink", "white", "gray", "black", "brown"};
    static final int[] RGB = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5, 0xB39DDB, 0xF48FB1, 0xFFFFFF, 0x9E9E9E, 0x000000, 0x6D4C41};

    /** One photo of the catalogue. */
    static class Photo {
        String hash;
        int category, color, likes, day;
        boolean vertical, editors;
    }

    /**
     * 60 photos: photo i has category 1 + i % 8, colour i % 12, is vertical when i / 3 is odd, is
     * an editors' choice when i % 4 == 0 (so only red, turquoise and white ones are), and has
     * likes and a date spread over the catalogue.
     */
    static final List<Photo> CATALOGUE = new ArrayList<>();
    static {
        for (int i = 0; i < 60; i++) {
            Photo p = new Photo();
            p.hash = String.format("%08x", (i + 1) * 2654435761L & 0xffffffffL);
            p.category = 1 + i % CATEGORIES.length;
            p.color = i % COLORS.length;
            p.vertical = i / 3 % 2 == 1;
            p.editors = i % 4 == 0;
            p.likes = i * 37 % 101;
            p.day = i * 23 % 61;
            CATALOGUE.add(p);
        }
    }

    final HttpServer server;
    final String activeAds;

    public AppServer(int port, String activeAds) throws IOException {
        this.activeAds = activeAds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/changer/appserver/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer appServer = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "1");
        System.out.println("App server stand-in at " + appServer.address());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/changer/appserver/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/changer/appserver/pixabay/";
        byte[] body;
        String type = "application/json";
        switch (path) {
            case "pixabay/search.php":
                body = json(search(query), base);
                break;
            case "pixabay/photos.php":
                List<Photo> photos = new ArrayList<>();
                for (String hash : query.getOrDefault("id_hash", "").split("\\|"))
                    for (Photo p : CATALOGUE) if (p.hash.equals(hash)) photos.add(p);
                body = json(photos, base);
                break;
            case "pixabay/categories.php":
                StringBuilder categories = new StringBuilder("[");
                for (int i = 0; i < CATEGORIES.length; i++)
                    categories.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1).append(",\"name\":\"").append(CATEGORIES[i]).append("\"}");
                body = categories.append("]").toString().getBytes(StandardCharsets.UTF_8);
                break;
            case "pixabay/image.php":
                body = image(query);
                type = "image/png";
                break;
            case "active_ads.php":
                body = activeAds.getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
                break;
            default:
                body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * A category id that is none of the categories' (-1 for any) and an empty term filter nothing;
     * editors=false takes editors' choices and the rest alike.
     */
    static List<Photo> search(Map<String, String> query) {
        int category = Integer.parseInt(query.getOrDefault("cat", "-1"));
        String orientation = query.getOrDefault("orientation", "0");
        boolean editors = "true".equals(query.get("editors"));
        String term = query.getOrDefault("term", "");
        List<Photo> found = new ArrayList<>();
        for (Photo p : CATALOGUE) {
            if (category >= 1 && category <= CATEGORIES.length && p.category != category) continue;
            if (orientation.equals("1") && p.vertical || orientation.equals("2") && !p.vertical) continue;
            if (editors && !p.editors) continue;
            if (!term.isEmpty() && !COLORS[p.color].equals(term)) continue;
            found.add(p);
        }
        found.sort("latest".equals(query.get("order")) ? Comparator.comparingInt((Photo p) -> -p.day) : Comparator.comparingInt((Photo p) -> -p.likes));
        return found;
    }

    static byte[] json(List<Photo> photos, String base) {
        StringBuilder json = new StringBuilder("[");
        for (Photo p : photos) {
            String image = base + "image.php?id_hash=" + p.hash;
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"id_hash\":\"").append(p.hash)
                    .append("\",\"pageURL\":\"").append(base).append("photo/").append(p.hash)
                    .append("\",\"previewURL\":\"").append(image).append(p.vertical ? "&w=100&h=150" : "&w=150&h=100")
                    .append("\",\"fullHDURL\":\"").append(image).append(p.vertical ? "&w=1080&h=1920" : "&w=1920&h=1080")
                    .append("\",\"imageURL\":\"").append(image).append(p.vertical ? "&w=720&h=1280" : "&w=1280&h=720")
                    .append("\"}");
        }
        return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] image(Map<String, String> query) throws IOException {
        for (Photo p : CATALOGUE) {
            if (!p.hash.equals(query.get("id_hash"))) continue;
            BufferedImage image = new BufferedImage(Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(RGB[p.color]));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
        return null;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return query;
    }
}
