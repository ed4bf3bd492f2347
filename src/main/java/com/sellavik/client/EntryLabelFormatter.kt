/*
 * Builds a bulleted entry label; a blank title falls back to the CID's first 16 characters.
 */
package com.sellavik.client

internal object EntryLabelFormatter : (IpfsOfflineStore.Entry) -> CharSequence {
    override fun invoke(entry: IpfsOfflineStore.Entry): CharSequence =
        "• ${entry.title.ifBlank { entry.cid.take(16) }}"
}
