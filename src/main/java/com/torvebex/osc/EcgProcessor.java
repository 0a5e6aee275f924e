/*
 * Declares how a stored ECG record is turned into sample vectors: init loads it, calcStartSample
 * maps a request's start time to a sample index, readVector fills vectors, and close releases it.
 */
package com.torvebex.osc;

import com.torvebex.ecgformats.RecordType;
import com.torvebex.osc.model.EcgProcessorInit;
import com.torvebex.osc.model.QrsMeta;
import com.torvebex.osc.model.ReadSignalRequest;

import java.io.IOException;

public interface EcgProcessor {

    void init(EcgProcessorInit init) throws IOException;

    int calcStartSample(ReadSignalRequest request);

    int readVector(int[] ecgVector, int[] expandedEcgVector, ReadSignalRequest request, boolean reset, boolean isOsc, int samplingRate, int unitsPerMv) throws IOException;

    void close() throws IOException;

    String getRecId();

    int getNumberOfChannels();

    RecordType getRecordType();

    QrsMeta getQrsProcessed();
}
