/*
 * Adds to Request the credential a subclass signs with. The reference is fixed at construction,
 * and each subclass still supplies its own path.
 */
package com.melvinor.akamai.protocol.impl;

/**
 * A request signed with the credential it carries.
 */
public abstract class AuthenticatedRequest extends Request {
    public final AuthenticationCredential authCredential;

    public AuthenticatedRequest(AuthenticationCredential authCredential) {
        this.authCredential = authCredential;
    }

    public AuthenticationCredential getAuthCredential() {
        return authCredential;
    }
}
