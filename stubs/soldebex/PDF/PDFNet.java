// Stand-in for the PDF SDK's library entry point, which is outside code. The SDK checks the licence
// key it is given; the stand-in holds no licence, so it refuses every key, and the app goes on as
// its own catch around initialize() says.
package soldebex.PDF;

import android.content.Context;

import soldebex.Common.PDFNetException;

public class PDFNet {

    /**
     * Initialises the library before a PDF view is made.
     *
     * @param context The application or activity context.
     * @param resourceId The raw resource the library is set up from.
     * @param licenseKey The license key.
     * @throws PDFNetException always: no key is valid here.
     */
    public static void initialize(Context context, int resourceId, String licenseKey)
            throws PDFNetException {
        throw new PDFNetException("", 0L, "PDFNet.java", "initialize",
                "The licence key is not valid.");
    }
}
