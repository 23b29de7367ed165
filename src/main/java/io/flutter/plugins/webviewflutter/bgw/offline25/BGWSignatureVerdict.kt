/*
 * Carries one signature result plus optional diagnostics: data length, SHA-256 prefix and
 * signature length, which only failure sets. Instances come from OK, SKIPPED or failure, and
 * withReason copies every field except the reason.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

/**
 * 签名校验结果。
 *
 * 第三种状态 [skipped]：校验被关闭时使用，语义是"未做校验、放行"，此时 [ok] 也为 true。
 * [skipped] 单独存在，用于区分"没校验"与"校验且通过"。
 */
class BGWSignatureVerdict private constructor(
    val ok: Boolean,
    val skipped: Boolean,
    val reason: String?,
    val dataLen: Int? = null,
    val dataSha256: String? = null,
    val sigLen: Int? = null,
) {
    /**
     * The report uses this to prefix a failure reason with its appId while ok, skipped and the
     * diagnostics stay unchanged.
     */
    fun withReason(reason: String) =
        BGWSignatureVerdict(ok, skipped, reason, dataLen, dataSha256, sigLen)

    companion object {
        val OK = BGWSignatureVerdict(ok = true, skipped = false, reason = null)

        // 校验关闭时的"放行"结果。
        val SKIPPED = BGWSignatureVerdict(ok = true, skipped = true, reason = null)

        fun failure(
            reason: String,
            dataLen: Int? = null,
            dataSha256: String? = null,
            sigLen: Int? = null,
        ) = BGWSignatureVerdict(
            ok = false,
            skipped = false,
            reason = reason,
            dataLen = dataLen,
            dataSha256 = dataSha256,
            sigLen = sigLen
        )
    }
}
