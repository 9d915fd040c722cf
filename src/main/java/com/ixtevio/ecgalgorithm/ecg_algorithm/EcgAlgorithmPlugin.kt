package com.ixtevio.ecgalgorithm.ecg_algorithm

import android.content.Context
import android.content.Intent
import android.os.Build
import dalvik.annotation.optimization.FastNative
import io.flutter.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.math.max

class EcgAlgorithmPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * The native library loads when the class initialises, before any external call can run.
     */
    companion object {
        init {
            System.loadLibrary("lkecgandroid")
        }
    }

    /**
     * Fills the 30-entry result buffer that the caller passes in.
     */
    external fun smMobileFinalDiagnose(
        filtered: DoubleArray, qrs: DoubleArray, rrs: DoubleArray, hrs: DoubleArray,
        beatTypes: IntArray, beatAcc: DoubleArray, rhythmTypes: IntArray, rhythmAcc: DoubleArray,
        result: DoubleArray
    )

    @FastNative
    external fun smQuickDiagnose(
        data: DoubleArray, scale: Double, useMark: Boolean,
        filtered: DoubleArray, rrInterval: DoubleArray, hrs: DoubleArray, qrs: DoubleArray,
        sized: IntArray
    )

    @FastNative
    external fun smEcgPreprocess(
        ecgSignal: DoubleArray, scale: Double, mark: Boolean,
        preprocessedSignal: DoubleArray, qrs: DoubleArray, qrsSize: IntArray, mhr: DoubleArray
    )

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ecg_algorithm")
        channel.setMethodCallHandler(this)
        appContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersioncc") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "testCpp") {
            result.success("123123")
        } else if (call.method == "smEcgPreprocess") {
            // Flutter sends a boxed List<Double>, and the native side needs a primitive
            // DoubleArray.
            val inpBuff = call.arguments as List<Double>
            val inpEcg = DoubleArray(inpBuff.size)
            inpEcg.forEachIndexed { index, _ ->
                inpEcg[index] = inpBuff[index]
            }
            val oriEcg = DoubleArray(inpBuff.size)
            // Sized at least 1 so an empty input still gives the native code a non-empty buffer.
            val qrsLoc = DoubleArray(max(inpBuff.size, 1))
            val mhr = DoubleArray(1)
            val qrsSize = IntArray(1)
            // A failure is only logged. qrsSize stays 0, so the QRS list comes back empty, and
            // oriEcg and mhr stay all zeros.
            try {
                smEcgPreprocess(inpEcg, 1.2, false, oriEcg, qrsLoc, qrsSize, mhr)
            }catch (ex: Exception) {
                Log.e("[E] ", "JNI call failed", ex)
            }
            // Only the QRS locations are trimmed to the size reported by the native code
            val qrsRet = qrsLoc.sliceArray(0..<qrsSize[0])
            result.success(
                listOf(
                    oriEcg, qrsRet, mhr
                )
            )
        } else if (call.method == "smQuickDiagnose") {
            val inpBuff = call.arguments as List<Double>
            val inpEcg = DoubleArray(inpBuff.size)
            inpEcg.forEachIndexed { index, _ ->
                inpEcg[index] = inpBuff[index]
            }
            val ret = arrayOfNulls<Any>(4)
            val oriEcg = DoubleArray(inpBuff.size)
            val rrs = DoubleArray(inpBuff.size)
            val hrs = DoubleArray(inpBuff.size)
            val qrs = DoubleArray(inpBuff.size)
            // The native code writes output lengths into r. Only entries 0 to 3 are read, and each
            // trims one output array. For example, r[1] = 5 keeps the first 5 RR intervals.
            val r = IntArray(7)
            smQuickDiagnose(inpEcg, 1.2, false, oriEcg, rrs, hrs, qrs, r)
            ret[0] = oriEcg.sliceArray(0..<r[0])
            ret[1] = rrs.sliceArray(0..<r[1])
            ret[2] = hrs.sliceArray(0..<r[2])
            ret[3] = qrs.sliceArray(0..<r[3])
            result.success(
                listOf(*ret)
            )
        } else if (call.method == "smMobileFinalDiagnose") {
            // The arguments hold eight lists in order: four double lists of quick results, then
            // int, double, int, double.
            val inp = call.arguments as List<*>
            val inpQuick = mutableListOf((inp[0] as List<Double>).toDoubleArray(),
                (inp[1] as List<Double>).toDoubleArray(),
                (inp[2] as List<Double>).toDoubleArray(),
                (inp[3] as List<Double>).toDoubleArray())
            val inpRec = mutableListOf((inp[4] as List<Int>).toIntArray(),
                (inp[5] as List<Double>).toDoubleArray(),
                (inp[6] as List<Int>).toIntArray(),
                (inp[7] as List<Double>).toDoubleArray())
            val retBuff = DoubleArray(30)
            // The casts are needed because inpRec mixes IntArray and DoubleArray, so its element
            // type is Any.
            smMobileFinalDiagnose(inpQuick[0], inpQuick[1], inpQuick[2], inpQuick[3],
                inpRec[0] as IntArray, inpRec[1] as DoubleArray, inpRec[2] as IntArray, inpRec[3] as DoubleArray,
                retBuff)
            result.success(retBuff)
        } else if (call.method == "moveToBackground") {
            val home = Intent()
            home.setAction(Intent.ACTION_MAIN)
            home.addCategory(Intent.CATEGORY_HOME)
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(home)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * The channel is assigned in onAttachedToEngine, so detach must follow attach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
