package soldebex.PDF;

/**
 * Told when a bitmap for drawing could not be allocated.
 */
interface OutOfMemoryCallback {
	void onOutOfMemory();
}
