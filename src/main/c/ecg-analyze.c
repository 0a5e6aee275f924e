/*
 * ecg-analyze: the native part of com.torvebex.nativecode.ECGAnalyze.
 *
 * Resampling (three independent instances), user filters (smoothing / baseline removal), the
 * real-time high-pass filter, heart rate from RR intervals and a QRS detector. The Java class has
 * no handle field, so the state is global; every call holds the monitor of the ECGAnalyze class,
 * which serialises the live and the stored-record paths that share one instance.
 *
 * Argument meanings follow the callers (ECGAnalyze, QrsUtils, EcgDataManager,
 * AbstractEcgProcessor):
 *   resamplingInit*(inRateHz, outRateHz, inUnitsPerMv, outUnitsPerMv, channels, firstVector)
 *   qrsDetectorInit(Fs, unitsPerMv, leads, firstVector)
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAXCH 32                /* longest vector handled (expanded vectors have 10 or 15) */
#define FIFO_LEN 256            /* output vectors a resampler keeps queued */
#define MAXAVG 64               /* longest anti-alias moving average */
#define RESAMPLERS 3            /* the default one (0) and the indexed ones 1 and 2 */
#define RING 4096               /* samples of history the QRS detector keeps per lead */
#define HR_RR_COUNT 8           /* RR intervals averaged for the heart rate */
#define HR_RR_MIN 200           /* ms; shorter RR (above 300 bpm) is ignored */
#define HR_RR_MAX 3000          /* ms; longer RR (below 20 bpm) is ignored */

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* ---------------------------------------------------------------- biquad (2nd order IIR) */

typedef struct {
	double b0, b1, b2, a1, a2;
} BiquadCoef;

typedef struct {
	double x1, x2, y1, y2;
} BiquadState;

/* Butterworth (Q = 1/sqrt 2) low- or high-pass, RBJ cookbook form. */
static void biquad_design(BiquadCoef *c, int highPass, double fc, double fs) {
	double w, cw, alpha, a0;
	if (fs <= 0) {
		fs = 360;
	}
	if (fc > 0.45 * fs) {
		fc = 0.45 * fs;
	}
	w = 2 * M_PI * fc / fs;
	cw = cos(w);
	alpha = sin(w) / (2 * 0.7071067811865476);
	a0 = 1 + alpha;
	if (highPass) {
		c->b0 = (1 + cw) / 2 / a0;
		c->b1 = -(1 + cw) / a0;
	} else {
		c->b0 = (1 - cw) / 2 / a0;
		c->b1 = (1 - cw) / a0;
	}
	c->b2 = c->b0;
	c->a1 = -2 * cw / a0;
	c->a2 = (1 - alpha) / a0;
}

/* Puts the filter in the steady state for a constant input x (no start-up transient). */
static void biquad_seed(BiquadState *s, const BiquadCoef *c, double x) {
	double dcGain = (c->b0 + c->b1 + c->b2) / (1 + c->a1 + c->a2);
	s->x1 = s->x2 = x;
	s->y1 = s->y2 = x * dcGain;
}

static double biquad_run(BiquadState *s, const BiquadCoef *c, double x) {
	double y = c->b0 * x + c->b1 * s->x1 + c->b2 * s->x2 - c->a1 * s->y1 - c->a2 * s->y2;
	s->x2 = s->x1;
	s->x1 = x;
	s->y2 = s->y1;
	s->y1 = y;
	return y;
}

static jint round_int(double v) {
	if (v >= 2147483647.0) {
		return 2147483647;
	}
	if (v <= -2147483648.0) {
		return (jint) -2147483647 - 1;
	}
	return (jint) floor(v + 0.5);
}

/* ---------------------------------------------------------------- resampler */

/*
 * Converts inRate to outRate and inUnits/mV to outUnits/mV. Output samples are linearly
 * interpolated between consecutive inputs; when decimating by 2 or more the input first goes
 * through a moving average as long as the decimation factor (anti-aliasing). One input vector
 * gives zero or more output vectors, queued in a FIFO until read.
 */
