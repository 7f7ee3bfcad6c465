package soldebex.PDF;

import android.os.Handler;

/**
 * Receives on the UI thread the reports RenderCallback gets from the renderer for the rendering
 * and error report listeners: message 0 at render begin, 1 at render end, and message 0 with
 * [String message] for an error. Those listener types declare no callbacks, so the messages end
 * here.
 */
final class AsyncHandler extends Handler {
	AsyncHandler(PDFViewCtrl ctrlref) {
		super();
	}
}
