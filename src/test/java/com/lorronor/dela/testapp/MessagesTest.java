/*
 * Drives message models through Camel on one AppServices with its own "messages" database and an
 * in-memory LDAP directory, whose port is passed as integration.ldap.port. Messages are sent to
 * seda endpoints with a ProducerTemplate and handled on other threads, so the tests poll with
 * await. Message waits are looked up by a handler of endpoint@key, such as seda:payments@2, which
 * shows which order or parcel still waits for what. The directory starts before the app and is
 * shut down after it.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorronor.dela.StateService;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Wait;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.zenlanex.utilities.camel.LdapComponentTest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Messages, service tasks, process beans, LDAP, App's sipserver and stream bodies going to several branches. */
public class MessagesTest {

    private static InMemoryDirectoryServer _directory;
    private static AppServices _app;
    private static ProducerTemplate _producer;

    @BeforeAll
    static void deploy() throws Exception {
        // The directory is started first so its port is known when the settings are built.
        _directory = LdapComponentTest.directory();

        _app = new AppServices("messages", "integration.ldap.port=" + _directory.getListenPort());
        for (String model : new String[]{"session", "crm/sipserver", "orders", "pay", "sipclient", "services", "streams", "parcels", "claims"}) {
            _app.deploy(model);
        }
        // One producer template is kept for all sends to the app's Camel context.
        _producer = _app.exchange.getCamelContext().createProducerTemplate();
    }

    @AfterAll
    static void stop() {
        _app.stop();
        _directory.shutDown(true);
    }

    private static Sequence _order(String orderId) {
        for (Sequence order : _app.sequences("orders")) {
            // Orders are matched on the orderId in their history data; null means none yet, which
            // the await conditions rely on.
            if (orderId.equals(((Map) order.getHistoryData()).get("orderId"))) {
                return order;
            }
        }
        return null;
    }

    @Test
    void messagesStartProcessesAndProceedTheWaitsOfTheirOrder() throws Exception {
        _producer.sendBodyAndHeader("seda:orders", "order", "orderId", "1");
        _producer.sendBodyAndHeader("seda:orders", "order", "orderId", "2");
        AppServices.await(() -> _order("1") != null && _order("2") != null, Duration.ofSeconds(20));
        // A non-empty status means each order has reached its waits.
        AppServices.await(() -> _order("1").getStatus().length > 0 && _order("2").getStatus().length > 0, Duration.ofSeconds(20));

        // a message throw event pays order 2; a payment and a shipment nobody waits for change nothing
        _app.exec.start(_app.model.getStarter("pay"), new HashMap<>(Map.of("orderId", "2")), new HashMap<>());
        _producer.sendBodyAndHeader("seda:payments", "paid", "orderId", "3");
        _producer.sendBodyAndHeader("seda:shipments", "shipped", "orderId", "1");
        // Order 2's payment wait is gone and its shipment wait is there, so the thrown message
        // paid it and nothing else moved it.
        AppServices.await(() -> _app.exec.getWaits("message", "seda:payments@2", null, null, null, null, 0, 1, new HashMap<>()).length == 0
                && _app.exec.getWaits("message", "seda:shipments@2", null, null, null, null, 0, 1, new HashMap<>()).length == 1, Duration.ofSeconds(20));

        _producer.sendBodyAndHeader("seda:shipments", "shipped", "orderId", "2");
        AppServices.await(() -> _order("2").getFinishTime() != null, Duration.ofSeconds(20));
        assertEquals(Map.of("order", "2", "shipment", "shipped"), _order("2").getData());
        assertNull(_order("1").getFinishTime());
        // Exactly two orders: the unmatched payment and shipment started none.
        assertEquals(2, _app.sequences("orders").length);
    }

