package com.ixratec.client.api;

/**
 * Response that is itself a UserPojo and adds no members of its own.
 */
public class GetUserResponse extends UserPojo implements BeeResponse{
}
