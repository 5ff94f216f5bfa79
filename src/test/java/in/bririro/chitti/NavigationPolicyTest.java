/*
 * Unit tests for NavigationPolicy's static checks, with no Android runtime. They cover which URLs
 * count as internal or external and which blob and contact URIs are accepted. They also cover how
 * accept lists become picker MIME types, and how MIME types and file names are cleaned for saving.
 */
package in.bririro.chitti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
    /**
     * The types used when the page gives no usable accept list: images, CSV and xlsx.
     */
    private static final String[] FALLBACK = {"image/*", "text/csv",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

    @Test public void internalIsOnlyHttpsOnTheAppHost() {
        assertTrue(NavigationPolicy.isInternal(NavigationPolicy.START));
        // Scheme and host compare without regard to case, and an explicit 443 equals no port.
        // Userinfo, other ports, backslashes, spaces, http and null are refused.
        assertTrue(NavigationPolicy.isInternal("HTTPS://Chitti.Example:443/chitti/x"));
        for (String url : new String[]{"https://chitti.example.evil/", "http://chitti.example/chitti/",
                "https://user@chitti.example/", "https://chitti.example:8443/", "https://chitti.example/a\\b",
                "https://chitti.example/a b", null}) {
            assertFalse(String.valueOf(url), NavigationPolicy.isInternal(url));
        }
    }

    @Test public void externalLinksFollowTheirSchemesRules() {
        for (String url : new String[]{"https://other.example/x", "upi://pay?pa=a@b", "tel:+911234", "mailto:a@b.example"}) {
            assertTrue(url, NavigationPolicy.isExternal(url));
        }
        // https needs a host and no userinfo; upi is allowed only for pay without userinfo;
        // everything else is refused, including null.
        for (String url : new String[]{"https://user@other.example/", "https:///path", "upi://collect?pa=a@b",
                "upi://me@pay", "http://other.example/", "javascript:alert(1)", "intent://x", "bad url", null}) {
            assertFalse(String.valueOf(url), NavigationPolicy.isExternal(url));
        }
    }

    @Test public void exportBlobsAndContactItemsMustComeFromTheirOwnOrigin() {
        assertTrue(NavigationPolicy.isExportBlob("blob:https://chitti.example/5f3a"));
        assertFalse(NavigationPolicy.isExportBlob("blob:https://other.example/5f3a"));
        assertFalse(NavigationPolicy.isExportBlob("https://chitti.example/5f3a"));
        assertTrue(NavigationPolicy.isContactItem("content", "com.android.contacts", "42"));
        assertFalse(NavigationPolicy.isContactItem("content", "media", "42"));
        assertFalse(NavigationPolicy.isContactItem("file", "com.android.contacts", "42"));
        // The id must be decimal with no leading zero and not 0; the twenty-digit id is refused
        // too.
        for (String id : new String[]{"0", "042", "4a", "12345678901234567890", null}) {
            assertFalse(String.valueOf(id), NavigationPolicy.isContactItem("content", "com.android.contacts", id));
        }
    }

    @Test public void uploadTypesMapDropAndFallBack() {
        // Extension and comma lists are split and lower-cased, the CSV alias becomes text/csv, and
        // unknown types drop out. An all-unknown list gives an empty array, while null, blank or
        // wildcard-only lists give FALLBACK, and a wildcard next to a known type keeps just that
        // type.
        assertArrayEquals(new String[]{"image/png", "image/jpeg", "text/csv"},
                NavigationPolicy.uploadTypes(new String[]{".PNG, .jpeg", "text/comma-separated-values", "application/pdf"}));
        assertArrayEquals(new String[0], NavigationPolicy.uploadTypes(new String[]{"application/pdf", ".docx"}));
        assertArrayEquals(FALLBACK, NavigationPolicy.uploadTypes(null));
        assertArrayEquals(FALLBACK, NavigationPolicy.uploadTypes(new String[]{""}));
        assertArrayEquals(FALLBACK, NavigationPolicy.uploadTypes(new String[]{"*/*", ".pdf"}));
        assertArrayEquals(new String[]{"image/*"}, NavigationPolicy.uploadTypes(new String[]{"*/*,IMAGE/*"}));
    }

    @Test public void safeMimeKeepsOnlyKnownTypes() {
        // Parameters and case are dropped, and unknown types become application/octet-stream.
        assertEquals("text/csv", NavigationPolicy.safeMime("Text/CSV; charset=utf-8"));
        assertEquals("application/octet-stream", NavigationPolicy.safeMime("text/html"));
        assertEquals("application/octet-stream", NavigationPolicy.safeMime(null));
    }

    @Test public void fileNamesAreMadeSafe() {
        // Unsafe characters become underscores and leading dots and spaces are removed. Long names
        // are cut to 100 characters with the extension kept (95 + ".xlsx"), and a name left empty
        // becomes chitti-export, with an extension from the MIME type or .bin.
        assertEquals("_report_1_.csv", NavigationPolicy.fileName("../report<1>.csv", "text/csv"));
        assertEquals("report.csv", NavigationPolicy.fileName(". .report.csv", "text/csv"));
        String longName = "a".repeat(150) + ".xlsx";
        assertEquals("a".repeat(95) + ".xlsx", NavigationPolicy.fileName(longName, null));
        assertEquals("chitti-export.csv", NavigationPolicy.fileName("...", "text/csv; charset=utf-8"));
        assertEquals("chitti-export.jpg", NavigationPolicy.fileName(null, "image/jpeg"));
        assertEquals("chitti-export.bin", NavigationPolicy.fileName("   ", "application/zip"));
    }
}