    @Test
    void aSequenceReadBackKeepsItsDataAndStatusWhenTheCollectorRunsInsideItsProceed() throws Exception {
        _producer.sendBodyAndHeader("seda:parcels", "parcel", "parcel", "P-1");
        AppServices.await(() -> _app.exec.getWaits("message", "seda:recipients@P-1", null, null, null, null, 0, 1, new HashMap<>()).length == 1, Duration.ofSeconds(20));
        String id = _app.sequences("parcels")[0].getId(); // only read back, so that the engine's own copy may be collected
        _producer.sendBodyAndHeader("seda:recipients", "Ann", "parcel", "P-1");
        AppServices.await(() -> _app.sequences("parcels")[0].getFinishTime() != null, Duration.ofSeconds(20));

        // After a short sleep the sequence is loaded straight from the state service and committed
        // afterwards, as the other direct state reads in these tests are.
        Thread.sleep(200);
        StateService.SequenceState stored = _app.state.loadSequence(id);
        _app.state.commit();
        assertNotNull(stored.getFinishTime());
        assertEquals(Map.of("recipient", "Ann"), stored.getData());
    }

    @Test
    void aMessageWhoseProceedFailsLeavesTheWaitAndItsSequenceUnlocked() throws Exception {
        _producer.sendBodyAndHeader("seda:claims", "claim", "claim", "C-1");
        AppServices.await(() -> _app.exec.getWaits("message", "seda:checks@C-1", null, null, null, null, 0, 1, new HashMap<>()).length == 1, Duration.ofSeconds(20));
        // The wait is read before the failing check so its id and sequence are at hand for the
        // lock checks.
        Wait check = _app.exec.getWaits("message", "seda:checks@C-1", null, null, null, null, 0, 1, new HashMap<>())[0];
        // a check without an amount
        assertThrows(CamelExecutionException.class, () -> _producer.requestBodyAndHeader("seda:checks", "check", "claim", "C-1"));
        // After the failed proceed both the wait's message lock and its sequence's lock must be
        // free.
        assertFalse(_app.lock.isLocked("message", check.getId()));
        assertFalse(_app.lock.isLocked("sequence", check.getSequence().getId()));
    }

    @Test
    void sipserverAnswersWhatItIsSent() throws Exception {
        // Posts a SIP INVITE as plain text to /sipserver on the SIP port; the answer is 200 OK
        // with a Contact of the request URI and the same Call-ID.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + _app.settings.getProperty("integration.sip.port") + "/sipserver"))
                .header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString("INVITE sip:bob@example.com SIP/2.0\r\nCall-ID: 42\r\n")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("SIP/2.0 200 OK\r\nContact: <sip:bob@example.com>\r\nCall-ID: 42\r\n", response.body());
    }

    @Test
    void aSendTaskTakesTheReplyAsItsNewInput() {
        Sequence client = _app.start("sipclient");
        // The send task's reply is stored under reply by the time start returns.
        assertEquals("SIP/2.0 200 OK\r\nContact: <sip:bob@example.com>", client.getData().get("reply"));
    }

    @Test
    void serviceTasksRunCamelWithProcessBeansScriptsAndLdap() {
        Sequence services = _app.exec.start(_app.model.getStarter("services"), new HashMap<>(Map.of("who", "Ann")), new HashMap<>());
        // Waits up to 5 s for the greeting the service task sent with the name from the start
        // data.
        assertEquals("Hello, Ann!", _app.exchange.getCamelContext().createConsumerTemplate().receiveBody("mailbox:greetings", 5000));
        // Map.of equality means exactly these three entries; people is the count read from the
        // test directory.
        assertEquals(Map.of("bean", "Hello", "failure", "refused", "people", 2), services.getData());
    }

    @Test
    void aStreamBodyIsReadWholeByEachBranch() throws Exception {
        // The body is a ByteArrayInputStream, which is consumed by reading; both branches must
        // still get the whole text.
        DefaultExchange exchange = new DefaultExchange(_app.exchange.getCamelContext());
        exchange.getIn().setBody(new ByteArrayInputStream("a body for both".getBytes(StandardCharsets.UTF_8)));
        _app.exec.start(_app.model.getStarter("streams"), new HashMap<>(Map.of("exchange", exchange)), new HashMap<>());
        // finished polls, as the branches end after start has returned.
        Sequence streams = _app.finished("streams");
        assertEquals(Map.of("left", "a body for both", "right", "a body for both"), streams.getData());
    }
}
