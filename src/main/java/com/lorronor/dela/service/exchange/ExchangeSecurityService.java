/*
 * Prepares the TLS material for the Camel context. On activation it makes sure a keystore file
 * exists, creating an empty one if needed. It then builds SSLContextParameters that use that
 * keystore for keys and require client authentication. It also builds a trust manager factory from
 * the same keystore. Finally it registers an "ldaps" component that uses TLS with those trust
 * managers, and a plain "ldap" component. Both getters return null until activate has run.
 */
package com.lorronor.dela.service.exchange;

import com.zenlanex.utilities.camel.LdapComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

import org.apache.camel.util.jsse.ClientAuthentication;
import org.apache.camel.util.jsse.KeyManagersParameters;
import org.apache.camel.util.jsse.KeyStoreParameters;
import org.apache.camel.util.jsse.SSLContextParameters;
import org.apache.camel.util.jsse.SSLContextServerParameters;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;

public class ExchangeSecurityService {

    private boolean _activated = false;
    private final ExchangeService _integration;
    private final Properties _properties;

    private TrustManagerFactory _trustManagerFactory = null;
    private SSLContextParameters _sslContextParameters = null;

    public ExchangeSecurityService(ExchangeService camel, Properties properties) {
        _integration = camel;
        _properties = properties;
    }

    public synchronized void activate() {

        if (_activated) {
            return;
        }

        _integration.activate();

        // The file name and the store password come from the properties, with defaults used when a
        // property is missing.
        File keyStoreFile = new File(_properties.getProperty("keystoreFile", "exchange.jks"));

        String keystorePassword = _properties.getProperty("keystorePassword", "defaultPassword");

        // create an empty keystore if none exists yet
        if (!keyStoreFile.exists()) {
            FileOutputStream fos;
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                char[] password = keystorePassword.toCharArray();
                ks.load(null, password);
                fos = new FileOutputStream(keyStoreFile);
                ks.store(fos, password);
                fos.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        KeyStoreParameters ksp = new KeyStoreParameters();
        ksp.setCamelContext(_integration.getCamelContext());
        ksp.setResource(keyStoreFile.getPath());
        ksp.setPassword(keystorePassword);

        KeyManagersParameters kmp = new KeyManagersParameters();
        kmp.setCamelContext(_integration.getCamelContext());
        kmp.setKeyStore(ksp);
        // When "keyPassword" is not set, the store password is used for the keys as well.
        kmp.setKeyPassword(_properties.getProperty("keyPassword", keystorePassword)); // a PKCS12 key has the store's password

        SSLContextServerParameters scsp = new SSLContextServerParameters();
        scsp.setCamelContext(_integration.getCamelContext());
        // On the server side, peers must present a client certificate.
        scsp.setClientAuthentication(ClientAuthentication.REQUIRE.toString());

        _sslContextParameters = new SSLContextParameters();
        _sslContextParameters.setCamelContext(_integration.getCamelContext());
        _sslContextParameters.setServerParameters(scsp);
        _sslContextParameters.setKeyManagers(kmp);


        
        try {
            // The trust store is the same keystore, so peers are checked against the certificates
            // held in it. The algorithm comes from "trustManagementAlgorithm" and defaults to
            // SunX509.
            _trustManagerFactory = TrustManagerFactory.getInstance(_properties.getProperty("trustManagementAlgorithm", "SunX509"));
            KeyStore ks = ksp.createKeyStore();

            _trustManagerFactory.init(ks);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        
        LdapConnectionConfig lcc = new LdapConnectionConfig();
        lcc.setTrustManagers(_trustManagerFactory.getTrustManagers());
        lcc.setUseTls(true);
        LdapComponent ldaps = new LdapComponent(lcc, null);

        _integration.getCamelContext().addComponent("ldaps", ldaps);

        // The "ldap" component gets no connection configuration, unlike "ldaps".
        _integration.getCamelContext().addComponent("ldap", new LdapComponent(null, null));

        // There is no deactivate, so the flag is never reset and later calls return at once.
        _activated = true;

    }

    public TrustManagerFactory getTrustManagerFactory() {
        return _trustManagerFactory;
    }

    public SSLContextParameters getSslContextParameters() {
        return _sslContextParameters;
    }

}
