/*
 * Collects HTTP request headers as text entries in a dict created in its own ObjSet; the dict
 * field is package-visible for other classes of the package.
 */
package soldebex.PDF;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;
import soldebex.SDF.ObjSet;

public class HTTPRequestOptions {
    private ObjSet objSet;
    Obj dict;

    public HTTPRequestOptions() {
        try{
            objSet  = new ObjSet();
            dict    = objSet.createDict();
        } catch (PDFNetException e){
            System.err.println("Error Occurred when creating HTTPRequestOptions.");
        }
    }

    public void addHeader(String key, String value) throws PDFNetException {
        dict.putText(key, value);
    }
}
