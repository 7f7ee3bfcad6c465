// Stand-in for the PDF SDK's security handler, which is outside code. The document stand-in
// installs none (PDFDoc.getSecurityHandler() gives null), so this grants what is asked.
package soldebex.SDF;

public class SecurityHandler {

    public boolean getPermission(int permission) {
        return true;
    }
}
