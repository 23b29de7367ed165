/*
 * Checks BGWOfflineEntryPath.normalize on worked URLs: surrounding spaces, scheme, host, query and
 * a plain fragment are dropped, a hash route is kept without its own query, and some segments
 * become :id.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import org.junit.Assert.assertEquals
import org.junit.Test

class BGWOfflineEntryPathTest {

  @Test
  fun normalizeDropsSchemeHostAndQueryKeepsRoutesAndMasksDynamicSegments() {
    assertEquals("/", BGWOfflineEntryPath.normalize("https://shop.test?x=1"))
    assertEquals("/Cart/list/", BGWOfflineEntryPath.normalize(" https://shop.test/Cart/list/?id=5#top "))
    assertEquals(
      "/i.html#/order/:id/:id",
      BGWOfflineEntryPath.normalize("https://shop.test/i.html?a=1#/order/0x1F/123?tab=2"),
    )
    // The UUID and the 16-digit hex segment become :id, while the short hex "deadbeef" and the
    // bare "0x" stay as written.
    assertEquals(
      "/u/:id/:id/deadbeef/0x",
      BGWOfflineEntryPath.normalize("/u/550e8400-e29b-41d4-a716-446655440000/0123456789abcdef/deadbeef/0x"),
    )
    // A 201-character path comes back as 128 characters: the leading slash plus 127 letters.
    val long = BGWOfflineEntryPath.normalize("https://shop.test/" + "x".repeat(200))
    assertEquals("/" + "x".repeat(127), long)
  }
}
