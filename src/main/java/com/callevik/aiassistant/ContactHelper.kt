package com.callevik.aiassistant

import android.content.Context
import android.provider.ContactsContract
import java.io.IOException
import java.util.Locale

/**
 * Resolves a free-text contact name to a phone number by searching the device address book.
 * Matching considers display names containing/equal to the query case-insensitively and
 * returns the best match (exact > starts-with > contains).
 */
object ContactHelper {

    /**
     * @return a dial-ready phone number (digits only) for the contact, or null if the query is
     * empty, no contact matches or the number has no digits.
     */
    @Throws(IOException::class)
    fun getPhoneNumber(context: Context, contactName: String): String? {
        // Locale.ROOT keeps case folding independent of the device language.
        val query = contactName.trim().lowercase(Locale.ROOT)
        // A blank name returns null without querying contacts.
        if (query.isEmpty()) return null

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )

        // A null cursor from the provider is reported as no match.
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null, null
        ) ?: return null

        cursor.use { c ->
            val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // Starting at -1 with a strict > means non-matching rows (score -1) are never picked,
            // and on a tie the earlier row wins.
            var bestScore = -1
            var bestNumber: String? = null

            while (c.moveToNext()) {
                // Rows without a display name are skipped.
                val name = c.getString(nameIdx) ?: continue
                val display = name.lowercase(Locale.ROOT)
                val score = when {
                    display == query -> 3
                    display.startsWith(query) -> 2
                    display.contains(query) -> 1
                    else -> -1
                }
                if (score > bestScore) {
                    bestScore = score
                    // A null number stored here still counts as the best match and makes the
                    // result null.
                    bestNumber = c.getString(numIdx)
                }
            }

            // Only digits are kept, so "+1 (555) 010-0000" becomes "15550100000". A number with no
            // digits yields null.
            return bestNumber?.filter { it.isDigit() }?.takeIf { it.isNotBlank() }
        }
    }
}
