// Stand-in for the PDF SDK's text highlights, which is outside code: only the renderer handle that
// PDFViewCtrl.selectWithHighlights reads.
package soldebex.PDF;

public class Highlights {

    long handle;
}
