/*
 * Runs the ldap Camel component against an in-memory directory loaded from an LDIF resource. One
 * directory and one Camel context start before all tests and stop after them, shared through
 * static fields. Each test sends an LDAP filter as the message body to an endpoint whose URI path
 * is the base DN and reads back a list of entries. The cases are a subtree search by default, a
 * one-level search through a URI option, a filter with no matches, and a malformed filter.
 */
package com.zenlanex.utilities.camel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LdapComponentTest {

    /**
     * Set once in startDirectory; static because the BeforeAll and AfterAll methods are static.
     */
    private static InMemoryDirectoryServer _directory;
    private static CamelContext _camel;
    private static ProducerTemplate _producer;
    private static String _uri;

    /** An in-memory directory of directory.ldif, listening on a free port. */
    public static InMemoryDirectoryServer directory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, which is read back with getListenPort when the
        // URI is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        directory.importFromLDIF(true, LdapComponentTest.class.getResource("/directory.ldif").getPath());
        directory.startListening();
        return directory;
    }

    @BeforeAll
    static void startDirectory() throws Exception {
        _directory = directory();

        _camel = new DefaultCamelContext();
        _camel.addComponent("ldap", new LdapComponent(null, null));
        // The context is started before the producer template is taken from it.
        _camel.start();
        _producer = _camel.createProducerTemplate();
        // The path names the search base, so every search runs under ou=people.
        _uri = "ldap://localhost:" + _directory.getListenPort() + "/ou=people,dc=example,dc=com";
    }

    @AfterAll
    static void stopDirectory() throws Exception {
        _camel.stop();
        // The true argument also closes connections that are still open.
        _directory.shutDown(true);
    }

    /**
     * Collecting DNs into a set makes the comparison independent of result order.
     */
    private static Set<String> _search(String uri, String filter) {
        List<Entry> entries = _producer.requestBody(uri, filter, List.class);
        return entries.stream().map(entry -> entry.getDn().getName()).collect(Collectors.toSet());
    }

    @Test
    void searchesTheSubtreeByDefault() throws Exception {
        // bob sits one level deeper, under ou=staff, so only a subtree search finds him.
        assertEquals(Set.of("uid=ann,ou=people,dc=example,dc=com", "uid=bob,ou=staff,ou=people,dc=example,dc=com"),
                _search(_uri, "(objectClass=person)"));
        List<Entry> ann = _producer.requestBody(_uri, "(uid=ann)", List.class);
        assertEquals("Ann Smith", ann.get(0).get("cn").getString());
    }

    @Test
    void searchesOneLevelWithTheScopeOption() {
        // A one-level search sees only the direct children of ou=people, which leaves out bob.
        assertEquals(Set.of("uid=ann,ou=people,dc=example,dc=com"), _search(_uri + "?scope=onelevel", "(objectClass=person)"));
    }

    @Test
    void answersNothingForAFilterThatMatchesNothing() {
        assertTrue(_search(_uri, "(uid=nobody)").isEmpty());
    }

    @Test
    void failsOnAFilterThatIsNoFilter() {
        // The text lacks the parentheses a filter needs, and the failure should arrive wrapped in
        // a CamelExecutionException with a cause.
        try {
            _search(_uri, "uid=");
            // AssertionError is not caught below, so it fails the test if the search returns
            // normally.
            throw new AssertionError("a broken filter was searched");
        } catch (CamelExecutionException e) {
            assertTrue(e.getCause() != null);
        }
    }
}
