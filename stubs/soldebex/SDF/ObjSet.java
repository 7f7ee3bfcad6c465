// Stand-in for the PDF SDK's object set, which is outside code: it makes the in-memory
// dictionaries of the Obj stand-in.
package soldebex.SDF;

public class ObjSet {

    public Obj createDict() {
        return Obj.createDict();
    }
}
