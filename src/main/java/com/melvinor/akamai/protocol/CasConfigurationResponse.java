package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

import java.util.List;

/**
 * The device's configuration. Fields are the JSON keys; config_version goes back in later requests.
 */
public class CasConfigurationResponse extends Response {
    public String config_version;
    public String profile_id;
    public int check_count;
    public long timeout_ms;
    public String host_name;
    public String server_host;
    public List<String> allowed_hosts;
    public List<String> excluded_hosts;
    public String certificate;
    public String client_version;
}
