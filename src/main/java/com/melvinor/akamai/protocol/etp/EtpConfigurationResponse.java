package com.melvinor.akamai.protocol.etp;

import com.melvinor.akamai.protocol.CasConfigurationResponse;

import java.util.List;

/**
 * The configuration with the DNS resolvers, the names to probe them with and the user-control
 * switch ("enable" in any case turns it on).
 */
public class EtpConfigurationResponse extends CasConfigurationResponse {
    public List<String> dns_hosts_v4;
    public List<String> dns_hosts_v6;
    public List<String> dns_test;
    public String user_control;
}
