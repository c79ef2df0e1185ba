// Stand-in for the shared replication library (bg.market.replication), which is not available here.
package bg.market.replication;

/** Closed while the service starts; ReplicationAutoConfiguration opens it once the application is ready. */
public class StartGate {

    private volatile boolean open;

    public boolean isOpen() {
        return open;
    }

    void open() {
        open = true;
    }
}
