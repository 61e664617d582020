package agent.device;

import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

/**
 * MCC/MNC values from telephony: the SIM's (one entry, blank when it cannot be read) and the
 * current network's.
 */
public class SimInfo {
    public final TelephonyManager telephonyManager;

    public SimInfo(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    public List<String> getMccMncList() {
        String sim = telephonyManager.getSimOperator();
        return Collections.singletonList(sim == null ? "" : sim);
    }

    public String getCurrentMccMnc() {
        return telephonyManager.getNetworkOperator();
    }
}
