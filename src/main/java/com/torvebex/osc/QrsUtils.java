package com.torvebex.osc;

import com.torvebex.nativecode.ECGAnalyze;
import com.torvebex.nativecode.Qrs;
import com.torvebex.osc.model.QrsType;
import com.torvebex.osc.model.ReadSignalRequest;

public final class QrsUtils
{
  public static final int START_QRS_OFFSET = 480;

  public static final int QRS_DETECTOR_ADC_UNITS = 256;

  public static final int QRS_DETECTOR_SAMPLING_RATE = 200;

  private QrsUtils()
  {
  }

  /**
   * Inits electro utilities for qrs detection
   * 
   * @param electroCoreInterface
   * @param ecg
   * @param qrsIndex
   * @param samplingRate
   * @param unitsPerMv
   */
  public static void initQrs(final ECGAnalyze electroCoreInterface, final int[] ecg, final int qrsIndex,
                             final int samplingRate, final int unitsPerMv)
  {
    electroCoreInterface.resamplingInitIndexed(samplingRate, QRS_DETECTOR_SAMPLING_RATE, unitsPerMv, QRS_DETECTOR_ADC_UNITS,
                                               ecg.length, ecg, qrsIndex);
    electroCoreInterface.realTimeHrInit();
    // The stored-record path feeds the detector the output of resampler 2 (200 Hz, 256 units/mV);
    // the live path feeds it the raw samples.
    final boolean resampled = qrsIndex == AbstractEcgProcessor.RESAMPLING_INDEX;
    electroCoreInterface.qrsDetectorInit(resampled ? QRS_DETECTOR_SAMPLING_RATE : samplingRate, resampled ? QRS_DETECTOR_ADC_UNITS : unitsPerMv, ecg.length, ecg);
  }

  /**
   * Determiness type of the qrs based on the {@link Qrs}
   * 
   * @param qrs
   * @return type of the qrs
   */
  public static QrsType determineQrsType(final Qrs qrs)
  {
    QrsType qrsType;
    // QRS durations above 40 are taken as V, and anything else, including exactly 40, as N.
    if (qrs.getQrsDuration() > 40) {
      qrsType = QrsType.V;
    } else {
      qrsType = QrsType.N;
    }

    return qrsType;
  }

  /**
   * Determines qrs start position
   * 
   * endx - qrs end position from native part start - start ecg
   * 
   * @param endx
   * @param readRequest
   * @param qrsDuration
   * @return
   */
  public static int determineQrsStartPosition(final int endx, final ReadSignalRequest readRequest,
                                              final int qrsDuration)
  {
    // rx is 1000 divided by the value of getRx. For example, "250" gives rx 4, and endx 100 gives
    // endxMs 25000.
    final float rx = 1000f / Float.parseFloat(readRequest.getRx());
    float endxMs = endx / rx * 1000f;
    float startQrsMs = endxMs - START_QRS_OFFSET;
    float startqrsRel = startQrsMs - qrsDuration;
    // Subtracts the fixed offset and the QRS duration in ms, then converts back to samples with
    // the same rx factor.
    return (int) (startqrsRel * rx / 1000f);
  }
}
