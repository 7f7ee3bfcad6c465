// Stand-in for the PDF SDK's optional-content context, which is outside code: only the wrapping of
// a renderer handle that PDFViewCtrl calls. The renderer stand-in hands out none (handle 0).
package soldebex.PDF.OCG;

public class Context {

    private final long impl;

    private Context(long impl) {
        this.impl = impl;
    }

    /** Wraps a renderer handle; 0 gives null. */
    public static Context __Create(long impl, Object ref) {
        return impl == 0 ? null : new Context(impl);
    }

    public long __GetHandle() {
        return impl;
    }
}
