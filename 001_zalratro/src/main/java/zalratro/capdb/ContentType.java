/*
 * Turns the numeric content-type codes stored as text in capresource_code into MIME type strings,
 * and tells whether a MIME type is an archive. Capresource.getContentType calls
 * getContentTypeByCode with the row's code.
 */
package zalratro.capdb;

public class ContentType
{
    /**
     * Any parse failure, including a null code or surrounding spaces, returns null instead of
     * throwing. For example, "21" gives "image/jpeg" and "abc" gives null.
     */
    public static final String getContentTypeByCode(String code)
    {
        try {
            return getContentType(Integer.parseInt(code));
        } catch (Exception ex) {
            return null;
        }
    }

    public static final String getContentType(int code)
    {
        // Codes 1 to 30 map to fixed MIME strings.
        switch (code) {
            case 1:
                return "application/msword";
            case 2:
                return "application/octet-stream";
            case 3:
                return "application/pdf";
            case 4:
                return "application/postscript";
            case 5:
                return "application/vnd.lotus-notes";
            case 6:
                return "application/vnd.ms-excel";
            case 7:
                return "application/vnd.ms-powerpoint";
            case 8:
                return "application/x-gzip";
            case 9:
                return "application/x-java-archive";
            case 10:
                return "application/x-java-serialized-object";
            case 11:
                return "application/x-java-vm";
            case 12:
                return "application/zip";

            case 13:
                return "audio/basic";
            case 14:
                return "audio/x-aiff";
            case 15:
                return "audio/x-wav";
            case 16:
                return "audio/midi";

            case 17:
                return "text/css";
            case 18:
                return "text/html";
            case 19:
                return "text/plain";

            case 20:
                return "image/gif";
            case 21:
                return "image/jpeg";
            case 22:
                return "image/png";
            case 23:
                return "image/tiff";
            case 24:
                return "image/x-xbitmap";

            case 25:
                return "video/mpeg";
            case 26:
                return "video/quicktime";

            case 27:
                return "text/vnd.wap.wml";
            case 28:
                return "text/vnd.wap.wmlscript";
            case 29:
                return "image/vnd.wap.wbmp";
            case 30:
                return "text/javascript";
            // Zero, negative and any code above 30 have no content type.
            default:
                return null;
        }
    }

    /**
     * contentType must be non-null, since equalsIgnoreCase is called on it; getContentType may
     * return null, so callers check first. Matching ignores case. "application/java-archive" is
     * accepted although the table above produces only "application/x-java-archive".
     */
    public static final boolean isArchive(String contentType)
    {
        return contentType.equalsIgnoreCase("application/x-gzip")
                || contentType.equalsIgnoreCase("application/x-java-archive")
                || contentType.equalsIgnoreCase("application/zip")
                || contentType.equalsIgnoreCase("application/java-archive")
                ;
    }
}
