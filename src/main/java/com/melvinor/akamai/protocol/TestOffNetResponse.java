package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * Whether the device is on the protected network.
 */
public class TestOffNetResponse extends Response {
    public boolean on_net;
}