typedef struct {
	int channels;
	double step;            /* input samples per output sample */
	double gain;            /* output units per input unit */
	double pos;             /* next output time, in input samples after prev */
	double prev[MAXCH];
	int avgLen, avgPos;
	double avgBuf[MAXAVG][MAXCH];
	double avgSum[MAXCH];
	jint fifo[FIFO_LEN][MAXCH];
	int head, size;
} Resampler;

static Resampler resamplers[RESAMPLERS];

static void resampler_init(Resampler *r, double inRate, double outRate, int inUnits, int outUnits,
		const jint *seed, int channels) {
	int i, k;
	memset(r, 0, sizeof(*r));
	r->channels = channels;
	r->step = (inRate > 0 && outRate > 0) ? inRate / outRate : 1.0;
	r->gain = (inUnits > 0 && outUnits > 0) ? (double) outUnits / inUnits : 1.0;
	r->avgLen = r->step >= 2 ? (int) r->step : 1;
	if (r->avgLen > MAXAVG) {
		r->avgLen = MAXAVG;
	}
	for (i = 0; i < channels; i++) {
		r->prev[i] = seed[i];
		for (k = 0; k < r->avgLen; k++) {
			r->avgBuf[k][i] = seed[i];
		}
		r->avgSum[i] = (double) seed[i] * r->avgLen;
	}
	r->pos = 1.0; /* the first input gives the first output */
}

static void resampler_push(Resampler *r, const double *v) {
	int i, slot;
	if (r->size == FIFO_LEN) { /* full: the oldest output is dropped */
		r->head = (r->head + 1) % FIFO_LEN;
		r->size--;
	}
	slot = (r->head + r->size) % FIFO_LEN;
	for (i = 0; i < r->channels; i++) {
		r->fifo[slot][i] = round_int(v[i] * r->gain);
	}
	r->size++;
}

static void resampler_add(Resampler *r, const jint *v, int len) {
	double cur[MAXCH], out[MAXCH];
	int i, n = r->channels;
	if (n == 0) {
		return;
	}
	for (i = 0; i < n; i++) {
		double x = i < len ? v[i] : 0;
		r->avgSum[i] += x - r->avgBuf[r->avgPos][i];
		r->avgBuf[r->avgPos][i] = x;
		cur[i] = r->avgSum[i] / r->avgLen;
	}
	r->avgPos = (r->avgPos + 1) % r->avgLen;
	while (r->pos <= 1.0) {
		for (i = 0; i < n; i++) {
			out[i] = r->prev[i] + r->pos * (cur[i] - r->prev[i]);
		}
		resampler_push(r, out);
		r->pos += r->step;
	}
	r->pos -= 1.0;
	memcpy(r->prev, cur, sizeof(double) * n);
}

static int resampler_get(Resampler *r, jint *out, int len) {
	int i;
	if (r->size == 0) {
		return 0;
	}
	for (i = 0; i < len && i < r->channels; i++) {
		out[i] = r->fifo[r->head][i];
	}
	r->head = (r->head + 1) % FIFO_LEN;
	r->size--;
	return 1;
}

/* ---------------------------------------------------------------- user filters */

#define SMOOTH_HZ 35.0          /* smoothing: low-pass */
#define BASELINE_HZ 0.5         /* baseline wander removal: high-pass */

static struct {
	int channels, smooth, baseline;
	BiquadCoef lp, hp;
	BiquadState lpState[MAXCH], hpState[MAXCH];
} userFilter;

/* ---------------------------------------------------------------- real-time high-pass */

#define REALTIME_HP_HZ 0.5

static struct {
	int channels;
	double alpha;
	double level[MAXCH];    /* tracked DC level that is subtracted */
} hiPass;

/* ---------------------------------------------------------------- heart rate */

static struct {
	int rr[HR_RR_COUNT];
	int count, next, hr;
} heartRate;

/* ---------------------------------------------------------------- QRS detector */

