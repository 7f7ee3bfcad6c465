// Stand-in for the PDF SDK's document, which is outside code; the renderer behind it is not
// rebuilt here. It opens a local PDF file (or the bytes of one, which the view stand-in fetched for
// OpenURL) and reads from the file's own objects what the view stand-in (ShadowPDFViewCtrl)
// needs: the page count and the size of each page. Pages are found
// through the catalog's page tree (/Pages, /Kids), or else as the /Type /Page objects in file
// order, also inside Flate-compressed object streams. A page's size is its /MediaBox, inherited
// through /Parent when the page has none (US Letter if no node has one), turned by /Rotate 90 or
// 270. Nothing is rendered. A file that is missing, unreadable or not a PDF with pages throws
// PDFNetException. An encrypted file (its trailer names /Encrypt) is not decrypted, so it stays
// locked: initSecurityHandler() and initStdSecurityHandler() give false. A new document (the
// constructor without a path) takes pages from others with insertPages, and save writes it as a
// PDF of those pages, each with its size and no content.
package soldebex.PDF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import soldebex.Common.PDFNetException;
import soldebex.SDF.SecurityHandler;

public class PDFDoc {

    private static final Pattern OBJECT =
            Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern NUMBER = Pattern.compile("-?\\d*\\.?\\d+");
    private static final double[] LETTER = {0, 0, 612, 792};

    private static final Map<Long, PDFDoc> openDocs = new HashMap<>();
    private static long nextHandle = 1;

    private final long impl;
    /** insertPages flag: the source's bookmarks are not copied. */
    public static final int INSERT_NONE = 0;

    /** Width and height in points, per page. */
    private final List<double[]> pageSizes = new ArrayList<>();
    private final boolean encrypted;
    /** Object bodies by object number, while the file is read. */
    private final Map<Integer, String> objects = new TreeMap<>();

    /**
     * Opens the PDF file at the given path.
     */
    public PDFDoc(String filepath) throws PDFNetException {
        this(read(filepath), filepath);
    }

