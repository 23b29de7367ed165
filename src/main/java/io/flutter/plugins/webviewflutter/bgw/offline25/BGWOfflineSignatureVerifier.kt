package io.flutter.plugins.webviewflutter.bgw.offline25

import com.google.crypto.tink.subtle.Base64
import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

/**
 * Verifies Ed25519 signatures on offline manifests. Any parse, key or signature problem becomes a
 * failed verdict, never a pass.
 */
object BGWOfflineSignatureVerifier {
    // Manifest 用 Ed25519 签名，公钥是 32 字节裸公钥，以 Base64（标准字母表）编码、
    // 可包在 PEM 头尾里；首尾空白、头尾行都可能混进来，解之前要全部剥掉。
    private const val RAW_KEY_BYTES = 32

    // Ed25519 X.509 SubjectPublicKeyInfo 的 12 字节头：
    //   30 2A          SEQUENCE（声明总长 0x2A = 42）
    //     30 05        SEQUENCE（AlgorithmIdentifier）
    //       06 03 2B 65 70   OID 1.3.101.112（id-Ed25519）
    //     03 21 00     BIT STRING（长 0x21 = 33，首字节 0x00 = 0 个未用位）
    //   其后就是 32 字节公钥原始字节。
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    )

    // 汇总 verifyApps 的结果为单个 verdict。任何不确定都 fail-closed（返回 not ok）。
    // 验签的是 data 字段的**原始字节**（data.toByteArray(UTF_8)），不验重新序列化的对象。
    fun verify(
        raw: String,
        verifyEnabled: Boolean,
        publicKeys: Map<String, String>,
    ): BGWSignatureVerdict = verifyApps(raw, verifyEnabled, publicKeys).verdict

    /**
     * 逐 app 验签，避免单个业务签名失败拖垮整次离线包。
     *
     * [publicKeys] 的 key 是 appId；多 app 包裹（envelope）时公钥取 key `apps`。
     *
     * 单 app 失败只记录该 app，不影响同包其他 app；根级/envelope 破坏则整包拒绝
     * （返回 [BGWSignatureReport.fatal]）。
     */
    fun verifyApps(
        raw: String,
        verifyEnabled: Boolean,
        publicKeys: Map<String, String>,
    ): BGWSignatureReport {
        if (!verifyEnabled) {
            // 验签关闭：直接跳过。
            return BGWSignatureReport.SKIPPED
        }
        // Non-JSON input rejects the whole package. The log keeps only the length and the first 80
        // characters.
        val manifest = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            BGWOfflineLog.d("[SIG] fatal: manifest not json, len=${raw.length} head=${raw.take(80)} cause=${e.message}")
            return BGWSignatureReport.fatal("manifest is not a json object")
        }

        // 多 app 包裹：根级签名覆盖整包，公钥取 key "apps"，失败即整包拒绝。
        if (BGWOfflineManifestParser.isAppsManifestEnvelope(manifest)) {
            // An envelope is signed at the root with the "apps" key, so one bad signature rejects
            // every app inside it.
            val finalVerdict =
                verifyObject(manifest, publicKeys["apps"], "envelope:apps")
            return if (finalVerdict.ok) BGWSignatureReport.OK else BGWSignatureReport.fatal(finalVerdict)
        }

        val appsObj = manifest.optJSONObject("apps")
            ?: run {
                // 单 app 自洽：签名紧邻其 data。
                val appId = BGWOfflineManifestParser.appPayload(manifest).optString("appId")
                // If appId is absent, optString yields an empty string. That case is treated as
                // fatal below rather than as one failed app.
                val finalVerdict = verifyObject(manifest, publicKeys[appId], "legacy-single:" + appId)
                if (finalVerdict.ok) {
                    return BGWSignatureReport.OK
                }
                // 单 app 验签失败分两層處理：
                // - appId 缺失：verifyObject 內部 sigFail 已 log 真因，這裡只補一句 fatal 觸發點。
                // - appId 存在但簽名失敗：降級 app-level（返回 failed）。
                if (appId.isEmpty()) {
                    BGWOfflineLog.d("[SIG] fatal: single-app manifest without appId, reason=${finalVerdict.reason}")
                    return BGWSignatureReport.fatal(finalVerdict)
                }
                return BGWSignatureReport.failed(mapOf(appId to finalVerdict))
            }
        // An empty apps object is fatal; otherwise a package with nothing to verify would report
        // OK.
        if (appsObj.length() == 0) {
            BGWOfflineLog.d("[SIG] fatal: apps is empty, keys=${publicKeys.keys}")
            return BGWSignatureReport.fatal("apps is empty")
        }
        // Insertion order is kept, so the report's summary verdict names the first failing app in
        // key iteration order.
        val failedVerdicts = linkedMapOf<String, BGWSignatureVerdict>()
        val keys = appsObj.keys()
        while (keys.hasNext()) {
            val appId = keys.next()
            val app = appsObj.optJSONObject(appId)
            if (app == null) {
                BGWOfflineLog.d("[SIG] app entry not an object: appId=$appId")
                failedVerdicts[appId] = BGWSignatureVerdict.failure("not an object")
                continue
            }
            val status = BGWOfflineManifestParser.appStatus(app)
            // A null status is still verified. Only an explicit non-ENABLED status skips
            // verification, and that app is not recorded at all.
            if (status != null && status != BGWAppStatus.ENABLED) {
                continue
            }
            val verdict = verifyObject(app, publicKeys[appId], "app:" + appId)
            // verifyObject returns the shared OK instance on success, and the verdict class has no
            // equals, so this is a reference check.
            if (verdict != BGWSignatureVerdict.OK) {
                failedVerdicts[appId] = verdict
            }
        }
        return if (failedVerdicts.isEmpty()) BGWSignatureReport.OK else BGWSignatureReport.failed(failedVerdicts)
    }

    // 验一个 {data, signature} 自洽对象。data 是**原样** JSON 子串（原始字节验签，绝不解析
    // data 字段）、signature 是 Base64。公钥缺失视为验签失败(fail-closed)。
    private fun verifyObject(json: JSONObject, publicKey: String?, label: String): BGWSignatureVerdict {
        // trim 兜住 signature 的首尾空白，避免合法包因格式空白误判拒绝。
        val signature = json.optString("signature", "").trim()
        if (signature.isEmpty()) {
            return sigFail(label, "signature missing", "sigKeys=${json.keys().asSequence().toList()}")
        }
        // data 必须已经是 String，不把嵌套对象重新序列化后去验签。
        val dataAny = json.opt("data")
        val data = dataAny as? String
            ?: return sigFail(label, "data missing", "dataType=${dataAny?.javaClass?.simpleName}")
        // 原始字节验签，禁止对 data 先 JSONObject 再 toString。
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        // A null or blank key skips decoding and ends in "public key missing" below.
        if (!publicKey.isNullOrBlank()) {
            val publicKeyBytes = parsePublicKey(publicKey)
                ?: return sigFail(label, "public key could not be parsed",
                    "keyLen=${publicKey.length} keyPem=${publicKey.contains("BEGIN")}", data = dataBytes)
            val signatureBytes = try {
                Base64.decode(signature, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return sigFail(label, "signature is not base64",
                    "sigTextLen=${signature.length}", data = dataBytes)
            }
            try {
                // Ed25519Verify signals a mismatch only by throwing GeneralSecurityException;
                // returning normally means the signature matched.
                Ed25519Verify(publicKeyBytes).verify(signatureBytes, dataBytes)
            } catch (e: GeneralSecurityException) {
                return sigFail(label, "signature mismatch",
                    "cause=${e.message}", data = dataBytes, sigLen = signatureBytes.size)
            }
            return BGWSignatureVerdict.OK
        }
        return sigFail(label, "public key missing", "", data = dataBytes)
    }

    // 验签 fail 統一入口：记录 data 的 sha256 前缀 + 长度 + 签名长度，返回失败 verdict。
    private fun sigFail(
        label: String,
        reason: String,
        detail: String,
        data: ByteArray? = null,
        sigLen: Int? = null,
    ): BGWSignatureVerdict {
        val dataLen = data?.size
        val sha = data?.let { sha256Prefix(it) }
        // Only the length and a hash prefix of data are logged, never the payload.
        BGWOfflineLog.d("[SIG] verify fail label=$label reason=$reason $detail dataLen=$dataLen dataSha256=$sha sigLen=$sigLen")
        return BGWSignatureVerdict.failure(reason, dataLen, sha, sigLen)
    }

    // SHA-256 摘要前 8 字节的十六进制串。
    private fun sha256Prefix(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Eight digest bytes give 16 lowercase hex characters. A negative byte such as -1 formats
        // as "ff".
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    // 把公钥文本（PEM 包的公钥 或 直接 Base64）解成 **32 字节裸公钥**。
    // tink 的 Ed25519Verify 只收裸公钥；DER/SPKI（12 字节头 + 32 字节公钥 = 44 字节）
    // 直接喂不进去。兼容两种形式：
    //   1) 裸公钥（32 字节）。
    //   2) DER/SPKI（12 字节 Ed25519 头 + 32 字节）—— 去掉前 12 字节。
    // 解不出（非法 Base64 / 长度不符）返回 null → 走 verify 的 fail-closed 分支。
    fun parsePublicKey(raw: String): ByteArray? {
        val decoded = decodeKey(raw) ?: return null
        // 12 header bytes + 32 key bytes = 44, the only accepted length besides 32.
        val spkiLen = ED25519_SPKI_PREFIX.size + RAW_KEY_BYTES
        return when {
            // 裸公钥：就是 32 字节，原样给 tink。
            decoded.size == RAW_KEY_BYTES -> decoded
            // DER/SPKI：12 字节 Ed25519 头完全匹配才剥掉；头对不上说明不是 Ed25519 SPKI
            // （例如别的曲线/算法），fail-closed，绝不当裸公钥硬切前 12 字节喂验签。
            decoded.size == spkiLen &&
                decoded.copyOfRange(0, ED25519_SPKI_PREFIX.size).contentEquals(ED25519_SPKI_PREFIX) ->
                decoded.copyOfRange(ED25519_SPKI_PREFIX.size, spkiLen)
            else -> {
                BGWOfflineLog.d("[SIG] Ed25519 public key parse failed: decodedLen=${decoded.size} " +
                    "(expected 32 raw or $spkiLen SPKI with Ed25519 OID)")
                null
            }
        }
    }

    // PEM 解出 Base64 体，或裸 Base64 直接解。Base64 非法（IllegalArgumentException）返回 null。
    private fun decodeKey(raw: String): ByteArray? {
        var key = raw.trim()
        if (key.contains("BEGIN")) {
            // Any text containing "BEGIN" is treated as PEM. Lines starting with "-----" are
            // dropped and the remaining lines are joined into one Base64 body.
            key = key.lineSequence()
                .filterNot { it.startsWith("-----") }
                .joinToString("")
        }
        return try {
            Base64.decode(key, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            BGWOfflineLog.d("[SIG] public key base64 decode failed: bodyLen=${key.length} cause=${e.message}")
            null
        }
    }
}
