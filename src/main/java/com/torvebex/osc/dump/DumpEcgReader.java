package com.torvebex.osc.dump;

import com.torvebex.osc.ECGCallback;
import com.torvebex.osc.ECGReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Emulates on line ECG readings
 */
public class DumpEcgReader extends ECGReader
{
  /**
   * The dump AppController hands over, in the app's ECG files folder: little-endian int32 values,
   * sample after sample with the channels interleaved, as DumpThread writes them.
   */
  public static final String DUMP_FILE_NAME = "ecg_dump.bin";

  private File dumpFile;
  
  private IntegerReader intReader;
  
  private boolean run;

  public DumpEcgReader(File dumpFile)
  {
    this.dumpFile = dumpFile;
  }

  @Override
  public int available()
  {
    // The dump loops, so this is one block of what the file holds (0 for an empty or missing file).
    return (int) Math.min(DumpThread.READ_LENGTH, dumpFile.length() / 4 / channelsNum);
  }

  @Override
  public void start(ECGCallback ecgResultCallback)
  {
    run = true;
    
    try {
      intReader = new IntegerReader(new FileInputStream(dumpFile));
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      run = false;
    }
  }

  @Override
  public void stop(ECGCallback ecgResultCallback)
  {
    run = false;
    
    try {
      intReader.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int read(int[][] buf, int offset, int len)
  {
    try {      
      // i runs from offset up to len, not up to offset+len. Channels are interleaved per sample,
      // matching the order DumpThread writes them.
      for (int i = offset; i < len; i++) {
        for (int j = 0; j < buf.length; j++) {
          int value = intReader.readInt();
          // The reader marks end of file with MAX_VALUE, so a stored MAX_VALUE sample is also
          // taken as the end and the file reopens.
          if (value == Integer.MAX_VALUE) {
            // end of the dump reached, start from the beginning
            stop(null);
            start(null);
            value = intReader.readInt();
          }
          buf[j][i] = value;
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    
    // Always returns 0, whatever was filled.
    return 0;
  }

  @Override
  public boolean readVector(int[] ecgVector)
  {
    int[][] sample = new int[ecgVector.length][1];
    read(sample, 0, 1);
    for (int j = 0; j < ecgVector.length; j++) {
      ecgVector[j] = sample[j][0];
    }
    return run;
  }

  @Override
  public boolean isStarted()
  {
    return run; 
  }

  @Override
  public long lastPacketReceived()
  {
    return System.currentTimeMillis();
  }
}
