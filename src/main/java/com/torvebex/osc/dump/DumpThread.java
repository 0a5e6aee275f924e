/*
 * Records live ECG samples to a file for later replay. About every 200 ms the loop checks whether
 * the reader holds at least 1024 samples. If so, it reads one block of shape [channel][sample] and
 * writes it as 32-bit integers, sample by sample with the channels interleaved. The loop ends
 * after setRun(false), a write failure, or a failed init because monitoring had not started.
 */
package com.torvebex.osc.dump;

import com.torvebex.exception.MonitoringNotStartedException;
import com.torvebex.osc.ECGReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simply writes provided input into the stream
 */
public class DumpThread extends Thread
{
  public static final long SLEEP_TIME = 200;
  
  public static final int READ_LENGTH = 1024;
  
  private IntegerWriter intWriter;
  
  private ECGReader reader;
  
  private boolean run;
  
  private int[][] buf;
  
  public DumpThread(ECGReader reader, File dumpFile) throws FileNotFoundException
  {
    this.reader = reader;
    intWriter = new IntegerWriter(new FileOutputStream(dumpFile));
    
    run = true;
  }
  
  private void init() throws MonitoringNotStartedException
  {
    // The channel count is read once when the thread starts, so every block written has that many
    // values per sample.
    buf = new int[reader.getChannelsNum()][READ_LENGTH];
  }

  @Override
  public void run()
  {
    try {
      init();
    }
    catch (MonitoringNotStartedException e1) {
      e1.printStackTrace();
      run = false;
    }
    
    while (run) {
      if (reader.available() >= READ_LENGTH) {
        reader.read(buf);
        
        // The outer loop runs over samples and the inner loop over channels, which gives the
        // interleaved order that DumpEcgReader reads back.
        for (int i = 0; i < buf[0].length; i++) {
          for (int j = 0; j < buf.length; j++) {
            try {
              intWriter.writeInteger(buf[j][i]);
            }
            catch (IOException e) {
              e.printStackTrace();
              run = false;
            }
          }
          
        }
      }
      
      try {
        Thread.sleep(SLEEP_TIME);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean isRun()
  {
    return run;
  }

  public void setRun(boolean run)
  {
    this.run = run;
  }
}
