/*
 * Builds a report request whose path is fixed at "/report" through RegisteredCustomerRequest. It
 * also inherits that class's customer, device, version and nonce fields and the signing
 * credential. Each of the four sections is a separate nested object stamped with its own ts.
 */
package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;

/**
 * A signed report of crashes, alerts, states and stats. A section left null is not sent.
 */
public class CasReportRequest extends RegisteredCustomerRequest {
    public CrashReportData crashes;
    public AlertReportData alerts;
    public StateReportData states;
    public StatReportData stats;

    public CasReportRequest(AuthenticationCredential authCredential) {
        // Passing the path up is what makes getRequestPath return "/report" for this request.
        super("/report", authCredential);
    }

    public CrashReportData getCrashes() {
        return crashes;
    }

    public AlertReportData getAlerts() {
        return alerts;
    }

    public StateReportData getStates() {
        return states;
    }

    public StatReportData getStats() {
        return stats;
    }

    public static class AlertReportData {
        public long ts;
        public String error;
    }

    public static class CrashReportData {
        public long ts;
        public String reason;
    }

    public static class StateReportData {
        public long ts;
        public String state;
    }

    /** Counters over dur milliseconds; data must be set. */
    public static class StatReportData {
        public long ts;
        public long dur;
        /**
         * Created along with its parent, so a new StatReportData starts with a StatData whose
         * counters are all 0. Assigning null here would leave data unset, which the class comment
         * does not allow.
         */
        public StatData data = new StatData();
    }

    public static class StatData {
        public long offnet_time;
        public long avg_dns;
        public long reqs;
        public long blocks;
    }
}