/*
 * Per lead: a 5-18 Hz band-pass whose square (in mV^2, strongest lead) is averaged over 80 ms.
 * A beat is a peak of that energy above an adaptive threshold (30 % of the running QRS peak
 * level, never below a floor); it is confirmed once the energy has fallen to half its peak, so
 * detection lags the R wave by about 100-150 ms. The R wave is then located on a 0.5-40 Hz copy
 * of the signal (largest deflection from the local median over all leads), and qrsDuration is the
 * width of that deflection at half its amplitude.
 */
#define QRS_BP_LOW 5.0
#define QRS_BP_HIGH 18.0
#define QRS_MORPH_LOW 0.5
#define QRS_MORPH_HIGH 40.0
#define QRS_MWI_S 0.08
#define QRS_REFRACTORY_S 0.2
#define QRS_THRESHOLD 0.3
#define QRS_MIN_ENERGY 0.004     /* mV^2: energy floor of the threshold */

static struct {
	int fs, leads;
	double unitsPerMv;
	BiquadCoef bpHp, bpLp, morphLp;
	double morphAlpha;
	BiquadState bpHpState[MAXCH], bpLpState[MAXCH], morphLpState[MAXCH];
	double morphLevel[MAXCH];
	float morph[MAXCH][RING];
	double mwiBuf[RING];
	double mwiSum;
	int mwiLen, refractory;
	long long n;             /* samples fed since init */
	double signalLevel;      /* running peak energy of the QRS complexes */
	int armed, candidate;
	double candPeak;
	long long candPos, lastR, lastDecay;
	int haveLast;
	/* the last beat, handed out by qrsDetectorGetLastQrs */
	int lastPosition, lastRr, lastDuration;
} qrs;

static int cmp_float(const void *a, const void *b) {
	float x = *(const float *) a, y = *(const float *) b;
	return x < y ? -1 : x > y;
}

static float morph_at(int lead, long long i) {
	return qrs.morph[lead][(int) (i % RING)];
}

/* Locates the R wave around sample c and measures it; returns the R sample index. */
static long long qrs_measure(long long c, int *durationMs) {
	static float tmp[RING];
	long long from, to, i, r = c;
	int l, bestLead = 0, width = (int) (0.1 * qrs.fs);
	double base[MAXCH], best = -1, amp, half, left, right;

	from = c - (int) (0.3 * qrs.fs);
	to = c + width;
	if (to > qrs.n - 1) {
		to = qrs.n - 1;
	}
	if (from < 0) {
		from = 0;
	}
	if (from < qrs.n - RING) {
		from = qrs.n - RING;
	}
	for (l = 0; l < qrs.leads; l++) {
		int k = 0;
		for (i = from; i <= to; i++) {
			tmp[k++] = morph_at(l, i);
		}
		qsort(tmp, k, sizeof(float), cmp_float);
		base[l] = k > 0 ? tmp[k / 2] : 0;
		for (i = c - width; i <= to; i++) {
			double d;
			if (i < from) {
				continue;
			}
			d = fabs(morph_at(l, i) - base[l]);
			if (d > best) {
				best = d;
				r = i;
				bestLead = l;
			}
		}
	}
	/* width at half amplitude, with linear interpolation at both edges */
	amp = morph_at(bestLead, r) - base[bestLead];
	half = amp / 2;
	left = r;
	for (i = r - 1; i >= from && i > r - 2 * width; i--) {
		double d = morph_at(bestLead, i) - base[bestLead], dn = morph_at(bestLead, i + 1) - base[bestLead];
		if ((amp > 0 && d <= half) || (amp < 0 && d >= half)) {
			left = i + (dn != d ? (half - d) / (dn - d) : 0);
			break;
		}
		left = i;
	}
	right = r;
	for (i = r + 1; i <= to && i < r + 2 * width; i++) {
		double d = morph_at(bestLead, i) - base[bestLead], dp = morph_at(bestLead, i - 1) - base[bestLead];
		if ((amp > 0 && d <= half) || (amp < 0 && d >= half)) {
			right = (i - 1) + (dp != d ? (dp - half) / (dp - d) : 0);
			break;
		}
		right = i;
	}
	*durationMs = round_int((right - left) * 1000.0 / qrs.fs);
	return r;
}

