/*
 * Holds the outcome of a batch signature check in one of four shapes, built only through the
 * companion factories: skipped, whole-package fatal, per-app failures, or OK. Callers read
 * failedApps for per-app reasons, or verdict to collapse the report into one BGWSignatureVerdict.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

/**
 * 批量验签结果：跳过、整包失败（fatal）或逐 app 失败。
 */
class BGWSignatureReport private constructor(
    val skipped: Boolean,
    val fatal: Boolean,
    private val failedVerdicts: Map<String, BGWSignatureVerdict>,
    private val fatalVerdict: BGWSignatureVerdict?,
) {
    val failedApps: Map<String, String> = failedVerdicts
        .mapValues { (_, verdict) -> verdict.reason ?: "signature invalid" }

    val verdict: BGWSignatureVerdict
        get() = when {
            skipped -> BGWSignatureVerdict.SKIPPED
            fatal -> fatalVerdict ?: BGWSignatureVerdict.failure("signature invalid")
            // Failures keep insertion order, so the first entry wins. For example, {a: mismatch,
            // b: missing} gives reason "a: mismatch", and a's data length, hash and signature
            // length are kept.
            failedVerdicts.isNotEmpty() -> failedVerdicts.entries.first().value.withReason(
                "${failedVerdicts.entries.first().key}: ${failedVerdicts.entries.first().value.reason ?: "signature invalid"}"
            )
            else -> BGWSignatureVerdict.OK
        }

    companion object {
        val OK = BGWSignatureReport(false, false, emptyMap(), null)
        val SKIPPED = BGWSignatureReport(true, false, emptyMap(), null)

        fun failed(apps: Map<String, BGWSignatureVerdict>) =
            BGWSignatureReport(false, false, apps, null)

        fun fatal(reason: String) =
            fatal(BGWSignatureVerdict.failure(reason))

        fun fatal(verdict: BGWSignatureVerdict) =
            BGWSignatureReport(false, true, emptyMap(), verdict)
    }
}
