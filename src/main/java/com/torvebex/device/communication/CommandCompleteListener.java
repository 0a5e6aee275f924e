/*
 * Notified once a command package ends in success or in failure.
 */
package com.torvebex.device.communication;

public interface CommandCompleteListener {

    void success(CommandPackage commandPackage);

    void fail(CommandPackage commandPackage);
}
