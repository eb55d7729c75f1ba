package org.jalrenor.eventing.pulsar;

import org.apache.pulsar.PulsarStandaloneStarter;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts one standalone Pulsar broker in the test JVM for the whole run, with the arguments of the build's
 * broker.args property, and closes it when the run ends.
 */
public class PulsarBroker implements BeforeAllCallback {

    public static final String SERVICE_URL = "pulsar://localhost:6650";
    public static final String ADMIN_URL = "http://localhost:8080";

    @Override
    public void beforeAll(ExtensionContext context) {
        // Keeping the broker in the root GLOBAL store under this class starts it once per run; the
        // store closes it when the run ends.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(PulsarBroker.class, key -> {
            try {
                // The arguments are split on single spaces. An unset broker.args throws here and
                // leaves as IllegalStateException.
                PulsarStandaloneStarter broker = new PulsarStandaloneStarter(System.getProperty("broker.args").split(" "));
                broker.start();
                return (ExtensionContext.Store.CloseableResource) broker::close;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

}
