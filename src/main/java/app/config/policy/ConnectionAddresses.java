/*
 * Holds one connection type together with an optional IPv4 and an optional IPv6 address; null
 * means absent, and the has* checks only test for null. Equality requires the exact same class
 * plus equal type and addresses, and hashCode combines the same three fields, so the two stay
 * consistent.
 */
package app.config.policy;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Connection address info - IPv4 and/or IPv6 address
 */
public class ConnectionAddresses {
    public final ConnectionType connectionType;
    /**
     * Both address fields are public and mutable, so changing one after the object is used as a
     * hash key changes its hash code.
     */
    public InetAddress ipv4Address = null;
    public Inet6Address ipv6Address = null;

    public ConnectionAddresses(final ConnectionType type) {
        this.connectionType = type;
    }

    public boolean hasIpv4() {
        return (ipv4Address != null);
    }

    public boolean hasIpv6() {
        return (ipv6Address != null);
    }

    public boolean hasAnyAddress() {
        return hasIpv4() || hasIpv6();
    }

    @Override
    public boolean equals(Object rhsObj) {
        if (rhsObj == null) {
            return false;
        }
        if (rhsObj == this) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals this one.
        if (rhsObj.getClass() != ConnectionAddresses.class) {
            return false;
        }

        ConnectionAddresses rhs = (ConnectionAddresses) rhsObj;
        EqualsBuilder check = new EqualsBuilder();
        check.append(this.connectionType, rhs.connectionType);
        check.append(this.ipv4Address, rhs.ipv4Address);
        check.append(this.ipv6Address, rhs.ipv6Address);
        return check.isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();
        hash.append(this.connectionType);
        hash.append(this.ipv4Address);
        hash.append(this.ipv6Address);
        return hash.toHashCode();
    }

    @Override
    public String toString() {
        return "connType=" + connectionType + " ipv4Addr=" + ipv4Address + " ipv6Addr=" + ipv6Address;
    }
}
