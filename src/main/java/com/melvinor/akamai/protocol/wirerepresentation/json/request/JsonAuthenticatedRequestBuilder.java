/*
 * Builds an outgoing request through the parent JSON builder and then signs it. The signature is
 * an HMAC-SHA256 over the request path followed directly by the body. The key comes from the
 * request's credential, Base64-decoded, and the Base64 result goes into the X-AKAM-ETPC-ICV
 * header. The credential's key type must appear in ProtocolSettings.supportedKeyTypes and must
 * also map to an algorithm, and only "hmac_sha_256" maps. A fresh Mac is created for every request
 * and stored in the shared holder, replacing any earlier one.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.impl.AuthenticatedRequest;
import com.melvinor.akamai.protocol.impl.Request;

import app.common.text.helpers.TextUtil;
import app.config.policy.Base64Util;
import app.config.policy.MacHolder;
import app.config.policy.MacState;
import app.agent.http.client.HttpRequest;
import app.core.protocol.errors.ProtocolException;
import app.core.protocol.settings.ProtocolSettings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;

/**
 * Base JsonRequestBuilder for requests that required to be authenticated.
 */
public abstract class JsonAuthenticatedRequestBuilder extends JsonRequestBuilder {
    /**
     * The holder must be a MacState at runtime, because encode casts it. Any other implementation
     * fails with ClassCastException on the first signed request.
     */
    public final MacHolder macHolder;

    public JsonAuthenticatedRequestBuilder(MacHolder macHolder) {
        this.macHolder = macHolder;
    }

    private static final String ICV = "X-AKAM-ETPC-ICV";
    private static final String ALGORITHM = "HmacSHA256";

    /**
     * Checks the key type, decodes the credential key, creates and initializes a Mac for the
     * mapped algorithm, then hashes the UTF-8 bytes of encodedData and returns the digest in
     * Base64.
     */
    private String encode(final AuthenticatedRequest request, String encodedData) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        validate(request);

        final byte[] key = Base64Util.decode(request.getAuthCredential().getKey());
        final String algorithm = keyTypeToAlgorithm(request.getAuthCredential().getKeyType());
        MacState macState = (MacState) macHolder;
        // Each call installs a new Mac in the shared holder, so the holder always reflects the
        // most recently signed request.
        macState.mac = Mac.getInstance(algorithm);
        macState.mac.init(new SecretKeySpec(key, algorithm));
        final byte[] bytes = encodedData.getBytes("UTF-8");
        final Mac initializedMac = macState.mac;
        if (initializedMac == null) {
            throw new IllegalStateException("Must call init() before using");
        }
        return Base64Util.encode(initializedMac.doFinal(bytes));
    }

    /**
     * Accepts the key type only on an exact, case-sensitive match against the configured list.
     * Otherwise it throws NoSuchAlgorithmException before any key is decoded.
     */
    private void validate(final AuthenticatedRequest request) throws NoSuchAlgorithmException {
        String keyType = request.getAuthCredential().getKeyType();
        boolean match = false;
        for (String s : ProtocolSettings.supportedKeyTypes) {
            if (s.equals(keyType)) {
                match = true;
                break;
            }
        }
        if (!match) {
            throw new NoSuchAlgorithmException(request.getAuthCredential().getKeyType() + " not supported");
        }
    }

    /**
     * This check is separate from validate. A type listed in the settings but other than
     * "hmac_sha_256" passes validate and still fails here.
     */
    private String keyTypeToAlgorithm(String keyType) throws NoSuchAlgorithmException {
        if ("hmac_sha_256".equals(keyType)) {
            return ALGORITHM;
        }
        throw new NoSuchAlgorithmException(TextUtil.concat(keyType, " not supported"));
    }

    @Override
    public HttpRequest makeRequest(final Request request, JSONObject jsonObject, ProtocolSettings protocolSettings) throws ProtocolException {
        // Rejects the request before building anything, because signing needs the credential that
        // only AuthenticatedRequest carries.
        if (!(request instanceof AuthenticatedRequest)) {
            throw new IllegalArgumentException("Invalid request");
        }
        final AuthenticatedRequest authenticatedRequest = (AuthenticatedRequest) request;
        // The parent must build the request first, since the signed data includes the finished
        // body.
        final HttpRequest httpRequest = super.makeRequest(request, jsonObject, protocolSettings);
        try {
            // Path and body are joined with no separator. For example, "/v1/report" with body "{}"
            // is signed as "/v1/report{}".
            final String icv = encode(authenticatedRequest, request.getRequestPath(protocolSettings) + httpRequest.getBody());
            httpRequest.headers.set(ICV, icv);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            // Wraps the checked crypto and encoding failures in ProtocolException, prefixing their
            // message with "Error adding ICV ".
            throw new ProtocolException(TextUtil.builder("Error adding ICV ").append(e.getMessage()).toString(), e);
        }
        return httpRequest;
    }
}
