// Part of the stand-in for the app's backend server, used by tests and runs: the settings answer,
// the RSS feed built from news.json, the design-pack zip built on the fly from the designpack
// folder, and the files under files/ (URLs, checksums, sizes, content types).
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Feeds {

    static final String DESIGN_PACK_PATH = "/designpack.zip";
    /** Entry time of the zip entries, so the same folder always gives the same bytes. */
    private static final long ZIP_TIME = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();

    private final File dataDir;
    private final File filesDir;
    private final String url;

    Feeds(File dataDir, String url) {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files");
        this.url = url;
    }

    /** A data file, read afresh on every call so edits show at once. */
    JSONObject load(String name) throws JSONException {
        try {
            return new JSONObject(Files.readString(new File(dataDir, name).toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- files ----

    String fileUrl(String rel) {
        return url + "/files/" + rel;
    }

    /** The file under files/ named by rel, or null if missing or outside files/. */
    File file(String rel) {
        try {
            File f = new File(filesDir, rel).getCanonicalFile();
            if (!f.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !f.isFile())
                return null;
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] bytes(String rel) {
        File f = file(rel);
        if (f == null)
            throw new IllegalStateException("missing data file files/" + rel);
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lower-case md5 hex of a file under files/. */
    String md5(String rel) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes(rel)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {width, height} read from a PNG header, {0, 0} for anything else. */
    int[] pngSize(String rel) {
        byte[] b = bytes(rel);
        if (b.length < 24 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G')
            return new int[] { 0, 0 };
        return new int[] { ByteBuffer.wrap(b).getInt(16), ByteBuffer.wrap(b).getInt(20) };
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "pdf", "application/pdf", "html", "text/html; charset=utf-8", "zip", "application/zip")
                .getOrDefault(ext, "application/octet-stream");
    }

    // ---- settings, design pack ----

    String designPackUrl() {
        return url + DESIGN_PACK_PATH;
    }

    /** {"setting":{"rss_url":{"body":feed URL},"design_pack":{"body":zip URL without "http://"}}}. */
    JSONObject settings() throws JSONException {
        return new JSONObject().put("setting", new JSONObject()
                .put("rss_url", new JSONObject().put("body", url + "/rss"))
                .put("design_pack", new JSONObject().put("body", designPackUrl().substring("http://".length()))));
    }

    /** A zip of everything under designpack/, with paths relative to it (e.g. layouts/story-portrait.html). */
    byte[] designPackZip() throws IOException {
        Path root = new File(dataDir, "designpack").toPath();
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> !p.equals(root)).sorted().forEach(paths::add);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path p : paths) {
                boolean dir = Files.isDirectory(p);
                ZipEntry e = new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/') + (dir ? "/" : ""));
                e.setTime(ZIP_TIME);
                zip.putNextEntry(e);
                if (!dir)
                    zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- RSS ----

    /**
     * An RSS 2.0 feed of news.json. Items stay flat (the app's reader gives up on nested
     * children), the enclosure comes after the title; an item with "enclosure": false has its
     * image only in its description.
     */
    String rss() throws JSONException {
        JSONObject news = load("news.json");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        sb.append("<title>").append(escape(news.optString("title"))).append("</title>\n");
        sb.append("<link>").append(escape(url + "/rss")).append("</link>\n");
        sb.append("<description>").append(escape(news.optString("description"))).append("</description>\n");
        sb.append("<language>en</language>\n");
        JSONArray items = news.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String image = it.has("image") ? fileUrl(it.getString("image")) : null;
            String html = (image == null ? "" : "<p><img src=\"" + escape(image) + "\" alt=\"\"/></p>")
                    + "<p>" + escape(it.getString("body")) + "</p>";
            sb.append("<item>\n<title>").append(escape(it.getString("title"))).append("</title>\n");
            if (image != null && it.optBoolean("enclosure", true))
                sb.append("<enclosure url=\"").append(escape(image)).append("\" type=\"").append(contentType(image))
                        .append("\" length=\"").append(bytes(it.getString("image")).length).append("\"/>\n");
            sb.append("<guid isPermaLink=\"false\">").append(escape(it.getString("guid"))).append("</guid>\n");
            sb.append("<pubDate>").append(rfc822.format(Date.from(Instant.parse(it.getString("date"))))).append("</pubDate>\n");
            sb.append("<description>").append(escape(html)).append("</description>\n");
            sb.append("</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    /** Escapes text for HTML or XML content and attribute values. */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
