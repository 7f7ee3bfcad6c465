// Stand-in for the PDF SDK's object type, which is outside code: a dictionary, name, text, string
// or number held in memory, with the members HTTPRequestOptions and PrivateDownloader call.
// An object asked for its handle can be found again by it, as the renderer hands handles to Java
// code.
package soldebex.SDF;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Obj {

    private static final Map<Long, Obj> objects = new HashMap<>();
    private static long nextHandle = 1;

    /** 0 until a handle is asked for. */
    private long impl;
    /** Entries of a dictionary, null for other objects. */
    private final Map<String, Obj> entries;
    /** A String for names and text, byte[] for strings, Double for numbers. */
    private final Object value;

    private Obj(Map<String, Obj> entries, Object value) {
        this.entries = entries;
        this.value = value;
    }

    static Obj createDict() {
        return new Obj(new LinkedHashMap<String, Obj>(), null);
    }

    static Obj createName(String name) {
        return new Obj(null, name);
    }

    /** Finds the object with the given handle; null if there is none. */
    public static Obj __Create(long impl, Object ref) {
        synchronized (objects) {
            return objects.get(impl);
        }
    }

    public long __GetHandle() {
        synchronized (objects) {
            if (impl == 0) {
                impl = nextHandle++;
                objects.put(impl, this);
            }
            return impl;
        }
    }

    /** The dictionary entry under key, or null. */
    public Obj findObj(String key) {
        return entries == null ? null : entries.get(key);
    }

    public String getAsPDFText() {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.ISO_8859_1);
        }
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
        }
        return value == null ? "" : value.toString();
    }

    public String getName() {
        return value == null ? "" : value.toString();
    }

    public void putString(String key, String value) {
        put(key, new Obj(null, value.getBytes(StandardCharsets.ISO_8859_1)));
    }

    public void putString(String key, byte[] value) {
        put(key, new Obj(null, value.clone()));
    }

    public void putNumber(String key, double value) {
        put(key, new Obj(null, value));
    }

    public void putText(String key, String value) {
        put(key, new Obj(null, value));
    }

    public DictIterator getDictIterator() {
        List<Map.Entry<String, Obj>> list = new ArrayList<>();
        if (entries != null) {
            list.addAll(entries.entrySet());
        }
        return new DictIterator(list);
    }

    private void put(String key, Obj obj) {
        if (entries == null) {
            throw new IllegalStateException("Not a dictionary");
        }
        entries.put(key, obj);
    }
}
