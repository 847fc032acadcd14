/*
 * Runs the web part of a shared instance over HTTP and checks page contents, status codes, content
 * types and the sequences that requests start or proceed. Each Browser has its own cookie store,
 * so one Browser is one session and its repeated requests stay in it. Wait ids are read from the
 * JSON array answers by stripping brackets and quotes with _ids. The HTTPS test builds a second
 * instance around a freshly generated key store, and sets trust-store system properties that it
 * clears in a finally block.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Wait;
import com.zenlanex.utilities.Formatter;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web part over HTTP: the session, start views and starts, user tasks, permissions. */
public class WebTest {

    private static AppServices _app;

    @BeforeAll
    static void deploy() {
        _app = new AppServices("web");
        for (String model : new String[]{"session", "crm/register", "crm/customer", "restricted"}) {
            _app.deploy(model);
        }
    }

    @AfterAll
    static void stop() {
        _app.stop();
    }

    /** A browser: keeps the session cookie. */
    private static class Browser {
        /**
         * The client stores the session cookie here and sends it back, which keeps one session
         * across this Browser's requests.
         */
        final CookieManager cookies = new CookieManager();
        final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
        /**
         * status and contentType describe the last response and are overwritten by each send.
         * contentType is null when the header is absent.
         */
        int status;
        String contentType;

        String get(String path) throws Exception {
            return _send(HttpRequest.newBuilder(_uri(path)).GET());
        }

        String post(String path, String form) throws Exception {
            // The form must already be URL-encoded by the caller, for example an at sign as %40.
            return _send(HttpRequest.newBuilder(_uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)));
        }

        private URI _uri(String path) {
            // Plain HTTP on the port the instance reports. The HTTPS test builds its own URI.
            return URI.create("http://localhost:" + _app.webPort() + path);
        }

