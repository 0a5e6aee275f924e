package com.ixratec.client.api;

/**
 * Response that is a HashIdPojo and has no members of its own.
 */
public class SignupUserResponse extends HashIdPojo implements BeeResponse {
}
