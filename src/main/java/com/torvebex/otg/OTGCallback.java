/*
 * A single-method interface that hands an OTGConnection to a caller-supplied handler.
 */
package com.torvebex.otg;

public interface OTGCallback {
	void callback(OTGConnection connection);
}
