// Stand-in for the PDF SDK's low-level document, which is outside code: only the handle that
// PDFViewCtrl.setViewerCache reads.
package soldebex.SDF;

public class SDFDoc {

    private long impl;

    public long __GetHandle() {
        return impl;
    }
}
