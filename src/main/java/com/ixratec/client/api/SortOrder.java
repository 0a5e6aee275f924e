package com.ixratec.client.api;

/**
 * The two sort directions, ascending and descending, returned by SortedRequest.getSortOrder.
 */
public enum SortOrder {
    ASC, DESC;
}