/*
 * The filters are seeded with the first sample fed, not with the init vector: the stored-record
 * path passes a raw vector to init but feeds resampled ones, and the step between the two would
 * look like a beat.
 */
static void qrs_seed(const jint *seed, int seedLen) {
	int l;
	for (l = 0; l < qrs.leads; l++) {
		double x = l < seedLen ? seed[l] : 0;
		biquad_seed(&qrs.bpHpState[l], &qrs.bpHp, x);
		biquad_seed(&qrs.bpLpState[l], &qrs.bpLp, 0);
		biquad_seed(&qrs.morphLpState[l], &qrs.morphLp, 0);
		qrs.morphLevel[l] = x;
	}
}

static void qrs_init(int fs, int unitsPerMv, int leads) {
	memset(&qrs, 0, sizeof(qrs));
	qrs.fs = fs > 0 ? fs : 200;
	qrs.unitsPerMv = unitsPerMv > 0 ? unitsPerMv : 1;
	qrs.leads = leads < 1 ? 1 : (leads > MAXCH ? MAXCH : leads);
	biquad_design(&qrs.bpHp, 1, QRS_BP_LOW, qrs.fs);
	biquad_design(&qrs.bpLp, 0, QRS_BP_HIGH, qrs.fs);
	biquad_design(&qrs.morphLp, 0, QRS_MORPH_HIGH, qrs.fs);
	qrs.morphAlpha = 1 - exp(-2 * M_PI * QRS_MORPH_LOW / qrs.fs);
	qrs.mwiLen = (int) (QRS_MWI_S * qrs.fs);
	if (qrs.mwiLen < 1) {
		qrs.mwiLen = 1;
	}
	if (qrs.mwiLen > RING) {
		qrs.mwiLen = RING;
	}
	qrs.refractory = (int) (QRS_REFRACTORY_S * qrs.fs);
	qrs.armed = 1;
}

static int qrs_add(const jint *v, int len) {
	int l, found = 0;
	double energy = 0, mwi;
	long long n = qrs.n;

	if (qrs.fs == 0) {
		return 0;
	}
	if (n == 0) {
		qrs_seed(v, len);
	}
	for (l = 0; l < qrs.leads; l++) {
		double x = l < len ? v[l] : 0, bp, e;
		bp = biquad_run(&qrs.bpLpState[l], &qrs.bpLp, biquad_run(&qrs.bpHpState[l], &qrs.bpHp, x)) / qrs.unitsPerMv;
		e = bp * bp;
		if (e > energy) {
			energy = e;
		}
		qrs.morphLevel[l] += qrs.morphAlpha * (x - qrs.morphLevel[l]);
		qrs.morph[l][(int) (n % RING)] = (float) (biquad_run(&qrs.morphLpState[l], &qrs.morphLp, x - qrs.morphLevel[l]) / qrs.unitsPerMv);
	}
	qrs.mwiSum += energy - qrs.mwiBuf[(int) (n % qrs.mwiLen)];
	qrs.mwiBuf[(int) (n % qrs.mwiLen)] = energy;
	mwi = qrs.mwiSum / qrs.mwiLen;
	qrs.n++;

	/* without beats the peak level decays, so a smaller signal is found again */
	if (n - qrs.lastR > 2 * qrs.fs && n - qrs.lastDecay > qrs.fs) {
		qrs.signalLevel *= 0.7;
		qrs.lastDecay = n;
	}

	{
		double threshold = QRS_THRESHOLD * qrs.signalLevel;
		if (threshold < QRS_MIN_ENERGY) {
			threshold = QRS_MIN_ENERGY;
		}
		if (!qrs.candidate) {
			if (mwi < threshold) {
				qrs.armed = 1;
			} else if (qrs.armed && (!qrs.haveLast || n - qrs.lastR >= qrs.refractory)) {
				qrs.candidate = 1;
				qrs.candPeak = mwi;
				qrs.candPos = n;
			}
		} else {
			if (mwi > qrs.candPeak) {
				qrs.candPeak = mwi;
				qrs.candPos = n;
			}
			if (mwi < qrs.candPeak / 2 || n - qrs.candPos > qrs.fs / 4) {
				int duration;
				/* the averaged energy peaks about half a window after the QRS centre */
				long long r = qrs_measure(qrs.candPos - qrs.mwiLen / 2, &duration);
				qrs.candidate = 0;
				qrs.armed = 0;
				if (!qrs.haveLast || r - qrs.lastR >= qrs.refractory) {
					qrs.lastRr = qrs.haveLast ? round_int((r - qrs.lastR) * 1000.0 / qrs.fs) : 0;
					qrs.lastPosition = (int) r;
					qrs.lastDuration = duration;
					qrs.lastR = r;
					qrs.haveLast = 1;
					found = 1;
				}
				qrs.signalLevel = qrs.candPeak > qrs.signalLevel
						? (qrs.signalLevel + qrs.candPeak) / 2
						: 0.875 * qrs.signalLevel + 0.125 * qrs.candPeak;
				qrs.lastDecay = n;
			}
		}
	}
	return found;
}

