/*
 * Serves vectors of a Holter binary record through a BeeFileReader opened in init. init also
 * caches the sample count and sizes the QRS vector to the channel count. Start times from requests
 * are converted by the reader itself, and reads at or past the end return false without calling
 * it. Every method other than init uses the reader, so init must run first.
 */
package com.torvebex.osc;

import com.torvebex.ecgformats.BeeFileReader;
import com.torvebex.ecgformats.BeeReaderFactory;
import com.torvebex.ecgformats.RecordType;
import com.torvebex.osc.model.EcgProcessorInit;
import com.torvebex.osc.model.ReadSignalRequest;

import java.io.File;
import java.io.IOException;

public class HolterEcgProcessor extends AbstractEcgProcessor {

    private int samplesNumber;
    private File signalFile;
    private BeeFileReader reader;
    private String recId;

    @Override
    public void init(EcgProcessorInit init) throws IOException {
        signalFile = init.getSignalFile();
        ecgAnalyze = init.getEcgAnalyze();
        recId = init.getRecId();
        try {
            reader = BeeReaderFactory.createReader(signalFile);
        } catch (IllegalAccessException e) {
            // The factory's IllegalAccessException is rethrown unchecked, so init only declares
            // IOException.
            throw new RuntimeException(e);
        }
        samplesNumber = reader.getSamplesNum();
        ecgQrsVector = new int[reader.getChannelsNum()];
    }


    @Override
    public int calcStartSample(ReadSignalRequest signalRequest) {
        float startTime = Float.parseFloat(signalRequest.getStartTime());
        return reader.calcSampleNum(startTime);
    }

    @Override
    protected boolean readVector(int startSample, int[] ecgVector) throws IOException {
        if (startSample >= samplesNumber) {
            return false;
        }
        return reader.readVector(startSample, ecgVector);
    }

    @Override
    public String getRecId() {
        return recId;
    }

    @Override
    public int getNumberOfChannels() {
        return reader.getChannelsNum();
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.HOLTER_BIN;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

}
