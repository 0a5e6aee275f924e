/*
 * Turns integer timestamps from the controller's ECG reader into flow values, one per PERIOD of
 * timestamp time. Even timestamps with bit 1 set mark rotations: the gap between two of them is
 * the period, the gap to the previous timestamp of any kind picks the direction, and getVolume
 * turns both into a signed volume. getFlowArray spreads that volume over fixed slots and carries
 * partial-slot state between calls, so startSpirometer must run first to reset it and allocate the
 * arrays.
 */
package com.torvebex.spirometer;

import android.content.Context;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;
import com.torvebex.osc.ECGReader;

public class BeeSpirometerManager extends SpirometerManager {

	private static final int BLOW_NONE = -1;
	private static final int BLOW_IN = 0;
	private static final int BLOW_OUT = 1;
	
	private int tsInPeriodCounter = 0;
	private int currentPeriodIndex = 0;
	private boolean isFirstFlowCheck = true;
	private boolean isFirstTSPair = true;
	private int startTime;
	private int flowTS = -1; 
    private int prevTS = -1;
    private int prevIN2TS = 0;
	Context context;

	private static final double PERIOD_FACTOR = 0.01;
	private static final double FLOW_FACTOR = 0.015;
	private static final int FLOW_INTERVAL = 10000;
	private static final int SIMULTANEOUS_RATIO = 20;
	private static final int FAST_ROTATION_PERIOD = 2500;
	private static final int MAX_VALUED_INTERVAL = 209000;
	private static final int NODES = 9;
	private static final int MIC_SEC_IN_SEC = 1000000;
	private static final int PERIOD = 10000;
	private static final int WINDOWS = 100;

	/**
	 * Rotation periods at the interpolation nodes, in ascending order, paired index by index with
	 * the y tables.
	 */
	private static double[] x_nodes_default = {800, 5000, 11000, 16000, 28000, 40000, 65000, 80000, 120000};
	private static double[] y_out_default = {12.05, 12.41, 12.91, 13.37, 13.65, 13.75, 16.01, 16.99, 17.52};
	private static double[] y_in_default = {12.05, 12.41, 12.91, 13.37, 13.65, 13.75, 16.01, 16.99, 17.52};

	private double[] filterWindow;

	private int timeTail = 0;
	private double tailVolume = 0.0;
	
	private double[] flowBuffer;
	/**
	 * readVector is passed this one-element array, and each step reads the timestamp from its
	 * first element.
	 */
	private int[] ts= new int[1];
	private int prevDirection = BLOW_NONE;
	double[] x_nodes;
	double[] y_out;
	double[] y_in;
	
	//Moving average filter length
	private int FILTER_SIZE = 10;
	
	public BeeSpirometerManager(Context context, AppController controller) {
		super(context, controller);
	}

	@Override
	public boolean startSpirometer() {
		tsInPeriodCounter = 0;
		currentPeriodIndex = 0;
		isFirstFlowCheck = true;
		startTime = -1;
		isFirstTSPair = true;
		flowTS = -1; 
	    prevTS = -1;
	    prevIN2TS = 0;
	    prevDirection = BLOW_NONE;
		timeTail = 0;
		tailVolume = 0.0;
		
		filterWindow = new double[FILTER_SIZE];
		avgFlowInWindow = 0;
		flowBuffer = new double[PERIOD];	
		for (int i = 0; i < FILTER_SIZE; i++){
			filterWindow[i] = 0;
		}
		
		x_nodes = new double[NODES];
		y_out = new double[NODES];
		y_in = new double[NODES];
		
		// getVolume reads these instance copies, so changing them leaves the static defaults
		// intact for the next start.
		for (int i = 0; i < NODES; i++) {
			x_nodes[i] = x_nodes_default[i];
			y_out[i] = y_out_default[i];
			y_in[i] = y_in_default[i];
		}		
		
		try {
			controller.startOsc(0);
		} catch (Exception ex) {
			AppLogger.f("cant start osc", 32, true);
			return false;
		}

		return true;
	}

	@Override
	public boolean stopSpirometer() {
		try {
			controller.stopOsc();
		} catch (Exception ex) {
			AppLogger.f("cant start osc", 32, true);
			return false;
		}

		return true;
	}
	
	double avgFlowInWindow = 0;
	
