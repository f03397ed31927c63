/*
 * Checks the /go page as the filter assembles it. The page must have its isc_content marker
 * replaced, the menu table before a script holding smartClientMainObject, and a closing </html>.
 * The same checks apply to the gzip answer a browser gets when it asks for compression.
 */
package com.fennoria.soz.web.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.fennoria.soz.web.AppSession;

/** The /go page as the filter assembles it: isccontent.jsp with the serialized layout in place of its marker. */
public class IscUIWebFilterTest {

    private static void assertAssembled(String page) {
        assertFalse(page.contains("<!-- isc_content -->"), page);
        int menu = page.indexOf("class=\"navigation_table\"");
        // The script is searched only after the menu's position, so a script that came before the
        // menu does not count.
        int layout = page.indexOf("<script type=\"text/javascript\">", menu);
        // A missing menu gives -1, which fails the menu > 0 check here.
        assertTrue(menu > 0 && layout > menu, page);
        assertTrue(page.indexOf("smartClientMainObject", layout) > 0, page);
        assertTrue(page.trim().endsWith("</html>"), page);
    }

    @Test
    public void pageIsAssembledAndGzippedForBrowsersThatAcceptIt() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        assertAssembled(admin.lastPage);

        // a browser sends Accept-Encoding: gzip (AppSession sends it only when asked)
        HttpResponse<byte[]> response = admin.getBytes("/go", "Accept-Encoding", "gzip, deflate");
        assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
        // Content-Length must equal the compressed byte count; a missing header gives -1 and
        // fails.
        assertEquals(response.body().length, response.headers().firstValueAsLong("Content-Length").orElse(-1));
        // The body is unpacked with GZIPInputStream and decoded as UTF-8, and then must pass the
        // same assembly checks as the plain page.
        assertAssembled(new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes(), StandardCharsets.UTF_8));
    }
}
