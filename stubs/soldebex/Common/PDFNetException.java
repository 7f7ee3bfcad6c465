// Stand-in for the PDF SDK's exception type, which is outside code: carries the message the code
// gives it. It is unchecked, as IssueDetailActivity's loadIssue needs: it catches it around a body
// in which no call declares it.
package soldebex.Common;

public class PDFNetException extends RuntimeException {

    /**
     * @param condition The failed condition, if any.
     * @param line The source line, if known.
     * @param file The source file.
     * @param function The failing function.
     * @param message What went wrong; getMessage() returns it.
     */
    public PDFNetException(String condition, long line, String file, String function,
            String message) {
        super(message);
    }
}
