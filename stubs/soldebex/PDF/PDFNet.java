// Stand-in for the PDF SDK's library entry point, which is outside code. initialize() checks that
// the resource it is given (the app's raw/pdfnet placeholder) is there; the renderer stand-in
// needs nothing else, and the key is taken as the caller gives it.
package soldebex.PDF;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import soldebex.Common.PDFNetException;

public class PDFNet {

    /**
     * Initialises the library before a PDF view is made.
     *
     * @param context The application or activity context.
     * @param resourceId The raw resource the library is set up from.
     * @param licenseKey The license key.
     */
    public static void initialize(Context context, int resourceId, String licenseKey)
            throws PDFNetException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            in.read();
        } catch (IOException | Resources.NotFoundException e) {
            throw new PDFNetException("", 0L, "PDFNet.java", "initialize",
                    "Resource " + resourceId + " cannot be read: " + e);
        }
    }
}
