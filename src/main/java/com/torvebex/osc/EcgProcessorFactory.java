/*
 * Chooses an EcgProcessor from the files' record type: REST_JSON gets the in-memory processor and
 * HOLTER_BIN the file-backed one, and any other type throws IllegalStateException. The processor
 * is returned without init having been called.
 */
package com.torvebex.osc;

import com.torvebex.ecgformats.RecordType;
import com.torvebex.ecgformats.model.IxratecFiles;

import java.io.IOException;

public final class EcgProcessorFactory {

    public static EcgProcessor newEcgProcessor(IxratecFiles beeFiles) throws IOException {
        EcgProcessor ecgProcessor;
        switch (beeFiles.getType()) {
            case REST_JSON:
                ecgProcessor = new InMemoryEcgProcessor();
                break;
            case HOLTER_BIN:
                ecgProcessor = new HolterEcgProcessor();
                break;
            default:
                throw new IllegalStateException("Unsupported format");
        }
        return ecgProcessor;
    }

    private EcgProcessorFactory() {
    }
}
