package com.fennoria.soz.web.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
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
        int layout = page.indexOf("<script type=\"text/javascript\">", menu);
        assertTrue(menu > 0 && layout > menu, page);
        assertTrue(page.indexOf("smartClientMainObject", layout) > 0, page);
        assertTrue(page.trim().endsWith("</html>"), page);
    }

    @Test
    public void pageIsAssembledAndGzippedForBrowsersThatAcceptIt() throws Exception {
        assertAssembled(AppSession.login("admin", "admin").lastPage);

        // a browser sends Accept-Encoding: gzip (AppSession sends no such header)
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        String base = AppSession.baseUrl();
        browser.send(HttpRequest.newBuilder(URI.create(base + "/go")).build(), HttpResponse.BodyHandlers.discarding());
        browser.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(AppSession.form("j_username", "admin", "j_password", "admin"))).build(),
                HttpResponse.BodyHandlers.discarding());
        HttpResponse<byte[]> response = browser.send(HttpRequest.newBuilder(URI.create(base + "/go")).header("Accept-Encoding", "gzip, deflate").build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
        assertEquals(response.body().length, response.headers().firstValueAsLong("Content-Length").orElse(-1));
        assertAssembled(new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes(), StandardCharsets.UTF_8));
    }
}
