package com.melvinor.akamai.protocol.impl;

/**
 * A response of the authorization protocol. Subclasses keep a public no-arg constructor and public
 * fields named as their JSON keys, so that JsonMapper can fill them.
 */
public abstract class Response {
}
