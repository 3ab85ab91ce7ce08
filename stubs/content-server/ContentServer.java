/*
 * Stand-in for the app's content server, which can't be had: page images, the sample readers'
 * recitations and the downloadable tafsir databases, computed from each request.
 *
 *   java stubs/content-server/ContentServer.java [port]      (from the project's root; port 18604)
 *
 * - /pages/normal/<n>.img and /pages/hd/<n>.img, n in 1..604: a plain page image (PNG) of that
 *   type's size, 480x776 or 960x1552;
 * - each available reader of src/main/assets/readers.json, under the path of its link: SSSAAA.mp3
 *   (surah 1..114, ayah 0..286) for a per-ayah reader, PageNNN.mp3 (1..604) for a continuous one,
 *   as a short generated tone (WAV data, which MediaPlayer plays whatever the name);
 * - /tafsir/<name>: a tafsir zip from stubs/content-server/tafsir or the app's assets;
 * - 404 for anything else.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ContentServer {
    private static final Pattern PAGE = Pattern.compile("/pages/(normal|hd)/(\\d+)\\.img");
    private static final Pattern AYAH = Pattern.compile("(\\d{3})(\\d{3})\\.mp3");
    private static final Pattern CONTINUOUS_PAGE = Pattern.compile("Page(\\d{3})\\.mp3");
    private static final Path[] TAFSIR_DIRS = { Paths.get("stubs/content-server/tafsir"), Paths.get("src/main/assets") };
    /** Folder path of each available reader, mapped to whether it is continuous. */
    private static final Map<String, Boolean> READERS = new HashMap<>();
    private static final Map<String, byte[]> PAGE_IMAGES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18604;
        List<String> readers = Files.readAllLines(Paths.get("src/main/assets/readers.json"));
        for (String reader : readers) {
            if (!reader.contains("\"available\":1"))
                continue;
            Matcher link = Pattern.compile("\"link\":\"([^\"]+)\"").matcher(reader);
            link.find();
            READERS.put(URI.create(link.group(1)).getPath(), reader.contains("\"continuous\":1"));
        }
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
        System.out.println("Content server on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            body = content(path);
        } catch (RuntimeException e) {
            body = null;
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

    private static byte[] content(String path) throws IOException {
        Matcher page = PAGE.matcher(path);
        if (page.matches()) {
            int number = Integer.parseInt(page.group(2));
            return number >= 1 && number <= 604 ? pageImage(page.group(1).equals("hd")) : null;
        }
        if (path.startsWith("/tafsir/")) {
            String name = path.substring("/tafsir/".length());
            for (Path dir : TAFSIR_DIRS) {
                Path file = dir.resolve(name);
                if (name.matches("[\\w.]+\\.zip") && Files.isRegularFile(file))
                    return Files.readAllBytes(file);
            }
            return null;
        }
        int slash = path.lastIndexOf('/') + 1;
        Boolean continuous = READERS.get(path.substring(0, slash));
        if (continuous == null)
            return null;
        String name = path.substring(slash);
        if (continuous) {
            Matcher matcher = CONTINUOUS_PAGE.matcher(name);
            if (matcher.matches() && inRange(matcher.group(1), 1, 604))
                return tone(Integer.parseInt(matcher.group(1)));
        } else {
            Matcher matcher = AYAH.matcher(name);
            if (matcher.matches() && inRange(matcher.group(1), 1, 114) && inRange(matcher.group(2), 0, 286))
                return tone(Integer.parseInt(matcher.group(1)) * 7 + Integer.parseInt(matcher.group(2)));
        }
        return null;
    }

    private static boolean inRange(String number, int low, int high) {
        int value = Integer.parseInt(number);
        return value >= low && value <= high;
    }

    /** A plain page of the type's size: white paper inside a thin border. */
    private static synchronized byte[] pageImage(boolean hd) throws IOException {
        String key = hd ? "hd" : "normal";
        if (!PAGE_IMAGES.containsKey(key)) {
            int width = hd ? 960 : 480, height = hd ? 1552 : 776;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0x8D6E63));
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(width / 40, width / 40, width - width / 20, height - width / 20);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            PAGE_IMAGES.put(key, png.toByteArray());
        }
        return PAGE_IMAGES.get(key);
    }

    /** A 0.3 s tone, 8 kHz 8-bit mono WAV, its pitch set by the seed. */
    private static byte[] tone(int seed) {
        int rate = 8000, samples = rate * 3 / 10;
        double frequency = 300 + seed % 500;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++)
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate)));
        return wav.array();
    }
}
