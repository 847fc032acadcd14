/*
 * Parses each endpoint URI into a host, an optional port and a base DN, builds a per-endpoint
 * connection config from them and from the shared settings, and lets URI parameters such as scope
 * set endpoint fields. Each endpoint opens its connection pool lazily on the first message,
 * borrows one connection per search, reads the whole result into a list before giving it back, and
 * closes the pool when stopped; it works only as a producer.
 */
package com.zenlanex.utilities.camel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.Consumer;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultComponent;
import org.apache.camel.impl.DefaultEndpoint;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.ldap.client.api.DefaultPoolableLdapConnectionFactory;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapConnectionPool;

/**
 * A Camel component that searches an LDAP directory with the Apache Directory
 * LDAP API. An endpoint {@code ldap://host:port/baseDn?scope=subtree} searches
 * under baseDn with the LDAP filter found in the message body and answers with
 * the list of the entries found.
 */
public class LdapComponent extends DefaultComponent {

    private final LdapConnectionConfig _config;
    private final GenericObjectPoolConfig _poolConfig;

    /**
     * @param config the connection settings (TLS, credentials...) to copy for each endpoint, or null for the defaults
     * @param poolConfig the connection pool settings, or null for the defaults
     */
    public LdapComponent(LdapConnectionConfig config, GenericObjectPoolConfig poolConfig) {
        _config = config;
        _poolConfig = poolConfig;
    }

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        // For example, remaining "dirhost:10389/ou=people" gives host dirhost, port 10389 and base
        // DN ou=people; without a slash the whole text is host and port.
        int slash = remaining.indexOf('/');
        String hostPort = slash < 0 ? remaining : remaining.substring(0, slash);
        String baseDn = slash < 0 ? "" : remaining.substring(slash + 1);
        // The last colon separates the port; with no colon the port is not set and the config
        // keeps its default.
        int colon = hostPort.lastIndexOf(':');

        // A fresh config per endpoint, since each endpoint sets its own host and port; the shared
        // settings are copied field by field so they are not changed.
        LdapConnectionConfig config = new LdapConnectionConfig();
        if (_config != null) {
            config.setUseSsl(_config.isUseSsl());
            config.setUseTls(_config.isUseTls());
            config.setTrustManagers(_config.getTrustManagers());
            config.setKeyManagers(_config.getKeyManagers());
            config.setSslProtocol(_config.getSslProtocol());
            config.setName(_config.getName());
            config.setCredentials(_config.getCredentials());
            config.setTimeout(_config.getTimeout());
        }
        config.setLdapHost(colon < 0 ? hostPort : hostPort.substring(0, colon));
        if (colon >= 0) {
            config.setLdapPort(Integer.parseInt(hostPort.substring(colon + 1)));
        }

        LdapEndpoint endpoint = new LdapEndpoint(uri, this, config, baseDn);
        // Applies URI query parameters through the endpoint's setters, for example scope=onelevel
        // through setScope.
        setProperties(endpoint, parameters);
        return endpoint;
    }

    public class LdapEndpoint extends DefaultEndpoint {

        private final LdapConnectionConfig _connectionConfig;
        private final String _baseDn;
        private SearchScope _scope = SearchScope.SUBTREE;
        private LdapConnectionPool _pool = null;

        LdapEndpoint(String uri, LdapComponent component, LdapConnectionConfig config, String baseDn) {
            super(uri, component);
            _connectionConfig = config;
            _baseDn = baseDn;
        }

        /**
         * @param scope object, onelevel or subtree
         */
        public void setScope(String scope) {
            // Any name other than a SearchScope constant, in any case, makes valueOf throw
            // IllegalArgumentException.
            _scope = SearchScope.valueOf(scope.toUpperCase());
        }

        @Override
        public Producer createProducer() throws Exception {
            return new DefaultProducer(this) {
                @Override
                public void process(Exchange exchange) throws Exception {
                    // The body must be convertible to a String filter; otherwise Camel throws and
                    // no connection is taken.
                    String filter = exchange.getIn().getMandatoryBody(String.class);
                    List<Entry> entries = new ArrayList<>();
                    LdapConnection connection = _getPool().getConnection();
                    // All entries are copied into the list inside the try, so the cursor is closed
                    // and the connection returned before the body is set.
                    try (EntryCursor cursor = connection.search(_baseDn, filter, _scope)) {
                        for (Entry entry : cursor) {
                            entries.add(entry);
                        }
                    } finally {
                        _getPool().releaseConnection(connection);
                    }
                    // Copies the in headers so they are not lost when the out message replaces the
                    // in.
                    exchange.getOut().setHeaders(exchange.getIn().getHeaders());
                    exchange.getOut().setBody(entries);
                }
            };
        }

        @Override
        public Consumer createConsumer(Processor processor) throws Exception {
            throw new UnsupportedOperationException("An LDAP endpoint can only be sent to: " + getEndpointUri());
        }

        @Override
        public boolean isSingleton() {
            // One endpoint instance per URI, so all producers for it share one pool.
            return true;
        }

        /**
         * Synchronized so concurrent first sends create only one pool.
         */
        private synchronized LdapConnectionPool _getPool() {
            if (_pool == null) {
                DefaultPoolableLdapConnectionFactory factory = new DefaultPoolableLdapConnectionFactory(_connectionConfig);
                _pool = _poolConfig == null ? new LdapConnectionPool(factory) : new LdapConnectionPool(factory, _poolConfig);
            }
            return _pool;
        }

        @Override
        protected synchronized void doStop() throws Exception {
            if (_pool != null) {
                _pool.close();
                // Cleared so that a restarted endpoint builds a new pool on its next send.
                _pool = null;
            }
            super.doStop();
        }
    }
}
