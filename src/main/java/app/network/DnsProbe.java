/*
 * Probes DNS servers to decide whether an authorized resolver is reachable, sending each query
 * with a custom EDNS option that carries a caller-supplied string. probeAuthorized walks servers,
 * then query names, then up to three attempts per name, and stops at the first NOERROR answer. It
 * succeeds only if an A or AAAA answer matches an authorized address, and it can first require an
 * "ETPA" TXT marker in the additional section. probeWithRetry runs one probe and, on failure
 * before the deadline, schedules a ProbeTask that calls it again later, so retries form a chain of
 * scheduled tasks.
 */
package app.network;

import app.config.policy.Callback;
import app.config.policy.Charsets;
import app.config.policy.TaskScheduler;
import app.config.policy.LoggerFactory;
import app.shared.protection.codec.Converts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.SocketBinder;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsProbe {
    public static final Logger log = LoggerFactory.INSTANCE.loggerFactory.getLogger(DnsProbe.class.getSimpleName());

    /**
     * Builds a specialized EDNS option, the data of which
     * will be created from the string passed in.
     *
     * @param data The string representation of the data for this
     *                option
     * @return An EDNSOption
     */
    public static EDNSOption buildEdnsOption(String data) throws IOException {
        // The bytes are handed to EDNSOption.fromWire, which reads the code and length back from
        // the front of the buffer; an IOException while building or parsing propagates to the
        // caller.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // option code, then length, then the encoded data
        bs.write(Converts.toBytes((short) 26946));
        bs.write(Converts.toBytes((short) data.length()));
        bs.write(data.getBytes(Charsets.UTF_8));
        return EDNSOption.fromWire(bs.toByteArray());
    }

    /**
     * Returns true as soon as any TXT record in the additional section has a string exactly equal
     * to "ETPA"; other record types and an empty section give false.
     */
    public static boolean hasEtpaRecord(Message dnsResponse) {
        Record[] records = dnsResponse.getSectionArray(Section.ADDITIONAL);
        if (records != null) {
            int length = records.length;
            for (int i = 0; i < length; i++) {
                Record record = records[i];
                if ((record instanceof TXTRecord) && ((TXTRecord) record).getStrings().contains("ETPA")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Probes the given DNS servers and checks the answers against the authorized IPs.
     * Stops at the first successful lookup.
     *
     * @param ednsData Data sent through EDNS
     * @param servers Servers to be probed
     * @param queryNames Names to look up
     * @param authorizedIps ANY of these IPs will allow a probe success result
     * @return Whether or not this probe was successful against ANY of the IPs given
     */
    public static boolean probeAuthorized(String ednsData, Set<String> servers, Set<String> queryNames, Set<String> authorizedIps, boolean requireEtpa, SocketBinder socketBinder) {
        // Authorized entries are parsed up front; an entry that getByName rejects is logged and
        // dropped, so it can never match, and an empty set means no answer can validate.
        Set<InetAddress> authorizedAddresses = new HashSet<>();
        for (String ip : authorizedIps) {
            try {
                authorizedAddresses.add(InetAddress.getByName(ip));
            } catch (UnknownHostException e) {
                log.warn(new StringBuilder("Auth: unexpected IP address ").append(e.getMessage()).toString());
            }
        }
        boolean validated = false;
        try {
            // One resolver is configured once and reused for every server; only its target address
            // changes inside the loop.
            MoboResolver resolver = new MoboResolver();
            resolver.setTimeout(3);
            resolver.setSocketBinder(socketBinder);
            // EDNS version 0 with a 4096-byte payload, no flags and the single custom option; if
            // building the option throws, the outer catch logs it and the probe returns false
            // without sending anything.
            resolver.setEDNS(0, 4096, 0, new LinkedList<EDNSOption>() {
                {
                    add(DnsProbe.buildEdnsOption(ednsData));
                }
            });
            // The label lets a decisive answer leave all three nested loops at once.
            probe:
            for (String server : servers) {
                // A server string that getByName cannot resolve throws outside the per-attempt
                // try, so the outer catch ends the whole probe instead of skipping to the next
                // server.
                InetSocketAddress dnsServer = new InetSocketAddress(InetAddress.getByName(server), SimpleResolver.DEFAULT_PORT);
                boolean ipv6 = dnsServer.getAddress() instanceof Inet6Address;
                resolver.setAddress(dnsServer);
                for (String queryName : queryNames) {
                    for (int i = 0; i < 3; i++) {
                        try {
                            // The record type follows the server's address family: an IPv6 server
                            // is asked for AAAA, an IPv4 one for A.
                            Record question = Record.newRecord(Name.fromString(queryName, Name.root), ipv6 ? Type.AAAA : Type.A, DClass.IN);
                            log.debug("Probe: query={}", question);
                            Message response = resolver.send(Message.newQuery(question));
                            // Only NOERROR is decisive; any other rcode or an IOException counts
                            // as a failed attempt, so the same name is retried up to three times
                            // before moving to the next name or server.
                            if (response.getRcode() == Rcode.NOERROR) {
                                log.debug("Probe: response={}", response);
                                // With requireEtpa set, a NOERROR answer that lacks the marker
                                // ends the probe as unvalidated rather than trying other servers.
                                if (requireEtpa && !hasEtpaRecord(response)) {
                                    break probe;
                                }
                                boolean authorized = false;
                                for (Record r : response.getSectionArray(Section.ANSWER)) {
                                    // An A record is checked only against the set and never falls
                                    // into the AAAA branch; a match on any one answer record is
                                    // enough.
                                    if (r instanceof ARecord ? authorizedAddresses.contains(((ARecord) r).getAddress())
                                            : r instanceof AAAARecord
                                            && authorizedAddresses.contains(((AAAARecord) r).getAddress())) {
                                        authorized = true;
                                        break;
                                    }
                                }
                                if (authorized) {
                                    log.warn("Probe: validated authZ to {} using {}", dnsServer, queryName);
                                    validated = true;
                                }
                                // Reached for every NOERROR response, authorized or not, so the
                                // first server that answers cleanly decides the result. Example:
                                // the first of two servers returns NOERROR with an unlisted
                                // address; the second is never queried and the result is false.
                                break probe;
                            } else {
                                log.warn("Probe: lookup to {} result={}", dnsServer, response.getRcode());
                            }
                        } catch (IOException e) {
                            log.info("Probe: error sending to {} ({})", dnsServer, e.getMessage());
                        }
                    }
                }
            }
            if (!validated) {
                log.warn("Probe: no DNS servers succeeded");
            }
        } catch (IOException e) {
            log.warn(new StringBuilder("Probe: error creating probe ").append(e.getMessage()).toString());
        }
        return validated;
    }

    /**
     * Runs a probe task and retries when necessary.
     */
    public static boolean probeWithRetry(String ednsData,
                                         Set<String> servers,
                                         Set<String> queryNames,
                                         boolean requireEtpa,
                                         SocketBinder socketBinder,
                                         Callback<Void> callback,
                                         long retryDelayMs,
                                         long deadline) {
        // One synchronous probe; on success this returns true and does not invoke the callback
        // itself.
        if (!probeAuthorized(ednsData, servers, queryNames, servers, requireEtpa, socketBinder)) {
            // A deadline of 0 means retry without limit; otherwise the check happens at failure
            // time. Example: deadline = now+10000 and retryDelayMs = 3000, ignoring probe time:
            // tasks are scheduled at 3000, 6000, 9000 and 12000, and the last runs after the
            // deadline because it was scheduled at 9000.
            if (deadline == 0 || System.currentTimeMillis() < deadline) {
                log.warn("Probe: retrying in {} MS...", retryDelayMs);
                TaskScheduler.INSTANCE
                        .schedule(new ProbeTask(ednsData, servers, queryNames, requireEtpa, socketBinder, callback, retryDelayMs, deadline), retryDelayMs, 0L);
            }
            // Returns false both when a retry was scheduled and when the deadline has passed, so
            // callers cannot tell the two apart from the result.
            return false;
        }
        return true;
    }
}
