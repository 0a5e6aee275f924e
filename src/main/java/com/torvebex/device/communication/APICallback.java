/*
 * Callback that receives the typed result of a completed command.
 */
package com.torvebex.device.communication;

import com.torvebex.device.communication.bean.CommandResult;

public interface APICallback<T extends CommandResult> {

    void done(final T commandResult);
}
