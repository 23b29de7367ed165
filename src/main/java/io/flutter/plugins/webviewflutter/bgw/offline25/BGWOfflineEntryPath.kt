/*
 * Turns an entry URL into a stable path key. It drops the scheme and host and strips the query. A
 * fragment that starts with "/" is kept as a route. Dynamic segments in both the path and that
 * route become ":id" through normalizeSegments and isDynamic, the two are joined with "#", and the
 * result is capped at MAX_LENGTH. The code keeps no state, so calls can come in any order.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import kotlin.jvm.JvmStatic

/**
 * 入口 path 归一化：
 * - 仅取 URL 非 host 部分（`scheme://host` 之后），大小写敏感，去掉 query；
 * - 每个段若为数字 / `0x` 十六进制 / ≥16 连续 hex / UUID，归一化成 `:id`；以 `/` 开头的
 *   `#fragment` 路由同样逐段替换并以 `#` 拼在 path 之后，其它 fragment 丢弃；
 * - trim，统一 `/` 分隔，截 128 字符（超限取前 128）；scheme 缺失时整串按 path 处理。
 */
object BGWOfflineEntryPath {

  const val MAX_LENGTH: Int = 128
  const val DYNAMIC_SEGMENT: String = ":id"

  @JvmStatic
  fun normalize(url: String): String {
    val trimmed = url.trim()
    val afterScheme =
      if (trimmed.contains("://")) {
        val hostStart = trimmed.indexOf("://") + 3
        val rest = trimmed.substring(hostStart)
        val slash = rest.indexOfAny(charArrayOf('/', '?', '#'))
        // When nothing follows the host, the path is empty here and becomes "/" further down.
        if (slash < 0) "" else rest.substring(slash)
      } else {
        // scheme 缺失：整串当成 path + query + fragment
        trimmed
      }

    // 拆 fragment：前端路由常写在 fragment 里（如 index.html#/order），同样走
    // `normalizeSegments` 把动态段替换；不以 `/` 开头的 fragment 不进入结果。
    val fragmentIdx = afterScheme.indexOf('#')
    val pathPart = if (fragmentIdx < 0) afterScheme else afterScheme.substring(0, fragmentIdx)
    val fragment =
      if (fragmentIdx < 0) "" else afterScheme.substring(fragmentIdx + 1)

    // The query is cut only after the fragment has been split off, so a "?" inside the fragment
    // cannot shorten the path.
    val pathOnly = pathPart.substringBefore('?')
    val normalizedPath = normalizeSegments(pathOnly)
    // 路径为空（如 `https://host` 无 path）时统一成单个 `/`。
    val base = if (normalizedPath.isEmpty()) "/" else normalizedPath

    // fragment 路由只在 fragment 以 `/` 起始时把它也作为 path 段。
    val fragPathPortion =
      if (fragment.startsWith("/")) normalizeSegments(fragment.substringBefore('?')) else ""
    val finalPath = if (fragPathPortion.isEmpty()) base else "$base#$fragPathPortion"

    // The cut keeps the first 128 characters, so it can fall in the middle of a segment, a ":id",
    // or the "#route" part.
    return if (finalPath.length <= MAX_LENGTH) finalPath else finalPath.take(MAX_LENGTH)
  }

  /**
   * split keeps empty segments, so a leading slash, a trailing slash and doubled slashes all
   * survive the join unchanged.
   */
  private fun normalizeSegments(path: String): String =
    path.split('/').joinToString("/") { seg -> if (isDynamic(seg)) DYNAMIC_SEGMENT else seg }

  /**
   * Examples: "0x" on its own is not dynamic because it needs more than 2 characters, "deadbeef"
   * has too few hex characters, and "0123456789abcdef" has exactly 16 and counts as dynamic.
   */
  internal fun isDynamic(segment: String): Boolean {
    if (segment.isEmpty()) return false
    // 纯数字
    if (segment.all { it in '0'..'9' }) return true
    // 0x 十六进制
    if ((segment.startsWith("0x") || segment.startsWith("0X")) &&
      segment.length > 2 &&
      segment.substring(2).all(::isHex)
    ) {
      return true
    }
    // ≥16 连续 hex
    if (segment.length >= 16 && segment.all(::isHex)) return true
    // UUID 8-4-4-4-12
    if (UUID_PATTERN.matches(segment)) return true
    return false
  }

  private fun isHex(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

  private val UUID_PATTERN =
    Regex(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )
}