	protected double[] getFlowArray() {
		AppController controller = AppController.getInstance(context);
		try {
			ECGReader reader = controller.getEcgReader();

			int readCount = reader.available();
			int flowBufferCounter = 0;
			
			double currentAvgFlow;
			
			double flow = 0;
			
			// readCount is fixed before the loop, so later samples wait for the next call.
			for (int i = 0; i < readCount; i++) {
				reader.readVector(ts);

				double tmpVol = 0;
				// These defaults hold for any timestamp with no measured period: volume 0 over
				// 209000 gives zero flow.
				int tmpPer = MAX_VALUED_INTERVAL;
								
				if (flowTS == -1)
					flowTS = ts[0];
								
		        // The first timestamp only seeds prevTS and flowTS and yields no flow.
		        if (prevTS == -1) 
		        	prevTS = ts[0];
		        else {
					if((ts[0] & 1) == 0){
						if((ts[0] & 2) != 0){
							// A period exists only if the previous even timestamp also had bit 1
							// set, as every even timestamp replaces prevIN2TS.
							if((prevIN2TS & 2) != 0){
								tmpPer = ts[0] - prevIN2TS;
							}

							int tmpTimeInterval = ts[0] - prevTS;
							
							if(tmpPer < MAX_VALUED_INTERVAL){
								//the maximum possible value of ts interval for which there is flow is: 
								//209000 microseconds

								int direction = BLOW_NONE;

								if(tmpPer < FAST_ROTATION_PERIOD){
									//if ts interval < FAST_ROTATION_PERIOD assume direction went unchanged
									direction = prevDirection;
								} else {
									// With tmpPer 10000, a gap of 400 gives 8000 < 10000 and
									// BLOW_IN; a gap of 600 gives 12000 and BLOW_OUT.
									if(tmpTimeInterval * SIMULTANEOUS_RATIO < tmpPer)
										direction = BLOW_IN;
									else
										direction = BLOW_OUT;
								}
								
								tmpVol = getVolume(tmpPer, direction);
								prevDirection = direction;
							}
						}
					}

					if((ts[0] & 1) == 0){
						flow = 1000 * tmpVol / tmpPer;
						// The first slot passed blends the leftover tail with the current flow
						// over the rest of the slot: timeTail 4000, tailVolume 0.02, flow 5 give
						// (0.02 + 6000 * 5 / 1000) * 1000 / 10000 = 3.002; later slots take flow
						// as is.
						if (flowTS + PERIOD < ts[0]) {
							while (flowTS + PERIOD < ts[0]){
								if (timeTail != 0) {
									currentAvgFlow = (tailVolume + (PERIOD - timeTail) * flow / 1000) * 1000 / PERIOD;
									timeTail = 0;
								} else {
									currentAvgFlow = flow;
								}
								
								flowBuffer[flowBufferCounter++] = currentAvgFlow;
								flowTS += PERIOD;
							}
							// The part past the last slot boundary becomes the new tail, valued at
							// the current flow.
							timeTail = ts[0] - flowTS;
							tailVolume = timeTail * flow / 1000;
						} else {
							tailVolume += tmpVol;
							timeTail = ts[0] - flowTS;
						}
					}
		        	
		        	prevTS = ts[0];
					if((ts[0] & 1) == 0)
						prevIN2TS = ts[0];
		        }   
			}
			
			// Only slots filled in this call are returned; an exception is logged and gives an
			// empty array.
			double[] array = new double[flowBufferCounter];
			for (int i = 0; i < flowBufferCounter; i++){
				array[i] = flowBuffer[i];
			}
			
			return array;
		} catch (Exception e) {
			AppLogger.f("Error reading bee flow array " + e.getMessage(), 32, true);
			return new double[0];
		}

	}
	
	/**
	 * Finds i as the last node below period and interpolates: 8000 gives i = 1 and 12.41 + 0.5 *
	 * 3000 / 6000 = 12.66. Periods up to 800 take the first value, above 120000 the last; BLOW_IN
	 * results are negated.
	 */
	private double getVolume(int period, int direction) {
		int i = -1;

		while (i < NODES - 1 && period > x_nodes[i + 1])
			++i;

		double[] p_y;
		if (direction == BLOW_IN)
			p_y = y_in;
		else
			p_y = y_out;

		double result;
		
		if (i < 0)
			result = p_y[0]; 
		else if (i >= NODES - 1)
			result = p_y[NODES - 1];
		else
			result = p_y[i] + (p_y[i + 1] - p_y[i]) * (period - x_nodes[i]) / (x_nodes[i + 1] - x_nodes[i]);
		
		if (direction == BLOW_IN)
			result *= -1;
		return result;
	}

}
