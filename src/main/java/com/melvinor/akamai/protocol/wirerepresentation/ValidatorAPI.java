package com.melvinor.akamai.protocol.wirerepresentation;

/**
 * The source of validation events that ProtectionStatus listens to.
 */
public interface ValidatorAPI {
}