/* ---------------------------------------------------------------- JNI helpers */

static jclass lock_enter(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->MonitorEnter(env, cls);
	return cls;
}

static void lock_exit(JNIEnv *env, jclass cls) {
	(*env)->MonitorExit(env, cls);
	(*env)->DeleteLocalRef(env, cls);
}

/* Copies a Java int[] (at most MAXCH values); returns its length, 0 for null. */
static int get_vector(JNIEnv *env, jintArray a, jint *v) {
	int len;
	if (a == NULL) {
		return 0;
	}
	len = (*env)->GetArrayLength(env, a);
	if (len > MAXCH) {
		len = MAXCH;
	}
	(*env)->GetIntArrayRegion(env, a, 0, len, v);
	return len;
}

static void put_vector(JNIEnv *env, jintArray a, const jint *v, int len) {
	(*env)->SetIntArrayRegion(env, a, 0, len, v);
}

static Resampler *resampler_at(jint index) {
	return index >= 0 && index < RESAMPLERS ? &resamplers[index] : NULL;
}

static jboolean do_resampling_init(JNIEnv *env, jobject obj, jfloat inRate, jfloat outRate, jint inUnits,
		jint outUnits, jint channels, jintArray seed, jint index) {
	jint v[MAXCH] = {0};
	jclass lock;
	Resampler *r = resampler_at(index);
	if (r == NULL || channels <= 0) {
		return JNI_FALSE;
	}
	lock = lock_enter(env, obj);
	get_vector(env, seed, v);
	resampler_init(r, inRate, outRate, inUnits, outUnits, v, channels > MAXCH ? MAXCH : channels);
	lock_exit(env, lock);
	return JNI_TRUE;
}

static void do_resampling_add(JNIEnv *env, jobject obj, jintArray a, jint index) {
	jint v[MAXCH];
	jclass lock;
	Resampler *r = resampler_at(index);
	if (r == NULL || a == NULL) {
		return;
	}
	lock = lock_enter(env, obj);
	resampler_add(r, v, get_vector(env, a, v));
	lock_exit(env, lock);
}

