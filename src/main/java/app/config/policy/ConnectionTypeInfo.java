/*
 * Describes the current connection: its type, a subtype string, a security label and an optional
 * SSID. The constructors require a type and a security source and map a null subtype to "UNKNOWN".
 * The no-argument form gives the disconnected state: NONE with an empty subtype. Equality and
 * hashing cover all four fields, including the mutable ssid.
 */
package app.config.policy;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Connection type info
 */
public class ConnectionTypeInfo {
    public final String subType;
    public final ConnectionType connectionType;
    /**
     * No constructor sets this field, so it starts null until assigned. It takes part in equals
     * and hashCode but not in toString.
     */
    public String ssid;
    public final String securityType;

    public ConnectionTypeInfo(final ConnectionType type,
                              final String subType,
                              final WifiSecurityType wifiSecurityType) {
        this.connectionType = Objects.requireNonNull(type, "ConnectionType cannot be null.");
        this.subType = subType == null ? "UNKNOWN" : subType;
        // Only the enum's label is kept, so an instance built from WPA2 equals one built from the
        // string "WPA2".
        this.securityType = Objects.requireNonNull(wifiSecurityType,
                "WifiSecuritySubType cannot be null.").label;
    }

    public ConnectionTypeInfo(final ConnectionType type,
                              final String subType,
                              final String securityType) {
        this.connectionType = Objects.requireNonNull(type, "ConnectionType cannot be null.");
        this.subType = subType == null ? "UNKNOWN" : subType;
        this.securityType = Objects.requireNonNull(securityType, "SecurityType cannot be null.");
    }

    /** Returns default disconnected state */
    public ConnectionTypeInfo() {
        this.connectionType = ConnectionType.NONE;
        this.subType = "";
        this.securityType = WifiSecurityType.NOT_APPLICABLE.label;
    }

    /**
     * Every non-WiFi type, including NONE, counts as secure. A WiFi connection is secure only when
     * its subtype is exactly "SECURED" (case-sensitive), so "UNKNOWN" or "secured" gives false.
     */
    public boolean isSecure() {
        boolean value = true;
        if (this.connectionType == ConnectionType.WIFI) {
            final String subTypeType =
                    this.subType == null ? "" : this.subType;
            value = subTypeType.equals("SECURED");
        }

        return value;
    }

    @Override
    public boolean equals(final Object rhs) {
        if (this == rhs) {
            return true;
        }
        if ((rhs == null) || (rhs.getClass() != ConnectionTypeInfo.class)) {
            return false;
        }
        ConnectionTypeInfo rhsInfo = (ConnectionTypeInfo) rhs;
        EqualsBuilder check = new EqualsBuilder();
        check.append(this.connectionType, rhsInfo.connectionType);
        check.append(this.subType, rhsInfo.subType);
        check.append(this.securityType, rhsInfo.securityType);
        check.append(this.ssid, rhsInfo.ssid);
        return check.isEquals();
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder h = new HashCodeBuilder();
        h.append(this.connectionType);
        h.append(this.subType);
        h.append(this.securityType);
        h.append(this.ssid);
        return h.toHashCode();
    }

    @Override
    public String toString() {
        return "ConnectionTypeInfo: connectionType=" + connectionType +
                " subType=" + subType + " isSecure=" + isSecure() +
                " securityType=" + securityType;
    }

}
