/*
 * asHttpRequest is left to subclasses. makeRequest is the shared step: it serializes a JSONObject
 * as UTF-8 JSON, sets the JSON content type and wraps the result in a POST to the base URL plus
 * the request's path.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.impl.Request;

import app.agent.http.client.Headers;
import app.agent.http.client.HttpRequest;
import app.config.policy.Charsets;
import app.core.protocol.errors.ProtocolException;
import app.core.protocol.settings.ProtocolSettings;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONObject;

/**
 * Turns a protocol request into a JSON POST to the service's base URL plus the request's path.
 */
public abstract class JsonRequestBuilder {

    public abstract HttpRequest asHttpRequest(Request request, ProtocolSettings protocolSettings) throws ProtocolException;

    public HttpRequest makeRequest(Request request, JSONObject jsonObject, ProtocolSettings protocolSettings) throws ProtocolException {
        Headers headers = new Headers();
        headers.set("Content-Type", "application/json");
        // Encoding explicitly as UTF-8 makes the body bytes independent of the platform's default
        // charset.
        byte[] body = JSONObject.toJSONString(jsonObject).getBytes(Charsets.UTF_8);
        try {
            // The URL is plain concatenation with no separator added. A base of X with the path
            // "/register" gives X/register, so a base that ends in a slash yields a double slash.
            return new HttpRequest("POST", new URL(protocolSettings.baseUrl + request.getRequestPath(protocolSettings)), headers, body);
        } catch (MalformedURLException e) {
            // The message names the base URL, and the cause carries the full URL error.
            throw new ProtocolException("Invalid URL " + protocolSettings.baseUrl, e);
        }
    }
}
