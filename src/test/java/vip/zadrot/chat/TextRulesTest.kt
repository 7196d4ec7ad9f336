/*
 * Exercises the text rules without a server. Crypto payloads are encrypted, decrypted and tampered
 * with, TextFormatting edits are compared as whole TextFieldValue objects so text and selection
 * are both checked, and ChatViewModel turns its input into mention queries. assertSame marks the
 * refusal cases, where the edit hands back the very instance it was given.
 */
package vip.zadrot.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.zadrot.chat.data.Crypto
import vip.zadrot.chat.ui.ChatViewModel
import vip.zadrot.chat.ui.TextFormatting

/** The rules under jobs 14-16: Crypto, the composer's markup edits, @mention parsing, the 500-character cap. */
@RunWith(RobolectricTestRunner::class)
class TextRulesTest {
    /**
     * The end defaults to start, so two arguments give a collapsed cursor rather than a selection.
     */
    private fun tf(text: String, start: Int, end: Int = start) = TextFieldValue(text, TextRange(start, end))

    @Test
    fun cryptoRoundTripsAndRejectsWrongPasswordOrTamperedPayload() {
        val payload = Crypto.encrypt("зустріч о 18:00 🎯", "пароль")
        assertEquals("зустріч о 18:00 🎯", Crypto.decrypt(payload, "пароль"))
        assertNull(Crypto.decrypt(payload, "Пароль"))
        // Flipping one character of the ciphertext breaks the GCM tag.
        val i = payload.length - 5
        // Swapping to 'A', or to 'B' when the character already is 'A', guarantees the character
        // really changes.
        val tampered = payload.substring(0, i) + (if (payload[i] == 'A') 'B' else 'A') + payload.substring(i + 1)
        assertNull(Crypto.decrypt(tampered, "пароль"))
        assertNull(Crypto.decrypt("not base64 at all!", "пароль"))
        // Fresh salt and IV each time; the wrapped form is what messages carry.
        assertNotEquals(payload, Crypto.encrypt("зустріч о 18:00 🎯", "пароль"))
        assertEquals(payload, Crypto.LOCK_REGEX.find("до 🔒$payload🔓 після")!!.groupValues[1])
    }

    @Test
    fun formatWrapsSelectionAndKeepsItSelected() {
        // "ell" at 1..4 gains two-character markers on each side, so the selection moves right by
        // 2 to 3..6.
        assertEquals(tf("h**ell**o", 3, 6), TextFormatting.applyFormat(tf("hello", 1, 4), "bold"))
        // A backwards selection acts like a forward one.
        assertEquals(tf("h||ell||o", 3, 6), TextFormatting.applyFormat(tf("hello", 4, 1), "spoiler"))
        val markers = mapOf("italic" to "*", "underline" to "__", "strike" to "~~", "mono" to "`")
        for ((type, m) in markers) assertEquals("${m}hi$m", TextFormatting.applyFormat(tf("hi", 0, 2), type).text)
        // With nothing selected the markers go around the cursor.
        assertEquals(tf("a****b", 3), TextFormatting.applyFormat(tf("ab", 1), "bold"))
        val v = tf("hello", 1, 4)
        // An unknown format type returns the input instance untouched.
        assertSame(v, TextFormatting.applyFormat(v, "blink"))
    }

    @Test
    fun insertAndLinkReplaceTheSelection() {
        // The emoji is two UTF-16 units, so after replacing "bc" at 1..3 the cursor lands at 1 + 2
        // = 3.
        assertEquals(tf("a😀d", 3), TextFormatting.insertText(tf("abcd", 1, 3), "😀"))
        assertEquals(tf("see [docs](https://x.org)", 25), TextFormatting.applyLink(tf("see docs", 4, 8), "https://x.org"))
        assertEquals("[https://x.org](https://x.org)", TextFormatting.applyLink(tf("", 0), "https://x.org").text)
    }

    @Test
    fun editsPastFiveHundredCharactersAreRefused() {
        val full = tf("x".repeat(497), 0, 3)
        // 497 + 2 × 2 = 501 is over the cap, while italic's 497 + 2 = 499 passes.
        assertSame(full, TextFormatting.applyFormat(full, "bold"))        // 501
        assertEquals(499, TextFormatting.applyFormat(full, "italic").text.length)
        val atEnd = tf("x".repeat(497), 497)
        assertSame(atEnd, TextFormatting.insertText(atEnd, "abcd"))
        // 497 + 3 = 500 is accepted, so the cap includes 500 itself.
        assertEquals(500, TextFormatting.insertText(atEnd, "abc").text.length)
    }

    @Test
    fun mentionQueryFindsTheWordAfterAtAndMentionReplacesIt() {
        System.setProperty("chat.base", "http://127.0.0.1:9/")   // nothing listens: no backend needed
        val vm = ChatViewModel(ApplicationProvider.getApplicationContext())
        fun query(v: TextFieldValue): String? { vm.onInputChange(v); return vm.mentionQuery() }
        assertEquals("bo", query(tf("hi @bo", 6)))
        assertEquals("", query(tf("@", 1)))
        assertEquals("b", query(tf("hi @box", 5)))               // up to the cursor
        assertNull(query(tf("mail@bo", 7)))                      // @ inside a word
        assertNull(query(tf("hi @bo x", 8)))                     // whitespace after the name
        assertNull(query(tf("hi @bo", 4, 6)))                    // a selection
        assertNull(query(tf("@" + "a".repeat(31), 32)))          // longer than a name
        assertNull(query(tf("no mention", 10)))

        vm.onInputChange(tf("hi @box", 6))
        vm.applyMention("bob")
        // Cursor 6 gives query "bo"; "@bo" becomes "@bob " and the "x" after the cursor stays,
        // putting the cursor at 3 + 5 = 8.
        assertEquals(tf("hi @bob x", 8), vm.input)
        val long = tf("x".repeat(495) + " @b", 498)
        vm.onInputChange(long)
        // Replacing "@b" (2) with "@bobby " (7) takes 498 to 503, so the input stays as it was.
        vm.applyMention("bobby")                                 // 503 characters: refused
        assertEquals(long, vm.input)
    }
}