static jboolean do_resampling_get(JNIEnv *env, jobject obj, jintArray a, jint index) {
	jint v[MAXCH];
	jclass lock;
	int len, got;
	Resampler *r = resampler_at(index);
	if (r == NULL || a == NULL) {
		return JNI_FALSE;
	}
	lock = lock_enter(env, obj);
	len = (*env)->GetArrayLength(env, a);
	if (len > MAXCH) {
		len = MAXCH;
	}
	if (len > r->channels) {
		len = r->channels;
	}
	got = resampler_get(r, v, len);
	if (got) {
		put_vector(env, a, v, len);
	}
	lock_exit(env, lock);
	return got ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- JNI: resampling */

JNIEXPORT jboolean JNICALL Java_com_torvebex_nativecode_ECGAnalyze_resamplingInit(JNIEnv *env, jobject obj,
		jfloat inRate, jfloat outRate, jint inUnits, jint outUnits, jint channels, jintArray seed) {
	return do_resampling_init(env, obj, inRate, outRate, inUnits, outUnits, channels, seed, 0);
}

JNIEXPORT jboolean JNICALL Java_com_torvebex_nativecode_ECGAnalyze_resamplingInitIndexed(JNIEnv *env, jobject obj,
		jfloat inRate, jfloat outRate, jint inUnits, jint outUnits, jint channels, jintArray seed, jint index) {
	return do_resampling_init(env, obj, inRate, outRate, inUnits, outUnits, channels, seed, index);
}

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_resamplingAddVector(JNIEnv *env, jobject obj,
		jintArray v) {
	do_resampling_add(env, obj, v, 0);
}

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_resamplingAddVectorIndexed(JNIEnv *env, jobject obj,
		jintArray v, jint index) {
	do_resampling_add(env, obj, v, index);
}

JNIEXPORT jboolean JNICALL Java_com_torvebex_nativecode_ECGAnalyze_resamplingGetVector(JNIEnv *env, jobject obj,
		jintArray to) {
	return do_resampling_get(env, obj, to, 0);
}

JNIEXPORT jboolean JNICALL Java_com_torvebex_nativecode_ECGAnalyze_resamplingGetVectorIndexed(JNIEnv *env, jobject obj,
		jintArray to, jint index) {
	return do_resampling_get(env, obj, to, index);
}

/* ---------------------------------------------------------------- JNI: user filters */

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_userFiltersInit(JNIEnv *env, jobject obj,
		jfloat rate, jboolean smooth, jboolean baseline, jint channels, jintArray seed) {
	jint v[MAXCH] = {0};
	int i;
	jclass lock = lock_enter(env, obj);
	get_vector(env, seed, v);
	userFilter.channels = channels < 0 ? 0 : (channels > MAXCH ? MAXCH : channels);
	userFilter.smooth = smooth == JNI_TRUE;
	userFilter.baseline = baseline == JNI_TRUE;
	biquad_design(&userFilter.lp, 0, SMOOTH_HZ, rate);
	biquad_design(&userFilter.hp, 1, BASELINE_HZ, rate);
	for (i = 0; i < userFilter.channels; i++) {
		biquad_seed(&userFilter.lpState[i], &userFilter.lp, v[i]);
		biquad_seed(&userFilter.hpState[i], &userFilter.hp, v[i]);
	}
	lock_exit(env, lock);
}

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_userFiltersAddVector(JNIEnv *env, jobject obj,
		jintArray a) {
	jint v[MAXCH];
	int i, len;
	jclass lock;
	if (a == NULL) {
		return;
	}
	lock = lock_enter(env, obj);
	len = get_vector(env, a, v);
	if (len > userFilter.channels) {
		len = userFilter.channels;
	}
	if (userFilter.smooth || userFilter.baseline) {
		for (i = 0; i < len; i++) {
			double x = v[i];
			if (userFilter.smooth) {
				x = biquad_run(&userFilter.lpState[i], &userFilter.lp, x);
			}
			if (userFilter.baseline) {
				x = biquad_run(&userFilter.hpState[i], &userFilter.hp, x);
			}
			v[i] = round_int(x);
		}
		put_vector(env, a, v, len);
	}
	lock_exit(env, lock);
}

/* ---------------------------------------------------------------- JNI: real-time high-pass */

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_filterRealTimeHiPassInit(JNIEnv *env, jobject obj,
		jint fs, jint channels, jintArray seed) {
	jint v[MAXCH] = {0};
	int i;
	jclass lock = lock_enter(env, obj);
	get_vector(env, seed, v);
	hiPass.channels = channels < 0 ? 0 : (channels > MAXCH ? MAXCH : channels);
	hiPass.alpha = 1 - exp(-2 * M_PI * REALTIME_HP_HZ / (fs > 0 ? fs : 1000));
	for (i = 0; i < hiPass.channels; i++) {
		hiPass.level[i] = v[i];
	}
	lock_exit(env, lock);
}

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_filterRealTimeHiPassAddVector(JNIEnv *env, jobject obj,
		jintArray a) {
	jint v[MAXCH];
	int i, len;
	jclass lock;
	if (a == NULL) {
		return;
	}
	lock = lock_enter(env, obj);
	len = get_vector(env, a, v);
	if (len > hiPass.channels) {
		len = hiPass.channels;
	}
	for (i = 0; i < len; i++) {
		hiPass.level[i] += hiPass.alpha * (v[i] - hiPass.level[i]);
		v[i] = round_int(v[i] - hiPass.level[i]);
	}
	put_vector(env, a, v, len);
	lock_exit(env, lock);
}

/* ---------------------------------------------------------------- JNI: heart rate */

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_realTimeHrInit(JNIEnv *env, jobject obj) {
	jclass lock = lock_enter(env, obj);
	memset(&heartRate, 0, sizeof(heartRate));
	lock_exit(env, lock);
}

/* Returns bpm from the mean of the last RR intervals; 0 and implausible RR leave it unchanged. */
JNIEXPORT jint JNICALL Java_com_torvebex_nativecode_ECGAnalyze_realTimeHrAddRR(JNIEnv *env, jobject obj, jint ms) {
	jint hr;
	jclass lock = lock_enter(env, obj);
	if (ms >= HR_RR_MIN && ms <= HR_RR_MAX) {
		long sum = 0;
		int i;
		heartRate.rr[heartRate.next] = ms;
		heartRate.next = (heartRate.next + 1) % HR_RR_COUNT;
		if (heartRate.count < HR_RR_COUNT) {
			heartRate.count++;
		}
		for (i = 0; i < heartRate.count; i++) {
			sum += heartRate.rr[i];
		}
		heartRate.hr = round_int(60000.0 * heartRate.count / sum);
	}
	hr = heartRate.hr;
	lock_exit(env, lock);
	return hr;
}

/* ---------------------------------------------------------------- JNI: QRS detector */

JNIEXPORT void JNICALL Java_com_torvebex_nativecode_ECGAnalyze_qrsDetectorInit(JNIEnv *env, jobject obj,
		jint fs, jint unitsPerMv, jint leads, jintArray seed) {
	jclass lock = lock_enter(env, obj);
	(void) seed;
	qrs_init(fs, unitsPerMv, leads);
	lock_exit(env, lock);
}

JNIEXPORT jboolean JNICALL Java_com_torvebex_nativecode_ECGAnalyze_qrsDetectorAdd(JNIEnv *env, jobject obj,
		jintArray a) {
	jint v[MAXCH];
	int found;
	jclass lock;
	if (a == NULL) {
		return JNI_FALSE;
	}
	lock = lock_enter(env, obj);
	found = qrs_add(v, get_vector(env, a, v));
	lock_exit(env, lock);
	return found ? JNI_TRUE : JNI_FALSE;
}

static void set_int_field(JNIEnv *env, jobject o, jclass c, const char *name, jint value) {
	jfieldID f = (*env)->GetFieldID(env, c, name, "I");
	if (f != NULL) {
		(*env)->SetIntField(env, o, f, value);
	}
}

/* Fills samplePosition (fed samples since init), rrValue (ms, 0 for the first beat) and
 * qrsDuration (ms) of the last detected beat. */
JNIEXPORT jobject JNICALL Java_com_torvebex_nativecode_ECGAnalyze_qrsDetectorGetLastQrs(JNIEnv *env, jobject obj,
		jobject q) {
	jclass lock, c;
	if (q == NULL) {
		return NULL;
	}
	lock = lock_enter(env, obj);
	c = (*env)->GetObjectClass(env, q);
	set_int_field(env, q, c, "samplePosition", qrs.lastPosition);
	set_int_field(env, q, c, "rrValue", qrs.lastRr);
	set_int_field(env, q, c, "qrsDuration", qrs.lastDuration);
	(*env)->DeleteLocalRef(env, c);
	lock_exit(env, lock);
	return q;
}
