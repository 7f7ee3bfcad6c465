// Stand-in for the PDF SDK's link description, which is outside code. PDFViewCtrl.getLinkAt passes
// on what the renderer returns and reads nothing from it; the renderer stand-in returns none.
package soldebex.PDF;

public class LinkInfo {
}
