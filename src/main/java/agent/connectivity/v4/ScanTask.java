/*
 * Repeats the scanner's local-services query with its stored parameters, raising the scan count
 * first so each retry carries a higher number.
 */
package agent.connectivity.v4;

public class ScanTask implements Runnable {
    public final ServiceScanner owner;

    public ScanTask(ServiceScanner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.runLocalServicesQuery(++owner.scanCount, owner.serviceNames, owner.serviceType, owner.serviceDomain, owner.txtKey, owner.callback);
    }
}
