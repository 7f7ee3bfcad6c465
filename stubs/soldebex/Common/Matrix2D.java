// Stand-in for the PDF SDK's 2D matrix, which is outside code: only the wrapping of a renderer
// handle that PDFViewCtrl calls. The renderer stand-in hands out no transforms (handle 0).
package soldebex.Common;

public class Matrix2D {

    private final long impl;

    private Matrix2D(long impl) {
        this.impl = impl;
    }

    /** Wraps a renderer handle; 0 gives null. */
    public static Matrix2D __Create(long impl) {
        return impl == 0 ? null : new Matrix2D(impl);
    }
}
