/*
 * Static URL helpers built on android.net.Uri. They build a query string, give host-and-port text
 * and normalize a URL. They also tell by file extension whether a path is a download or a document
 * for the external viewer.
 */
package app.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * URL helpers.
 */
public class UrlUtils {
    /**
     * {a=[1, 2], b=[x y]} gives "a=1&a=2&b=x%20y".
     */
    public static String toQueryString(HashMap<String, List<String>> params) {
        StringBuilder query = new StringBuilder();
        // Keys come in HashMap iteration order, not insertion order; a key with an empty list adds
        // nothing, and an empty map gives an empty string.
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are both encoded, so a space becomes %20; a null value is
                // written as "key=" with nothing after the sign.
                query.append(Uri.encode(param.getKey())).append('=').append(value != null ? Uri.encode(value) : "");
            }
        }
        return query.toString();
    }

    /**
     * "example.com" or "example.com:8080".
     */
    public static String hostAndPort(Uri uri) {
        // getPort gives -1 when the URI names no port, so the colon is added only for an explicit
        // port such as 8080.
        return uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
    }

    /**
     * URLs of files that are downloaded instead of shown.
     */
    public static boolean isDownloadUrl(String url) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().matches(".*\\.(zip|apk|doc|docx|xls|xlsx|ppt|pptx|mp3|mp4|ics|vcf)$");
    }

    /**
     * Lowercases the scheme and host and drops the query and fragment.
     */
    public static String normalizeUrl(String url) {
        // normalizeScheme lowercases only the scheme; the authority, including any port, is
        // lowercased below, and the path keeps its case.
        Uri uri = Uri.parse(url).normalizeScheme();
        Uri.Builder builder = uri.buildUpon().clearQuery().fragment(null);
        // A URI without a host, such as a relative one, keeps its authority as it is.
        if (uri.getHost() != null) {
            builder.encodedAuthority(uri.getEncodedAuthority().toLowerCase());
        }
        return builder.build().toString();
    }

    /**
     * Paths of documents the external viewer opens (PDF files are shown in the app).
     */
    public static boolean isExternalPath(String path) {
        return path != null && path.toLowerCase().matches(".*\\.(doc|docx|xls|xlsx|ppt|pptx)$");
    }
}
