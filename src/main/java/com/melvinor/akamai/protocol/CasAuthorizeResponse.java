package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * The grant of an authorize request. Fields are the JSON keys.
 */
public class CasAuthorizeResponse extends Response {
    public String token;
    public String username;
    public String account_id;
    public String account_name;
}
