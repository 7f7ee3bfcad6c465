package soldebex.PDF;

/**
 * A text selection on one page, kept by the renderer; handle is its native pointer.
 */
public class Selection {
	long handle;

	Selection(long sel, PDFViewCtrl ctrl) {
		handle = sel;
	}
}
