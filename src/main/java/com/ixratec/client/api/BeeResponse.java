/*
 * Empty marker interface that tags classes as response types.
 */
package com.ixratec.client.api;

public interface BeeResponse {
}
