// Stand-in for the PDF SDK's annotation, which is outside code: only the renderer handle that
// PDFViewCtrl wraps and reads back.
package soldebex.PDF;

public class Annot {

    long handle;

    public Annot(long handle, Object ref) {
        this.handle = handle;
    }
}
