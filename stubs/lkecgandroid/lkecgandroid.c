/*
 * Stand-in for the native ECG library lkecgandroid: a small JNI replacement written from its
 * callers in EcgAlgorithmPlugin.kt, for signals sampled at FS Hz.
 * The signal is scaled and its baseline (a one-second moving average) taken off; an R peak is
 * the highest sample within 0.1 s of a slope over 40% of the largest, then 0.25 s refractory.
 * mark and useMark are ignored. No diagnosis is made: smMobileFinalDiagnose's result holds
 * [0] mean of hrs, [1] QRS count, [2] the rhythm type of highest accuracy, [3] that accuracy,
 * [4] number of beats whose type is not 0, and 0 after.
 */
#include <jni.h>

#define FS 250

/* Fills out with the preprocessed signal and qrs with the R peaks; returns their count. */
static int preprocess(const double *x, int n, double scale, double *out, double *qrs) {
    int i, j, k = 0, last = -FS;
    double s, top = 0;
    for (i = 0; i < n; i++) {
        int a = i - FS / 2 < 0 ? 0 : i - FS / 2, b = i + FS / 2 >= n ? n - 1 : i + FS / 2;
        for (s = 0, j = a; j <= b; j++) s += x[j];
        out[i] = scale * (x[i] - s / (b - a + 1));
    }
    for (i = 1; i < n; i++)
        if (out[i] - out[i - 1] > top) top = out[i] - out[i - 1];
    for (i = 1; i < n; i++) {
        if (top <= 0 || out[i] - out[i - 1] < 0.4 * top || i - last < FS / 4) continue;
        for (last = i, j = i; j < n && j < i + FS / 10; j++)
            if (out[j] > out[last]) last = j;
        qrs[k++] = last;
        i = last;
    }
    return k;
}

#define ARRAY(a) (*env)->GetDoubleArrayElements(env, a, NULL)
#define DONE(a, p) (*env)->ReleaseDoubleArrayElements(env, a, p, 0)
#define LENGTH(a) (*env)->GetArrayLength(env, a)

JNIEXPORT void JNICALL Java_com_ixtevio_ecgalgorithm_ecg_1algorithm_EcgAlgorithmPlugin_smEcgPreprocess(
        JNIEnv *env, jobject self, jdoubleArray ecg, jdouble scale, jboolean mark,
        jdoubleArray filtered, jdoubleArray qrs, jintArray qrsSize, jdoubleArray mhr) {
    double *x = ARRAY(ecg), *out = ARRAY(filtered), *q = ARRAY(qrs), *m = ARRAY(mhr);
    jint k = preprocess(x, LENGTH(ecg), scale, out, q);
    m[0] = k < 2 ? 0 : 60.0 * FS * (k - 1) / (q[k - 1] - q[0]);
    (*env)->SetIntArrayRegion(env, qrsSize, 0, 1, &k);
    DONE(ecg, x); DONE(filtered, out); DONE(qrs, q); DONE(mhr, m);
}

JNIEXPORT void JNICALL Java_com_ixtevio_ecgalgorithm_ecg_1algorithm_EcgAlgorithmPlugin_smQuickDiagnose(
        JNIEnv *env, jobject self, jdoubleArray data, jdouble scale, jboolean useMark,
        jdoubleArray filtered, jdoubleArray rrInterval, jdoubleArray hrs, jdoubleArray qrs,
        jintArray sized) {
    double *x = ARRAY(data), *out = ARRAY(filtered), *rr = ARRAY(rrInterval), *hr = ARRAY(hrs),
           *q = ARRAY(qrs);
    jint n = LENGTH(data), k = preprocess(x, n, scale, out, q), i;
    for (i = 0; i + 1 < k; i++) {
        rr[i] = (q[i + 1] - q[i]) * 1000.0 / FS;
        hr[i] = 60000.0 / rr[i];
    }
    jint sizes[4] = {n, i, i, k};
    (*env)->SetIntArrayRegion(env, sized, 0, 4, sizes);
    DONE(data, x); DONE(filtered, out); DONE(rrInterval, rr); DONE(hrs, hr); DONE(qrs, q);
}

JNIEXPORT void JNICALL Java_com_ixtevio_ecgalgorithm_ecg_1algorithm_EcgAlgorithmPlugin_smMobileFinalDiagnose(
        JNIEnv *env, jobject self, jdoubleArray filtered, jdoubleArray qrs, jdoubleArray rrs,
        jdoubleArray hrs, jintArray beatTypes, jdoubleArray beatAcc, jintArray rhythmTypes,
        jdoubleArray rhythmAcc, jdoubleArray result) {
    jint nHr = LENGTH(hrs), nBeat = LENGTH(beatTypes), nRhythm = LENGTH(rhythmTypes), i;
    double *hr = ARRAY(hrs), *acc = ARRAY(rhythmAcc), *r = ARRAY(result);
    jint *beat = (*env)->GetIntArrayElements(env, beatTypes, NULL);
    jint *rhythm = (*env)->GetIntArrayElements(env, rhythmTypes, NULL);
    for (i = 0; i < nHr; i++) r[0] += hr[i] / nHr;
    r[1] = LENGTH(qrs);
    for (i = 0; i < nRhythm; i++)
        if (i == 0 || acc[i] > r[3]) { r[2] = rhythm[i]; r[3] = acc[i]; }
    for (i = 0; i < nBeat; i++) r[4] += beat[i] != 0;
    DONE(hrs, hr); DONE(rhythmAcc, acc); DONE(result, r);
    (*env)->ReleaseIntArrayElements(env, beatTypes, beat, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, rhythmTypes, rhythm, JNI_ABORT);
}
