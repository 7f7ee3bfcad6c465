// Stand-in for the PDF SDK's rectangle, which is outside code: only the renderer handle that
// PDFViewCtrl.showRect and update read.
package soldebex.PDF;

public class Rect {

    long handle;
}
