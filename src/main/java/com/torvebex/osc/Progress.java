package com.torvebex.osc;

/**
 * Subscribe to this interface to be notified about the percentage progress of the current operation
 */
public interface Progress
{
  /**
   * Called to inform of the changes to the current progress
   *
   * @param progress progress in %
   */
  void progressChanged(int progress);
}
