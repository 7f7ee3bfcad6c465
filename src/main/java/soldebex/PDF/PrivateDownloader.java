/*
 * Carries out one HTTP request described by a native downloader dictionary and writes the outcome
 * into a native options dictionary. partDownloadRequested reads url, method and optional headers,
 * runs a HEAD or GET, and stores status, response headers and, for a successful GET, the body and
 * its length. readBody drains the body stream. Any exception becomes status 400 with its message,
 * written in finally after the stream is closed and the client shut down.
 */
package soldebex.PDF;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import soldebex.SDF.DictIterator;
import soldebex.SDF.Obj;

/**
 * Performs the HTTP requests of a part download and stores the results
 * in the options object.
 **/
public class PrivateDownloader {
    protected PrivateDownloader() {}

    /**
     * Reads exactly len bytes, or until end of stream when len is negative (unknown length). For
     * len 10000 it reads 8192 then 1808 bytes; if the stream ends after 5000, remaining stays 5000
     * and EOFException is thrown. len 0 skips the loop and returns an empty array.
     */
    private static byte[] readBody(InputStream in, long len) throws IOException {
        // Presizes the buffer to len when it is known and under 65536, otherwise starts at 8192
        // and grows.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 && len < 65536 ? (int) len : 8192);
        byte[] buf = new byte[8192];
        long remaining = len;
        while (len < 0 || remaining > 0) {
            int toRead = len < 0 ? buf.length : (int) Math.min(buf.length, remaining);
            int n = in.read(buf, 0, toRead);
            if (n == -1)
                break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        if (len >= 0 && remaining > 0)
            throw new EOFException();
        return out.toByteArray();
    }

    protected static void partDownloadRequested(final long downloaderRef, final long optionsRef){
        DataInputStream inputStream = null;
        HttpClient httpclient = null;
        if(downloaderRef == 0 || optionsRef == 0)
            return;
        // Set only for GET, so a HEAD response never has its body read.
        Boolean executed = false;
        Obj downloader = Obj.__Create(downloaderRef, null);
        Obj options    = Obj.__Create(optionsRef, null);
        java.lang.String error = "";
        try {
            Obj url_obj = downloader.findObj("url");
            // Without a url entry the call returns with options untouched; finally still runs.
            if(url_obj == null)
                return;
            String url = url_obj.getAsPDFText();
            String method = downloader.findObj("method").getAsPDFText();

            httpclient = new DefaultHttpClient();

            HttpUriRequest request;
            if( method.equalsIgnoreCase("head") ) {
                request = new HttpHead( url );
            } else if( method.equalsIgnoreCase("get") ) {
                request = new HttpGet( url );
                executed = true;
            } else {
                options.putString("message", "Unsupported HTTP Method called");
                // This return leaves status unset and error empty, so finally writes nothing more.
                return;
            }

            // set headers
            Obj headers = downloader.findObj("headers");
            if(headers != null) {
                DictIterator itr = headers.getDictIterator();
                while (itr.hasNext()) {
                    request.setHeader(itr.key().getName(), itr.value().getAsPDFText());
                    itr.next();
                }
            }

            HttpResponse response = httpclient.execute(request);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            options.putNumber("status", httpStatusCode);
            // keep the response headers, when the downloader has a headers dict for them
            if(headers != null) {
                Header header;
                HeaderIterator hitr = response.headerIterator();
                while(hitr.hasNext()){
                    header = hitr.nextHeader();
                    // Response headers go into the same dict that supplied the request headers.
                    headers.putString(header.getName(), header.getValue());
                }
            }

            // 206 covers a range response; any other status keeps only the status and headers.
            if(executed == true && (httpStatusCode == 200 || httpStatusCode == 206)){
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    long len = entity.getContentLength();
                    inputStream = new DataInputStream(entity.getContent());
                    byte[] data = readBody(inputStream, len);
                    options.putString("response_body", data);
                    options.putNumber("response_length", data.length);
                }
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is used then, keeping error nonempty
            // for the check in finally.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            Log.e("PDFViewCtrl", error);
        }  finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            }catch (Exception e){
                Log.e("PDFViewCtrl", e.getMessage());
            }
            // Closes the connection, with any body left unread.
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
            try{
                if(error.length() > 0){
                    // Overwrites any status stored from the response, e.g. a 200 whose body ends
                    // early becomes 400.
                    options.putNumber("status", 400);
                    options.putString("message", error);
                }
            }catch (Exception e){
                Log.e("PDFViewCtrl", e.getMessage() + "\n" + error);
            }
        }
    }
}
