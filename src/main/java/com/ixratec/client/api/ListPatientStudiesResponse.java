package com.ixratec.client.api;

/**
 * Subtype of ListStudiesResponse that adds no members and gives it a separate named type.
 */
public class ListPatientStudiesResponse extends ListStudiesResponse {
}
