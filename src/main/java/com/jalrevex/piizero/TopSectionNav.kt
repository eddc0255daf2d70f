/*
 * Lists the five top-level sections, each with its display label.
 */
package com.jalrevex.piizero

enum class TopSectionNav(val label: String) {
    DOCUMENTS("Documents"),
    BATCH("Batch"),
    FIREWALL("Firewall"),
    AUDIT_LOG("Audit Log"),
    APPS("Apps")
}
