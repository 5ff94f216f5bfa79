/*
 * Pure string checks deciding which URLs count as the app's own origin, which may leave the app,
 * which contact URIs and upload types are accepted, and how download MIME types and file names are
 * reduced to a small allowed set. Each check returns false or a fallback value on null, unparsable
 * or unknown input rather than throwing, so callers can use the results directly.
 */
package in.bririro.chitti;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Locale;

/** Fail-closed origin and export-MIME policy, separately testable from WebView. */
public final class NavigationPolicy {
    public static final String START = "https://chitti.example/chitti/";
    public static final String ORIGIN = "https://chitti.example";
    public static final int MAX_EXPORT_BYTES = 5 * 1024 * 1024;

    private NavigationPolicy() {}

    public static boolean isInternal(String value) {
        try {
            URI uri = new URI(value);
            int port = uri.getPort();
            // Besides scheme and host, user info and any port other than the default 443 are
            // rejected, as is any backslash anywhere in the raw text.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "chitti.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (port == -1 || port == 443)
                    && value.indexOf('\\') < 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Accepts only blob URLs created by this page origin. */
    public static boolean isExportBlob(String value) {
        // The part after the "blob:" prefix must itself pass isInternal, so a blob made by another
        // origin is refused.
        return value != null && value.startsWith("blob:") && isInternal(value.substring(5));
    }

    public static boolean isContactItem(String scheme, String authority, String id) {
        return "content".equals(scheme)
                && "com.android.contacts".equals(authority)
                && id != null && id.matches("[1-9][0-9]{0,18}");
    }

    public static boolean isExternal(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // https links need a host and no user info; upi links must have the host "pay"; tel
            // and mailto links are accepted with no further checks.
            if ("https".equals(scheme)) return uri.getHost() != null && uri.getRawUserInfo() == null;
            if ("upi".equals(scheme)) return "pay".equalsIgnoreCase(uri.getHost()) && uri.getRawUserInfo() == null;
            return "tel".equals(scheme) || "mailto".equals(scheme);
        } catch (Exception e) {
            return false; // unparsable text fails closed
        }
    }

    /** Maps accepted upload types to the supported concrete MIME types. */
    public static String[] uploadTypes(String[] accept) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        boolean wildcard = accept == null || accept.length == 0;
        if (accept != null) for (String raw : accept) {
            if (raw == null) continue;
            for (String token : raw.split(",")) {
                switch (token.trim().toLowerCase(Locale.ROOT)) {
                    // Explicit MIME tokens are kept as written, lowercased; extensions are mapped
                    // to their MIME type.
                    case "image/png", "image/jpeg", "image/*" -> out.add(token.trim().toLowerCase(Locale.ROOT));
                    case ".png" -> out.add("image/png");
                    case ".jpg", ".jpeg" -> out.add("image/jpeg");
                    case "text/csv", "text/comma-separated-values", ".csv" -> out.add("text/csv");
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx" ->
                            out.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    // An empty token, such as a blank accept entry, counts as a wildcard.
                    case "*/*", "" -> wildcard = true;
                    default -> { /* ignore unsupported extensions fail-closed */ }
                }
            }
        }
        // "*/*" is never passed on; an empty or wildcard request falls back
        // to the known import types.
        if (wildcard && out.isEmpty()) {
            out.add("image/*");
            out.add("text/csv");
            out.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        return out.toArray(new String[0]);
    }

    public static String safeMime(String value) {
        // Parameters are stripped and case folded, so "Text/CSV; charset=utf-8" becomes
        // "text/csv"; any type not listed becomes octet-stream.
        String mime = value == null ? "" : value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return switch (mime) {
            case "text/csv", "application/pdf", "image/png", "image/jpeg", "text/plain" -> mime;
            default -> "application/octet-stream";
        };
    }

    public static String fileName(String suggested, String mime) {
        // Disallowed characters become underscores.
        String safe = (suggested == null ? "" : suggested).replaceAll("[^a-zA-Z0-9._ -]", "_");
        // The last 100 characters are kept so the extension survives truncation.
        if (safe.length() > 100) safe = safe.substring(safe.length() - 100);
        // Leading dots and spaces, including any that the cut exposes, are removed so the name
        // cannot be hidden or relative.
        safe = safe.replaceAll("^[. ]+", "");
        // A blank or all-space result falls back to a generic name with an extension taken from
        // the MIME type.
        if (!safe.trim().isEmpty()) return safe;
        String extension = switch (safeMime(mime)) {
            case "text/csv" -> ".csv"; case "application/pdf" -> ".pdf";
            case "image/png" -> ".png"; case "image/jpeg" -> ".jpg";
            case "text/plain" -> ".txt"; default -> ".bin";
        };
        return "chitti-export" + extension;
    }
}