        private String _send(HttpRequest.Builder request) throws Exception {
            // Each request times out after 30 seconds. HttpClient doesn't throw on 401, 404 or
            // 409, so tests read status instead.
            HttpResponse<String> response = client.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
            status = response.statusCode();
            contentType = response.headers().firstValue("Content-Type").orElse(null);
            return response.body();
        }
    }

    private static String _ids(String json) {
        // Removes brackets and double quotes. A one-element array of a quoted id becomes the bare
        // id, two ids become them joined by a comma, and an empty array becomes the empty string.
        return json.replaceAll("[\\[\\]\"]", "");
    }

    @Test
    void eachSessionStartsItsProcessWhoseViewIsTheHomePageInTheRequestsLocaleAndZone() throws Exception {
        // The count before the request is also the index the new session sequence will have.
        int sessions = _app.sequences("session").length;
        Browser browser = new Browser();
        // The pattern carries no zone. The clock is formatted in GMT+03:00, and the page is
        // expected to show times in that zone.
        SimpleDateFormat clientClock = new SimpleDateFormat("MM-dd-yyyy'T'HH:mm.ss");
        clientClock.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String home = browser.get("/?locale=de&timeNow=" + clientClock.format(new Date()));
        assertEquals(200, browser.status);
        // locale=de gives German separators: a dot for thousands and a comma for decimals.
        assertTrue(home.contains("Amount: 1.234,5"), home);
        assertEquals(sessions + 1, _app.sequences("session").length);

        Sequence session = _app.sequences("session")[sessions];
        SimpleDateFormat german = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, Locale.GERMAN);
        german.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        // The session's enter time must appear in German MEDIUM date and time style, shifted to
        // GMT+03:00.
        assertTrue(home.contains("Session started " + german.format(Date.from(session.getEnterTime()))), home);

        // The same Browser sends its cookie, so no new session sequence is started.
        browser.get("/");
        assertEquals(sessions + 1, _app.sequences("session").length);
        // Static resources are served from /res.
        assertTrue(browser.get("/res/dela.css").contains("font-family"));

        // a client clock a day off has no time zone: the page is in the server's
        Browser dayAhead = new Browser();
        clientClock.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The clock is formatted in GMT and a day ahead, so it differs from server time by about
        // 24 hours rather than by a real zone offset.
        home = dayAhead.get("/?locale=de&timeNow=" + clientClock.format(Date.from(java.time.Instant.now().plus(Duration.ofDays(1)))));
        assertEquals(200, dayAhead.status);
        german.setTimeZone(TimeZone.getDefault());
        // Index sessions + 1 is the dayAhead Browser's session.
        assertTrue(home.contains("Session started " + german.format(Date.from(_app.sequences("session")[sessions + 1].getEnterTime()))), home);
    }

    @Test
    void aDestroyedSessionSendsItsEndSignal() throws Exception {
        Browser browser = new Browser();
        browser.post("/customer", "name=Dora");
        // The newest session sequence is the one this Browser's request started.
        Sequence session = _app.sequences("session")[_app.sequences("session").length - 1];
        // The first cookie is taken as the session cookie.
        HttpCookie cookie = browser.cookies.getCookieStore().getCookies().get(0);
        SessionHandler sessions = (SessionHandler) _app.exchange.getRegistry().lookupByName("jettySessionHandler");
        // getId turns the cookie value into the session id that invalidate expects.
        sessions.invalidate(sessions.getSessionIdManager().getId(cookie.getValue()));

        // The end signal is handled after the invalidate call returns, so the test polls for up to
        // 20 seconds.
        AppServices.await(() -> session.getFinishTime() != null, Duration.ofSeconds(20));
        assertEquals(true, session.getData().get("ended"));
    }

    @Test
    void aRegistrationIsStartedThenApprovedThroughThePages() throws Exception {
        Browser browser = new Browser();
        assertTrue(browser.get("/register").contains("<form method=\"post\" action=\"/register\">"));
        // %40 encodes the at sign in the email field.
        String started = browser.post("/register", "name=Ann&email=ann%40example.com");
        assertEquals(200, browser.status);
        assertTrue(started.contains("Ann is registered and waits for approval."), started);
        browser.post("/register", "name=Bob&email=bob%40example.com");
        // A second post of the registration form answers 409 Conflict.
        assertEquals(409, browser.status);

        browser.get("/register/register.css");
        // An exact match, so a charset suffix on text/css would fail it.
        assertEquals("text/css", browser.contentType);

        Sequence registration = _app.sequences("register")[_app.sequences("register").length - 1];
        // The sequence's path with a trailing slash lists its waits as a JSON array. With one
        // wait, _ids leaves its bare id, which must match the approve listing.
        String waitId = _ids(browser.get("/" + registration.getId() + "/"));
        assertEquals(waitId, _ids(browser.get("/approve/")));
        assertTrue(browser.get("/approve").contains("Register Ann (ann@example.com)?"));
        // The wait's own page holds a form that posts back to the same path.
        assertTrue(browser.get("/" + waitId).contains("<form method=\"post\" action=\"/" + waitId + "\">"));

        // Posting the form proceeds the wait, and the answer is an empty JSON array.
        assertEquals("[]", browser.post("/" + waitId, "approved=yes"));
        assertEquals("registered", registration.getData().get("status"));
        assertTrue(registration.getFinishTime() != null);
        // After approval, the approve listing is empty.
        assertEquals("", _ids(browser.get("/approve/")));
    }

    @Test
    void aCustomerIsContactedThroughThePages() throws Exception {
        Browser browser = new Browser();
        assertTrue(browser.post("/customer", "name=Carl").contains("Contact Carl"));
        assertTrue(browser.get("/contact").contains("Contact Carl, then note the outcome."));
        String waitId = _ids(browser.get("/contact/"));
        assertEquals("[]", browser.post("/" + waitId, "note=called"));
        Sequence customer = _app.sequences("customer")[_app.sequences("customer").length - 1];
        assertEquals("called", customer.getData().get("note"));
    }

    @Test
    void missingPermissionsAnswer401AndUnknownPaths404() throws Exception {
        Browser browser = new Browser();
        browser.get("/restricted");
        // Both GET and POST of a restricted path answer 401 without a permission.
        assertEquals(401, browser.status);
        browser.post("/restricted", "");
        assertEquals(401, browser.status);

        Sequence restricted = _app.start("restricted");
        // [0] takes the first secret wait of all sequences, not necessarily this run's.
        Wait secret = _app.exec.getWaits("user", "secret", null, null, null, null, 0, 1, new HashMap<>())[0];
        browser.get("/" + secret.getId());
        assertEquals(401, browser.status);
        browser.post("/" + secret.getId(), "");
        assertEquals(401, browser.status);
        // The listing answers with an empty array rather than 401.
        assertEquals("", _ids(browser.get("/secret/")));
        // a task of the sequence by a handler that none has
        browser.get("/" + restricted.getId() + "/nothing");
        assertEquals(404, browser.status);

        browser.get("/nothing");
        // Paths the web part doesn't know answer 404 for both GET and POST.
        assertEquals(404, browser.status);
        browser.post("/nothing", "");
        assertEquals(404, browser.status);
    }

    @Test
    void httpsServesWithTheKeyStoresKeyAndStartsTheSessionProcessToo() throws Exception {
        File keyStore = new File("target/https-test.jks");
        // Deleting first keeps keytool from failing on an alias that already exists.
        keyStore.delete();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "dela",
                "-keyalg", "RSA", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost")
                .inheritIO().start();
        // A nonzero exit code means the key store wasn't made.
        assertEquals(0, keytool.waitFor());
        // the server asks for the client's certificate: it trusts this one
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The setting points the second instance at the generated key store.
        AppServices https = new AppServices("https", "integration.security.keystoreFile=" + keyStore.getPath());
        try {
            https.deploy("session");
            // The self-signed key in the store serves both as the client's certificate and as the
            // server certificate the client trusts.
            KeyStore keys = KeyStore.getInstance(keyStore, "changeit".toCharArray());
            KeyManagerFactory client = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            client.init(keys, "changeit".toCharArray());
            TrustManagerFactory server = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            server.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(client.getKeyManagers(), server.getTrustManagers(), null);
            HttpResponse<String> home = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(
                    URI.create("https://localhost:" + https.settings.getProperty("integration.web.port.ssl") + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, home.statusCode());
            // A fresh instance, so this request's session is its first session sequence.
            assertEquals(1, https.sequences("session").length);
        } finally {
            // In finally, so the instance is stopped and the properties are cleared even when an
            // assertion fails.
            https.stop();
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void parallelUserTasksWithoutATimerAreDueAtOnce() {
        Sequence restricted = _app.start("restricted");
        int due = 0;
        // A to bound of now keeps only waits due by now. Both parallel secret tasks of this
        // sequence must be among them.
        for (Wait secret : _app.exec.getWaits("user", "secret", null, Instant.now(), null, null, 0, 100, new HashMap<>())) {
            due += secret.getSequence().getId().equals(restricted.getId()) ? 1 : 0;
        }
        assertEquals(2, due);
    }

    @Test
    void theFormatterFormatsAndParsesByPatternKind() {
        Formatter formatter = _app.web.getFormatter();
        Date date = Date.from(java.time.Instant.parse("2030-01-07T12:30:45Z"));
        // The pattern kinds mn and ns give a date only and a time only, in the locale's style.
        assertEquals("07.01.2030", formatter.time(date, "mn", "UTC", Locale.GERMAN));
        assertEquals("12:30", formatter.time(date, "ns", "UTC", Locale.GERMAN));
        // An explicit pattern in GMT+02:00 shifts 12:30 UTC to 14:30.
        assertEquals("2030-01-07 14:30", formatter.time(date, "yyyy-MM-dd HH:mm", "GMT+02:00", Locale.GERMAN));
        // A null pattern must round-trip in the same zone and locale back to the same instant.
        assertEquals(date, formatter.toTime(formatter.time(date, null, "Europe/Riga", Locale.US), null, "Europe/Riga", Locale.US));
        // a date kept in UTC is not shifted by any zone
        assertEquals("07.01.2030", formatter.uDate(formatter.toUDate("7.1.2030", "d.M.yyyy", Locale.GERMAN), "mn", Locale.GERMAN));

        // 1234567.8 is rounded to 1234568 before grouping.
        assertEquals("1.234.568", formatter.integer(1234567.8, Locale.GERMAN));
        assertEquals(1234567L, formatter.toInteger("1.234.567", Locale.GERMAN));
        assertEquals(1234.5, formatter.toNumber(formatter.number(1234.5, Locale.GERMAN), Locale.GERMAN).doubleValue());
        assertEquals("Default", formatter.label("no.such.label", Locale.GERMAN, "Default"));
        // 3 × 3600000 − 4000 is 10796000 ms, four seconds short of three hours, and must still map
        // to GMT+03:00's raw offset.
        assertEquals(TimeZone.getTimeZone("GMT+03:00").getRawOffset(), formatter.getTimezoneByOffset(3 * 3600_000 - 4000, Locale.GERMANY).getRawOffset());
        // A word must make toNumber throw IllegalArgumentException. Reaching the next line fails
        // the test.
        try {
            formatter.toNumber("many", Locale.GERMAN);
            throw new AssertionError("parsed a number out of a word");
        } catch (IllegalArgumentException expected) {
            // not a number
        }
    }
}