    /** Opens a PDF held in memory, as a file's bytes are; name is the source messages give. */
    PDFDoc(byte[] data, String name) throws PDFNetException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw error("Not a PDF file: " + name);
        }
        Matcher m = OBJECT.matcher(text);
        while (m.find()) {
            objects.put(Integer.parseInt(m.group(1)), m.group(2));
        }
        for (String body : new ArrayList<>(objects.values())) {
            if (isType(body, "ObjStm")) {
                readObjectStream(body);
            }
        }
        encrypted = Pattern.compile("/Encrypt\\s*(<<|\\d+\\s+\\d+\\s+R)").matcher(text).find();

        List<Integer> pages = new ArrayList<>();
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
        Integer catalog = null;
        while (root.find()) {
            catalog = Integer.parseInt(root.group(1));
        }
        Integer tree = catalog == null ? null : ref(objects.get(catalog), "Pages");
        if (tree != null) {
            collectPages(tree, pages, new HashSet<Integer>());
        }
        if (pages.isEmpty()) {
            for (Map.Entry<Integer, String> e : objects.entrySet()) {
                if (isType(e.getValue(), "Page")) {
                    pages.add(e.getKey());
                }
            }
        }
        if (pages.isEmpty()) {
            throw error("No pages found in " + name);
        }
        for (int page : pages) {
            pageSizes.add(pageSize(page));
        }
        objects.clear();
        impl = register(this);
    }

    /** A new document without pages, which insertPages fills and save writes to a file. */
    public PDFDoc() {
        encrypted = false;
        impl = register(this);
    }

    private static byte[] read(String filepath) throws PDFNetException {
        try {
            return Files.readAllBytes(Paths.get(filepath));
        } catch (IOException | RuntimeException e) {
            throw error("Cannot read " + filepath + ": " + e);
        }
    }

    private static long register(PDFDoc doc) {
        synchronized (openDocs) {
            openDocs.put(nextHandle, doc);
            return nextHandle++;
        }
    }

    /**
     * Inserts pages startPage to endPage (1-based) of the source before the given page; a page
     * number past the end appends them.
     */
    public void insertPages(int insertBeforePageNumber, PDFDoc sourceDoc, int startPage,
            int endPage, int flag) throws PDFNetException {
        if (startPage < 1 || endPage > sourceDoc.getPageCount() || startPage > endPage) {
            throw error("No pages " + startPage + "-" + endPage + " in the source");
        }
        int at = Math.max(0, Math.min(insertBeforePageNumber - 1, pageSizes.size()));
        pageSizes.addAll(at, new ArrayList<>(sourceDoc.pageSizes.subList(startPage - 1, endPage)));
    }

    /**
     * Writes the document to a PDF file: its pages with their sizes, and no content, as nothing
     * is rendered.
     */
    public void save(String path, long flags) throws PDFNetException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageSizes.size(); i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        List<String> bodies = new ArrayList<>();
        bodies.add("<< /Type /Catalog /Pages 2 0 R >>");
        bodies.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pageSizes.size() + " >>");
        for (double[] size : pageSizes) {
            bodies.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] >>");
        }
        for (int i = 0; i < bodies.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(bodies.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(bodies.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(bodies.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        try {
            Files.write(Paths.get(path), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
            throw error("Cannot write " + path + ": " + e);
        }
    }

    /** The open document with the given handle, or null. */
    public static PDFDoc __Create(long impl) {
        synchronized (openDocs) {
            return openDocs.get(impl);
        }
    }

    public long __GetHandle() {
        return impl;
    }

    /** After closing, the handle no longer finds the document. */
    public void close() throws PDFNetException {
        synchronized (openDocs) {
            openDocs.remove(impl);
        }
    }

    /** No security handler is installed until one is initialised; the stand-in installs none. */
    public SecurityHandler getSecurityHandler() {
        return null;
    }

    /** True when the document can be read without a password. */
    public boolean initSecurityHandler() {
        return !encrypted;
    }

    /** The stand-in decrypts nothing, so no password opens an encrypted document. */
    public boolean initStdSecurityHandler(String password) {
        return !encrypted;
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    /** Width and height in points of the given page (1-based). */
    double[] getPageSize(int page) {
        return pageSizes.get(page - 1);
    }

    private static PDFNetException error(String message) {
        return new PDFNetException("", 0L, "PDFDoc.java", "PDFDoc", message);
    }

    private static boolean isType(String body, String type) {
        return body != null
                && Pattern.compile("/Type\\s*/" + type + "(?![A-Za-z0-9])").matcher(body).find();
    }

    /** The object number that key refers to in body, or null. */
    private static Integer ref(String body, String key) {
        if (body == null) {
            return null;
        }
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(body);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    /** The text of the array under key in body, following a reference to it; or null. */
    private String array(String body, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)")
                .matcher(body);
        if (!m.find()) {
            return null;
        }
        String value = m.group(1);
        if (value.startsWith("[")) {
            return value;
        }
        Matcher r = REF.matcher(value);
        String target = r.find() ? objects.get(Integer.parseInt(r.group(1))) : null;
        return target != null && target.trim().startsWith("[") ? target.trim() : null;
    }

    private void collectPages(int node, List<Integer> pages, Set<Integer> seen) {
        String body = objects.get(node);
        if (body == null || !seen.add(node)) {
            return;
        }
        String kids = array(body, "Kids");
        if (kids != null && !isType(body, "Page")) {
            Matcher m = REF.matcher(kids);
            while (m.find()) {
                collectPages(Integer.parseInt(m.group(1)), pages, seen);
            }
        } else if (isType(body, "Page")) {
            pages.add(node);
        }
    }

    /** The page's width and height, from its own or an inherited /MediaBox and /Rotate. */
    private double[] pageSize(int page) {
        double[] box = null;
        Integer rotate = null;
        Set<Integer> seen = new HashSet<>();
        for (Integer node = page; node != null && seen.add(node); ) {
            String body = objects.get(node);
            if (body == null) {
                break;
            }
            if (box == null) {
                String a = array(body, "MediaBox");
                if (a != null) {
                    List<Double> n = new ArrayList<>();
                    Matcher m = NUMBER.matcher(a);
                    while (m.find()) {
                        n.add(Double.parseDouble(m.group()));
                    }
                    if (n.size() == 4) {
                        box = new double[] {n.get(0), n.get(1), n.get(2), n.get(3)};
                    }
                }
            }
            if (rotate == null) {
                Matcher m = Pattern.compile("/Rotate\\s+(-?\\d+)").matcher(body);
                if (m.find()) {
                    rotate = Integer.valueOf(m.group(1));
                }
            }
            node = ref(body, "Parent");
        }
        if (box == null) {
            box = LETTER;
        }
        double width = Math.abs(box[2] - box[0]);
        double height = Math.abs(box[3] - box[1]);
        int turn = rotate == null ? 0 : ((rotate % 360) + 360) % 360;
        return turn == 90 || turn == 270
                ? new double[] {height, width} : new double[] {width, height};
    }

    /** Adds the objects packed in an object stream (/Type /ObjStm) that the file does not hold. */
    private void readObjectStream(String body) {
        int start = body.indexOf("stream");
        int end = body.lastIndexOf("endstream");
        Matcher n = Pattern.compile("/N\\s+(\\d+)").matcher(body);
        Matcher first = Pattern.compile("/First\\s+(\\d+)").matcher(body);
        if (start < 0 || end < start || !n.find() || !first.find()
                || !Pattern.compile("/Filter\\s*/FlateDecode").matcher(body).find()) {
            return;
        }
        start += "stream".length();
        if (body.startsWith("\r\n", start)) {
            start += 2;
        } else if (body.startsWith("\n", start) || body.startsWith("\r", start)) {
            start += 1;
        }
        String content;
        try {
            byte[] raw = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
            content = new String(
                    new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes(),
                    StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return;
        }
        int count = Integer.parseInt(n.group(1));
        int offset = Integer.parseInt(first.group(1));
        Matcher pairs = Pattern.compile("(\\d+)\\s+(\\d+)")
                .matcher(content.substring(0, Math.min(offset, content.length())));
        List<int[]> entries = new ArrayList<>();
        while (entries.size() < count && pairs.find()) {
            entries.add(new int[] {
                    Integer.parseInt(pairs.group(1)), Integer.parseInt(pairs.group(2))});
        }
        for (int i = 0; i < entries.size(); i++) {
            int from = offset + entries.get(i)[1];
            int to = i + 1 < entries.size() ? offset + entries.get(i + 1)[1] : content.length();
            if (from >= 0 && from <= to && to <= content.length()) {
                objects.putIfAbsent(entries.get(i)[0], content.substring(from, to));
            }
        }
    }
}
