/*
 * Pairs a URL availability status string with its business id; NO_ENTRY carries no id.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

data class BGWUrlAvailability(
    val status: String,
    val bizId: String?
) {
    companion object {
        const val NO_ENTRY_STATUS = "no_entry"
        const val BIZ_PAUSED = "biz_paused"
        const val BIZ_USABLE = "biz_usable"
        val NO_ENTRY = BGWUrlAvailability(NO_ENTRY_STATUS, null)
    }
}
