/*
 * Feeds one ECG sample per call from the subclass's readVector(int, int[]) through an ECGAnalyze
 * instance, running resampling, QRS detection and heart-rate tracking, and collects each detected
 * complex. A call with reset true moves the read position up to 256 samples before the requested
 * start so the analyzer warms up, and those warm-up calls return 0. Without such a call, reading
 * starts at sample 0 with no warm-up. ecgAnalyze and ecgQrsVector must be assigned before the
 * first call, and getQrsProcessed returns a snapshot of the results so far.
 */
package com.torvebex.osc;

import com.torvebex.nativecode.ECGAnalyze;
import com.torvebex.nativecode.Qrs;
import com.torvebex.osc.model.QrsComplex;
import com.torvebex.osc.model.QrsMeta;
import com.torvebex.osc.model.ReadSignalRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic abstract class for ecg processing
 */
public abstract class AbstractEcgProcessor implements EcgProcessor {

    public static final int RESAMPLING_INDEX = 2;

    /**
     * Previous status passed back into getHrStatus each time a QRS is found, so the new status can
     * depend on the prior one.
     */
    private QrsMeta.HrStatus hrStatus = QrsMeta.HrStatus.NORMAL;

    protected int heartRate;
    protected final Qrs qrs = new Qrs();
    protected ECGAnalyze ecgAnalyze;

    /**
     * Working copy of the sample used for QRS initialisation, resampling and detection, so those
     * calls do not receive vector itself.
     */
    protected int[] ecgQrsVector;
    protected int startSample;
    protected int preSamples;
    protected int sampleNum;

    protected final List<QrsComplex> qrsComplexes = new ArrayList<>();

    protected abstract boolean readVector(int from, int[] ecgSingleSample) throws IOException;

    @Override
    public int readVector(int[] vector, int[] expandedEcgVector, ReadSignalRequest req,
                          boolean reset, boolean isOsc, int samplingRate, int unitsPerMv)
            throws IOException {

        if (reset) {
            ecgAnalyze.reset();

            startSample = calcStartSample(req);

            preSamples = 256; // number of samples read before the requested start
            // It is less if that would go before sample zero
            if ((startSample - preSamples) < 0) {
                // (-1) * (0 - startSample) equals startSample: a start of 100 gives 100
                // pre-samples and reading begins at 0, while a start of 1000 keeps 256 and begins
                // at 744.
                preSamples = (-1) * (0 - startSample);
            }
            startSample -= preSamples;
            sampleNum = 0;

            qrsComplexes.clear();
        }

        int result = 0;
        boolean ecgReadResult = readVector(startSample, vector);
        if (ecgReadResult) {

            // vector.length must not exceed the length of ecgQrsVector.
            System.arraycopy(vector, 0, ecgQrsVector, 0, vector.length);

            if (reset) {
                // QRS state is initialised from the first sample read after a reset.
                QrsUtils.initQrs(ecgAnalyze, ecgQrsVector, RESAMPLING_INDEX,
                        samplingRate,
                        unitsPerMv);
            }

            boolean r = ecgAnalyze.processEcgVector(vector, expandedEcgVector, req, isOsc, samplingRate, unitsPerMv);

            // result becomes 1 only when processEcgVector returns true; otherwise it stays 0.
            if (r || !(r || isOsc)) {
                result = r ? 1 : 0;
            }

            ecgAnalyze.resamplingAddVectorIndexed(ecgQrsVector, RESAMPLING_INDEX);

            boolean got = ecgAnalyze.resamplingGetVectorIndexed(ecgQrsVector, RESAMPLING_INDEX);
            if (got) {
                boolean qrsFound = ecgAnalyze.qrsDetectorAdd(ecgQrsVector);

                if (qrsFound) {
                    ecgAnalyze.qrsDetectorGetLastQrs(qrs);

                    heartRate = ecgAnalyze.realTimeHrAddRR(qrs.getRrValue());
                    hrStatus = ecgAnalyze.getHrStatus(heartRate, hrStatus);

                    QrsComplex qrsComplex = new QrsComplex(
                            QrsUtils.determineQrsType(qrs),
                            QrsUtils.determineQrsStartPosition(sampleNum, req, qrs.getQrsDuration()),
                            vector[0], sampleNum, vector[0], qrs.getRrValue()
                    );
                    qrsComplexes.add(qrsComplex);
                }
            }
            // While pre-samples remain (the counter is still above zero) the result is forced to 0,
            // so warm-up samples are never counted in sampleNum.
            if (preSamples > 0) {
                result = 0;
            }
            preSamples--;
            startSample++;
        }
        else {
            // On a failed read startSample is not advanced, so the next call retries the same
            // position.
            result = -1;
        }
        if (result > 0) {
            // sampleNum counts only post-warm-up samples that processEcgVector accepted, and
            // getQrsProcessed reports it.
            sampleNum++;
        }
        return result;
    }

    @Override
    public QrsMeta getQrsProcessed() {
        return new QrsMeta(
                new ArrayList<>(qrsComplexes),
                heartRate,
                hrStatus,
                sampleNum
        ); // we create a new List
    }
}
