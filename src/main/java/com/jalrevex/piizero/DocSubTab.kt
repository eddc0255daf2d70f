/*
 * Four document sub-tabs, each carrying its own label text.
 */
package com.jalrevex.piizero

enum class DocSubTab(val label: String) {
    OVERVIEW("Overview"),
    REDACTED("Redacted"),
    AUDIT("Audit"),
    PEEK("Peek")
}
