// ControllerSite.java: a small stand-in for the controller site, for local runs and tests.
// It is not the real site. It answers the calls the app makes, using only what has been uploaded to it.
//
// Run straight from source (JDK 17, no build step):  java stubs/ControllerSite.java <dataDir> [port]
// port defaults to 80. Binds all interfaces. One log line per request goes to stdout.
//
// Storage: <dataDir>/controllers/<folder>/{<name>.xml, <name>.png, small.png, info.properties},
//          <dataDir>/nextid.txt (next folder id), <dataDir>/reports.txt (reports, one per line).
//
// Endpoints (the app's base is http://controllers.example/btcontroller/):
//   GET  /                                    302, Location: http://<Host header>
//   GET  /btcontroller/getControllers.php     one line per controller:
//        C,name,createdBy,xmlPath,description,downloads,thumbsUp,thumbsDown,yyyy-mm-dd,categoryId,folder,bytes
//   GET  /btcontroller/controllers/<folder>/<name>.xml
//   GET  /btcontroller/viewImage.php?controllerid=<folder>&imagefilename=<name>.png|small.png
//   GET  /btcontroller/downloadHit.php?Type=1|2|3|4&Uid=..&ControllerName=..[&Msg=..]   -> ok
//   POST /btcontroller/uploadcontroller.php  multipart: xmlfile, imgfile, ControllerName, CreatedBy,
//        Description, CategoryID, Uid                                                -> 9-digit delete code
//   GET  /btcontroller/deleteController.php?ControllerName=..&DeleteCode=..            -> ok:1 | ok:0
//   GET  /btcontroller/viewController.php?ControllerName=..                            -> HTML page
// Errors answer a 4xx status with a body starting "error:".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ControllerSite {
    static final String BASE = "/btcontroller/";
    static final Pattern NAME = Pattern.compile("^\\w+$");
    static final Pattern XML_PATH = Pattern.compile("controllers/(\\d+)/(\\w+)\\.xml");
    static final String[] REQUIRED = {"xmlfile", "imgfile", "ControllerName", "CreatedBy", "Description", "CategoryID", "Uid"};
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, Properties> byName = new LinkedHashMap<>(); // guarded by LOCK
    static Path dataDir, ctrlDir;
    static long nextId = 1; // guarded by LOCK

    record Reply(int status, String type, byte[] body) {}

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java ControllerSite.java <dataDir> [port]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        dataDir = Paths.get(args[0]).toAbsolutePath();
        ctrlDir = dataDir.resolve("controllers");
        Files.createDirectories(ctrlDir);
        load();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ControllerSite::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("controller site stand-in on port " + port + ", data in " + dataDir + ", " + byName.size() + " controllers");
    }

    static void load() throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(ctrlDir)) {
            for (Path d : dirs) {
                Path info = d.resolve("info.properties");
                if (!Files.isRegularFile(info)) continue;
                Properties c = new Properties();
                try (InputStream in = Files.newInputStream(info)) { c.load(in); }
                byName.put(c.getProperty("name"), c);
                nextId = Math.max(nextId, Long.parseLong(c.getProperty("folder")) + 1);
            }
        }
        Path f = dataDir.resolve("nextid.txt");
        if (Files.exists(f)) nextId = Math.max(nextId, Long.parseLong(Files.readString(f).trim()));
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (Fail f) {
            r = text(f.status, "error: " + f.getMessage());
        } catch (Exception e) {
            r = text(500, "error: " + e);
        }
        try {
            if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        } finally {
            System.out.println(LocalDateTime.now().withNano(0) + " " + ex.getRemoteAddress().getAddress().getHostAddress()
                    + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
            ex.close();
        }
    }

    static Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            ex.getResponseHeaders().set("Location", "http://" + (host == null || host.isBlank() ? "localhost" : host.trim()));
            return new Reply(302, null, new byte[0]);
        }
        if (!path.startsWith(BASE)) throw new Fail(404, "not found");
        String rest = path.substring(BASE.length());
        switch (rest) {
            case "getControllers.php": return list();
            case "viewImage.php": return image(q.get("controllerid"), q.get("imagefilename"));
            case "downloadHit.php": return hit(q);
            case "deleteController.php": return delete(q.get("ControllerName"), q.get("DeleteCode"));
            case "viewController.php": return view(q.get("ControllerName"));
            case "uploadcontroller.php":
                if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "use POST");
                return upload(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            default:
                Matcher m = XML_PATH.matcher(rest);
                if (m.matches()) return xml(m.group(1), m.group(2));
                throw new Fail(404, "not found");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        try {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "bad query string");
        }
        return q;
    }

    static Reply list() {
        StringBuilder sb = new StringBuilder();
        synchronized (LOCK) {
            List<Properties> all = new ArrayList<>(byName.values());
            all.sort(Comparator.comparingLong((Properties c) -> Long.parseLong(c.getProperty("folder"))).reversed());
            for (Properties c : all) {
                String name = c.getProperty("name"), folder = c.getProperty("folder");
                sb.append(String.join(",", "C", name, c.getProperty("createdBy"), "controllers/" + folder + "/" + name + ".xml",
                        c.getProperty("description"), c.getProperty("downloads"), c.getProperty("thumbsUp"),
                        c.getProperty("thumbsDown"), c.getProperty("date"), c.getProperty("categoryId"), folder,
                        c.getProperty("bytes"))).append('\n');
            }
        }
        return text(200, sb.toString());
    }

    static Reply xml(String folder, String name) throws IOException {
        synchronized (LOCK) {
            Properties c = byName.get(name);
            if (c == null || !c.getProperty("folder").equals(folder)) throw new Fail(404, "no such controller");
            return new Reply(200, "text/xml; charset=utf-8", Files.readAllBytes(dir(c).resolve(name + ".xml")));
        }
    }

    static Reply image(String folder, String file) throws IOException {
        synchronized (LOCK) {
            for (Properties c : byName.values()) {
                if (!c.getProperty("folder").equals(folder)) continue;
                if (!"small.png".equals(file) && !(c.getProperty("name") + ".png").equals(file)) break;
                return new Reply(200, "image/png", Files.readAllBytes(dir(c).resolve(file)));
            }
        }
        throw new Fail(404, "no such image");
    }

    static Reply hit(Map<String, String> q) throws IOException {
        String type = q.getOrDefault("Type", "");
        if (!type.matches("[1-4]")) throw new Fail(400, "bad Type (1 download, 2 thumbs up, 3 thumbs down, 4 report)");
        synchronized (LOCK) {
            Properties c = byName.get(q.get("ControllerName"));
            if (c == null) throw new Fail(404, "unknown controller");
            if (type.equals("4")) {
                String line = LocalDateTime.now().withNano(0) + "\t" + clean(q.getOrDefault("Uid", "")) + "\t"
                        + c.getProperty("name") + "\t" + q.getOrDefault("Msg", "").replaceAll("[\r\n\t]+", " ") + "\n";
                Files.writeString(dataDir.resolve("reports.txt"), line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                String key = type.equals("1") ? "downloads" : type.equals("2") ? "thumbsUp" : "thumbsDown";
                c.setProperty(key, String.valueOf(Long.parseLong(c.getProperty(key)) + 1));
                save(c);
            }
        }
        return text(200, "ok");
    }

    static Reply upload(String contentType, byte[] body) throws IOException {
        Matcher bm = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !bm.find())
            throw new Fail(400, "expected multipart/form-data with a boundary");
        Map<String, byte[]> parts = new HashMap<>();
        Set<String> fileParts = new HashSet<>();
        parseMultipart(body, bm.group(1) != null ? bm.group(1) : bm.group(2), parts, fileParts);
        for (String p : REQUIRED) {
            if (!parts.containsKey(p) || parts.get(p).length == 0) throw new Fail(400, "missing or empty part " + p);
            boolean isFile = p.equals("xmlfile") || p.equals("imgfile");
            if (isFile && !fileParts.contains(p)) throw new Fail(400, "part " + p + " must be a file (with a filename)");
            if (!isFile && clean(str(parts.get(p))).isEmpty()) throw new Fail(400, "missing or empty part " + p);
        }
        String name = str(parts.get("ControllerName")).trim();
        if (!NAME.matcher(name).matches()) throw new Fail(400, "ControllerName must match ^\\w+$");
        String category = str(parts.get("CategoryID")).trim();
        if (!category.matches("-?\\d{1,9}")) throw new Fail(400, "CategoryID must be an integer");
        byte[] xml = parts.get("xmlfile"), img = parts.get("imgfile");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(img));
        if (image == null) throw new Fail(400, "imgfile is not a readable image");
        byte[] small = smallPng(image);

        String code = String.valueOf(100_000_000 + RANDOM.nextInt(900_000_000));
        synchronized (LOCK) {
            if (byName.containsKey(name)) throw new Fail(409, "controller name " + name + " is already taken");
            String folder = String.valueOf(nextId++);
            Files.writeString(dataDir.resolve("nextid.txt"), nextId + "\n");
            Properties c = new Properties();
            c.setProperty("name", name);
            c.setProperty("folder", folder);
            c.setProperty("createdBy", clean(str(parts.get("CreatedBy"))));
            c.setProperty("description", clean(str(parts.get("Description"))));
            c.setProperty("categoryId", String.valueOf(Integer.parseInt(category)));
            c.setProperty("uid", clean(str(parts.get("Uid"))));
            c.setProperty("date", LocalDate.now().toString());
            c.setProperty("bytes", String.valueOf(xml.length + img.length));
            c.setProperty("downloads", "0");
            c.setProperty("thumbsUp", "0");
            c.setProperty("thumbsDown", "0");
            c.setProperty("deleteCode", code);
            Path d = dir(c);
            Files.createDirectories(d);
            Files.write(d.resolve(name + ".xml"), xml);
            Files.write(d.resolve(name + ".png"), img);
            Files.write(d.resolve("small.png"), small);
            save(c);
            byName.put(name, c);
        }
        return text(200, code);
    }

    /** Splits a multipart/form-data body into parts by their name; remembers which parts carry a filename. */
    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Set<String> fileParts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'}, blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new Fail(400, "boundary not found in body");
        while (true) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return; // closing delimiter
            int headStart = indexOf(body, crlf, pos) + 2;
            int headEnd = headStart < 2 ? -1 : indexOf(body, blank, headStart - 2);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) throw new Fail(400, "malformed multipart body");
            String head = headEnd > headStart ? new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8) : "";
            Matcher n = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                parts.put(n.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, end));
                if (Pattern.compile("(?i)filename=\"[^\"]*\"").matcher(head).find()) fileParts.add(n.group(1));
            }
            pos = end + 2;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] smallPng(BufferedImage src) throws IOException {
        double scale = Math.min(1.0, Math.min(200.0 / src.getWidth(), 160.0 / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }

    static Reply delete(String name, String code) throws IOException {
        synchronized (LOCK) {
            Properties c = name == null ? null : byName.get(name);
            if (c == null || code == null || !c.getProperty("deleteCode").equals(code.trim())) return text(200, "ok:0");
            try (var files = Files.walk(dir(c))) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.delete(p); } catch (IOException e) { throw new UncheckedIOException(e); }
                });
            }
            byName.remove(name);
        }
        return text(200, "ok:1");
    }

    static Reply view(String name) {
        Properties c;
        synchronized (LOCK) { c = name == null ? null : byName.get(name); }
        if (c == null) throw new Fail(404, "unknown controller");
        String n = c.getProperty("name");
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + n + "</title></head><body>\n"
                + "<h1>" + n + "</h1>\n<p>by " + esc(c.getProperty("createdBy")) + "</p>\n<p>" + esc(c.getProperty("description")) + "</p>\n"
                + "<p><img src=\"viewImage.php?controllerid=" + c.getProperty("folder") + "&amp;imagefilename=small.png\" alt=\"\"></p>\n"
                + "<p><a href=\"btcontroller://controller/" + n + "\">Open " + n + " in the app</a></p>\n</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Path dir(Properties c) { return ctrlDir.resolve(c.getProperty("folder")); }

    static void save(Properties c) throws IOException {
        try (OutputStream out = Files.newOutputStream(dir(c).resolve("info.properties"))) { c.store(out, "controller " + c.getProperty("name")); }
    }

    /** Text field as stored and listed: no commas, no line breaks (they would break the comma-separated list). */
    static String clean(String s) { return s.replace(',', ';').replaceAll("[\\r\\n\\t]+", " ").trim(); }

    static String str(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static Reply text(int status, String body) { return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }
}
