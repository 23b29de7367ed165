/*
 * Tests manifest signature checking and its effect on the resolver table, using Ed25519 key pairs
 * made with Tink. A manifest can be per-app, with each app signed under its own key, or a single
 * signed envelope or app payload checked against the "apps" key or the app's key. A failure in one
 * app drops only that app, while a fatal result publishes nothing, and turning verification off
 * reports SKIPPED. The last test checks which public key encodings are accepted.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import com.google.crypto.tink.subtle.Base64
import com.google.crypto.tink.subtle.Ed25519Sign
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BGWOfflineSignatureVerifierTest {

  private val shopKey = Ed25519Sign.KeyPair.newKeyPair()
  private val mallKey = Ed25519Sign.KeyPair.newKeyPair()
  /**
   * The runtime starts with no app configs, yet the tests still expect the resolver table to list
   * the manifest's apps.
   */
  private val components = BGWOffline25Runtime.start(RuntimeEnvironment.getApplication(), emptyList())
  private val shopData = """{"appId": "shop", "biz": [{"bizId": "cart", "entries": ["https://shop.test/cart"]}]}"""
  private val mallData = """{"appId": "mall", "biz": [{"bizId": "home", "entries": ["https://mall.test/"]}]}"""
  private val envelopeData = """{"apps": {"shop": $shopData, "mall": $mallData}}"""

  private fun key(pair: Ed25519Sign.KeyPair) = Base64.encode(pair.publicKey)

  /**
   * The signature covers the data string's bytes exactly as embedded, and it is Base64-encoded
   * next to it.
   */
  private fun signed(pair: Ed25519Sign.KeyPair, data: String) =
    JSONObject().put("data", data).put("signature", Base64.encode(Ed25519Sign(pair.privateKey).sign(data.toByteArray())))

  private fun tableApps() = components.resolver.tableSnapshot().entries.map { it.appId }

  @Test
  fun perAppManifestFeedsTheTableAndABadSignatureFailsOnlyItsApp() {
    val keys = mapOf("shop" to key(shopKey), "mall" to key(mallKey))
    val good = JSONObject().put("shop", signed(shopKey, shopData)).put("mall", signed(mallKey, mallData))
    assertSame(BGWSignatureReport.OK, components.loadManifest(JSONObject().put("apps", good).toString(), true, keys))
    assertEquals(listOf("shop", "mall"), tableApps())
    assertEquals(mapOf("shop" to 1, "mall" to 1), components.manifestBizCounts)

    // mall is signed with shop's key, so only mall fails; "old" has no signature and a disabled
    // status, and it is not listed as a failure.
    val bad = JSONObject()
      .put("shop", signed(shopKey, shopData))
      .put("mall", signed(shopKey, mallData))
      .put("old", JSONObject().put("data", "{}").put("status", "disabled"))
    val report = components.loadManifest(JSONObject().put("apps", bad).toString(), true, keys)
    assertEquals(mapOf("mall" to "signature mismatch"), report.failedApps)
    assertEquals("mall: signature mismatch", report.verdict.reason)
    assertEquals(listOf("shop"), tableApps())
  }

  @Test
  fun envelopeAndSingleAppManifestsVerifyWithTheirKeys() {
    // The envelope is checked against the "apps" key, and the bare shop payload against shop's
    // key, which it finds by the appId inside the data.
    val keys = mapOf("apps" to key(mallKey), "shop" to key(shopKey))
    assertSame(BGWSignatureReport.OK, components.loadManifest(signed(mallKey, envelopeData).toString(), true, keys))
    assertEquals(listOf("shop", "mall"), tableApps())
    // Each load replaces the table, so after the single-app manifest only shop remains.
    assertSame(BGWSignatureReport.OK, components.loadManifest(signed(shopKey, shopData).toString(), true, keys))
    assertEquals(listOf("shop"), tableApps())
  }

  @Test
  fun fatalManifestsPublishNothingAndVerificationOffIsSkipped() {
    val keys = mapOf("apps" to key(mallKey), "shop" to key(shopKey))
    // The fatal cases are input that isn't JSON, an empty apps map, an envelope signed with the
    // wrong key, and a signed payload that names no appId.
    val fatal = listOf(
      "not json",
      """{"apps": {}}""",
      signed(shopKey, envelopeData).toString(),
      signed(shopKey, """{"biz": []}""").toString(),
    )
    for (raw in fatal) assertTrue(raw, components.loadManifest(raw, true, keys).fatal)
    // With verification off, even input that isn't JSON is SKIPPED rather than fatal, and because
    // no fatal load published anything, the table is still not ready.
    assertSame(BGWSignatureReport.SKIPPED, components.loadManifest("not json", false, keys))
    assertFalse(components.resolver.isTableReady)
    assertTrue(BGWOfflineSignatureVerifier.verify("not json", false, keys).skipped)
  }

  @Test
  fun publicKeyIsAcceptedRawPemAndAsEd25519SpkiOnly() {
    val manifest = signed(shopKey, shopData).toString()
    // Wraps the raw key in the SPKI header that the test name calls Ed25519, so the same key can
    // be tried raw, DER-wrapped and PEM-wrapped.
    val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + shopKey.publicKey
    val pem = "-----BEGIN PUBLIC KEY-----\n${Base64.encode(spki)}\n-----END PUBLIC KEY-----\n"
    for (publicKey in listOf(key(shopKey), pem, Base64.encode(spki))) {
      assertSame(BGWSignatureVerdict.OK, BGWOfflineSignatureVerifier.verify(manifest, true, mapOf("shop" to publicKey)))
    }
    // X25519's OID (1.3.101.110) in an otherwise identical header.
    spki[8] = 0x6e
    val refused = BGWOfflineSignatureVerifier.verify(manifest, true, mapOf("shop" to Base64.encode(spki)))
    // Failures are reported as the app id, a colon, and the message.
    assertEquals("shop: public key could not be parsed", refused.reason)
  }
}
