// Stand-in for the PDF SDK's dictionary iterator, which is outside code: walks the entries of an
// Obj stand-in dictionary. hasNext() tells whether it stands on an entry; next() moves on.
package soldebex.SDF;

import java.util.List;
import java.util.Map;

public class DictIterator {

    private final List<Map.Entry<String, Obj>> entries;
    private int index;

    DictIterator(List<Map.Entry<String, Obj>> entries) {
        this.entries = entries;
    }

    public boolean hasNext() {
        return index < entries.size();
    }

    /** The entry's key, as a name object. */
    public Obj key() {
        return Obj.createName(entries.get(index).getKey());
    }

    public Obj value() {
        return entries.get(index).getValue();
    }

    public void next() {
        index++;
    }
}
