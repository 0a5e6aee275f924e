/*
 * Loads an entire REST JSON record into an InMemoryEcg during init and answers all reads from
 * memory, so close has nothing to release. The record's primary info fixes the sample count,
 * sampling rate and lead count before the samples are copied in chunks.
 */
package com.torvebex.osc;

import com.torvebex.ecgformats.IxratecReaderWriter;
import com.torvebex.ecgformats.RecordType;
import com.torvebex.ecgformats.model.PrimaryRecordInfo;
import com.torvebex.osc.model.EcgProcessorInit;
import com.torvebex.osc.model.ReadSignalRequest;

import java.io.IOException;

public class InMemoryEcgProcessor extends AbstractEcgProcessor {

    private static final int BUFFER_LENGTH = 1024;

    private InMemoryEcg inMemoryEcg;
    private PrimaryRecordInfo info;
    private String recId;

    @Override
    public void init(EcgProcessorInit init) throws IOException {
        ecgAnalyze = init.getEcgAnalyze();
        recId = init.getRecId();
        IxratecReaderWriter reader = init.getReader();
        int len;
        info = reader.readPrimaryRecordInfo();
        inMemoryEcg = new InMemoryEcg(info.getSamplesNumber(), info.getNumberOfLeads(), info.getSamplingRate());
        // Chunk buffer reused for each readEcg call; addToBuffer copies only the len samples
        // returned, and the loop stops once readEcg returns 0 or less.
        int[][] m = new int[info.getNumberOfLeads()][BUFFER_LENGTH];
        ecgQrsVector = new int[info.getNumberOfLeads()];
        do {
            len = reader.readEcg(m, BUFFER_LENGTH);
            inMemoryEcg.addToBuffer(m, len);
        } while (len > 0);
    }

    /**
     * Multiplies cx by rx and the sampling rate, then divides by 1000, with rx defaulting to 10.8
     * when absent. cx 100 at 500 Hz gives 540, and the result is capped at the record's sample
     * count.
     */
    public int calcSamplesNum(ReadSignalRequest signalRequest) {
        float rx;

        if (signalRequest.getRx() != null) {
            rx = Float.parseFloat(signalRequest.getRx());
        } else {
            rx = 10.8f;
        }
        int cx = Integer.parseInt(signalRequest.getCx());

        int samplesNum = (int) (cx * rx * info.getSamplingRate() / 1000);
        return samplesNum > inMemoryEcg.getSamplesNum() ? inMemoryEcg.getSamplesNum() : samplesNum;
    }

    @Override
    public int calcStartSample(ReadSignalRequest signalRequest) {
        // The start time is passed on as milliseconds, which InMemoryEcg.calcSampleNum converts to
        // a sample index.
        float startTime = Float.parseFloat(signalRequest.getStartTime());
        return inMemoryEcg.calcSampleNum(startTime);
    }

    @Override
    protected boolean readVector(int startSample, int[] ecgVector) throws IOException {
        return inMemoryEcg.readVector(ecgVector, startSample);
    }

    @Override
    public String getRecId() {
        return recId;
    }

    @Override
    public int getNumberOfChannels() {
        return info.getNumberOfLeads();
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.REST_JSON;
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }
}
