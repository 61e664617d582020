package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.CasReportRequest;
import com.melvinor.akamai.protocol.impl.Request;

import app.config.policy.MacHolder;

import java.util.HashMap;

import org.json.simple.JSONObject;

/**
 * JsonRequestBuilder for {@link com.melvinor.akamai.protocol.CasReportRequest}
 */
public class ReportRequestJsonBuilder extends RegisteredCustomerRequestJsonBuilder {

    /**
     * Shares the MacHolder with the authenticated base, so report requests are signed like other
     * registered-customer requests.
     */
    public ReportRequestJsonBuilder(MacHolder macHolder) {
        super(macHolder);
    }

    /**
     * Add alerts information to the request json object. Note that alerts may not be sent so it's optional.
     * @param jsonObject
     * @param alertReportData
     */
    private void addAlertReportData(JSONObject jsonObject, CasReportRequest.AlertReportData alertReportData) {
        // A missing section is left out entirely rather than sent as null.
        if (alertReportData != null) {
            HashMap jsonAlertObject = new JSONObject();
            jsonAlertObject.put("ts", alertReportData.ts);
            jsonAlertObject.put("error", alertReportData.error);
            jsonObject.put("alerts", jsonAlertObject);
        }
    }

    /**
     * Add crash information to the request json object. Note that crashes may not be sent so it's optional.
     * @param jsonObject
     * @param crashReportData
     */
    private void addCrashReportData(JSONObject jsonObject, CasReportRequest.CrashReportData crashReportData) {
        // Each section is one object, even though its key is plural.
        if (crashReportData != null) {
            HashMap jsonCrashObject = new JSONObject();
            jsonCrashObject.put("ts", crashReportData.ts);
            jsonCrashObject.put("reason", crashReportData.reason);
            jsonObject.put("crashes", jsonCrashObject);
        }
    }

    /**
     * Add stat information to the request json object. Note that stats may not be sent so it's optional.
     * @param jsonObject
     * @param statReportData
     */
    private void addStatReportData(JSONObject jsonObject, CasReportRequest.StatReportData statReportData) {
        // When stats are present, their data must be non-null, because its fields are read without
        // a check.
        if (statReportData != null) {
            HashMap jsonStatObject = new JSONObject();
            jsonStatObject.put("ts", statReportData.ts);
            jsonStatObject.put("dur", statReportData.dur);

            // The counters go into a nested "data" object, beside ts and dur.
            HashMap jsonStatDataObject = new JSONObject();
            jsonStatDataObject.put("offnet_time", statReportData.data.offnet_time);
            jsonStatDataObject.put("avg_dns", statReportData.data.avg_dns);
            jsonStatDataObject.put("reqs", statReportData.data.reqs);
            jsonStatDataObject.put("blocks", statReportData.data.blocks);
            jsonStatObject.put("data", jsonStatDataObject);

            jsonObject.put("stats", jsonStatObject);
        }
    }

    /**
     * Add state information to the request json object. Note that states may not be sent so it's optional.
     * @param jsonObject
     * @param stateReportData
     */
    private void addStateReportData(JSONObject jsonObject, CasReportRequest.StateReportData stateReportData) {
        if (stateReportData != null) {
            HashMap jsonStateObject = new JSONObject();
            jsonStateObject.put("ts", stateReportData.ts);
            jsonStateObject.put("state", stateReportData.state);
            jsonObject.put("states", jsonStateObject);
        }
    }

    @Override
    public JSONObject makeJson(Request request) {
        // The common customer and device fields come first. The report sections are added to the
        // same object.
        final JSONObject jsonObject = super.makeJson(request);
        CasReportRequest casReportRequest = (CasReportRequest) request;
        // Each call writes its own key, so the order of these calls does not change the result.
        addCrashReportData(jsonObject, casReportRequest.getCrashes());
        addAlertReportData(jsonObject, casReportRequest.getAlerts());
        addStateReportData(jsonObject, casReportRequest.getStates());
        addStatReportData(jsonObject, casReportRequest.getStats());
        return jsonObject;
    }

    /**
     * Throws {@link IllegalArgumentException} if request instance is invalid.
     */
    @Override
    public void validate(Request request) {
        // Narrows the parent check, so asHttpRequest only accepts CasReportRequest before makeJson
        // casts it.
        if (!(request instanceof CasReportRequest)) {
            throw new IllegalArgumentException("Invalid request type given " + request);
        }
    }
}
