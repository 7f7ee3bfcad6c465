// Stand-in for the PDF SDK's action, which is outside code: only the renderer handle that
// PDFViewCtrl.executeAction reads.
package soldebex.PDF;

public class Action {

    private long impl;

    public long __GetHandle() {
        return impl;
    }
}
