/*
 * Schedules a short beep for each detected QRS. Callers pass QRS timestamps to foundQrs, which
 * stores them in a ring buffer created in the constructor. After init, one daemon worker thread
 * runs QrsBeep, which polls that buffer, sleeps until each timestamp and then plays the beep
 * resource unless the controller reports it muted. Timestamps queued before init wait in the
 * buffer until the worker starts. stop ends the worker and empties the buffer.
 */
package com.torvebex.osc;

import android.content.Context;

import com.torvebex.application.AppController;
import com.torvebex.application.ResourceManager;
import com.torvebex.audio.AudioFactory;
import com.torvebex.audio.AudioRecorder;
import com.torvebex.common.LongRingBuffer;
import com.torvebex.log.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plays beeps at given time
 */
public class QrsBeepManager
{
  private static final int BUFFER_SIZE = 100;

  private LongRingBuffer buffer;

  private ExecutorService beepsExecutor;

  private ThreadFactory beepsThreadFactory;

  private QrsBeep beep;

  private AppController controller;

  private Context context;

  public QrsBeepManager(Context context)
  {
    this.context = context;
    buffer = new LongRingBuffer(BUFFER_SIZE);
    // Daemon threads keep a running beep loop from holding the process open on exit.
    beepsThreadFactory = new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
      }
    };
  }

  /**
   * Initing the object
   *
   * @param controller application controller used to check if the beep is muted
   */
  public void init(AppController controller)
  {
    // Each call builds a new executor and QrsBeep, so calling init twice without stop leaves the
    // first worker running.
    beepsExecutor = Executors.newSingleThreadExecutor(beepsThreadFactory);
    beep = new QrsBeep(this.context);
    beepsExecutor.submit(beep);
    this.controller = controller;
  }

  /**
   * Used to stop all the threads
   */
  public void stop()
  {
    if (beep != null) {
      beep.stop();
    }
    if (beepsExecutor != null) {
      // shutdownNow interrupts the worker. An interrupted Thread.sleep lands in the catch below,
      // which clears shouldBeep, so a pending beep is dropped.
      beepsExecutor.shutdownNow();
    }
    buffer.clear();
  }

  /**
   * Accepts the timestamp for the qrs and stores it in the buffer
   *
   * @param timestamp timestamp
   */
  public void foundQrs(long timestamp)
  {
    buffer.put(timestamp);
  }

  /**
   * Builds the beep on the given time
   */
  class QrsBeep implements Runnable
  {
    private boolean stop = false;

    private boolean shouldBeep = false;

    private Context context;

    private long[] timestamp;

    private AudioRecorder beepPlayer;

    public QrsBeep(Context context)
    {
      this.context = context;
      this.timestamp = new long[1];
      stop = false;
      shouldBeep = false;

      beepPlayer = AudioFactory.createDefaultRecorder();
    }

    @Override
    public void run()
    {
      while (!stop) {
        // The beep for a timestamp plays here, at the start of the loop pass after the sleep below
        // ends, so it sounds at or just after the scheduled time.
        if (shouldBeep && !controller.isQrsBeepMuted()) {
          // get reference to singleton instance
          ResourceManager rManager = AppController.getInstance(context).getResourceManager();

          beepPlayer.playStream(rManager.getResource("beep_green.wav"));

          shouldBeep = false;
        }
        try {
          // An empty buffer is checked again every 50 ms instead of blocking.
          if (buffer.available() == 0) {
            Thread.sleep(50);
            continue;
          }
          int count = buffer.get(timestamp, 1);
          if (count == 1) {
            shouldBeep = true;
            // The timestamp is absolute wall-clock time in milliseconds. A timestamp 300 ms ahead
            // gives a 300 ms sleep. One already in the past gives zero or a negative value, so
            // there is no sleep and the beep plays at once.
            long sleep = timestamp[0] - System.currentTimeMillis();
            if (sleep > 0) {
              Thread.sleep(sleep);
            }
            shouldBeep = true;
          }
          else {
            AppLogger.f("could not read the timestamp", 1, true);
          }
        }
        catch (Exception e) {
          AppLogger.f("could not sleep for some reason... dont beep", 1, true);
          shouldBeep = false;
        }
      }
    }

    /**
     * stop the loop and thread over all
     */
    public void stop()
    {
      stop = true;
      shouldBeep = false;
    }
  }
}
