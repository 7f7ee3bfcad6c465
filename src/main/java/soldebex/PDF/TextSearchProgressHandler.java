package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Used to notify the user of the text search progress.
 */
 final class TextSearchProgressHandler extends Handler {
	private PDFViewCtrl ctrl;

	TextSearchProgressHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (ctrl.textSearchListener != null) {
			// The progress fraction is scaled to a percent, e.g. 0.42 gives 42. Negative values
			// are not reported.
			int progress = (int) (ctrl.getFindTextProgress() * 100.0f);
			if (progress >= 0)
				ctrl.textSearchListener.onTextSearchProgress(progress);
		}
	}
}
