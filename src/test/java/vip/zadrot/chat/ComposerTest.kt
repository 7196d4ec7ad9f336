/*
 * Drives the composer and rendered messages through Compose semantics under Robolectric with
 * native graphics. It covers the format bar that wraps a selection in markup, cut, paste and link
 * insertion, rendering of markup sent by the stub, password-encrypted text, and @mention
 * suggestions. Private AppDriver extensions find the editable field and set a selection through
 * its SetSelection action. They also scroll the wide format bar before tapping a button, and fire
 * link annotations through their own click actions. Assertions read the field's EditableText and
 * the AnnotatedString of rendered text, so they check markup, spans and link targets rather than
 * pixels.
 */
package vip.zadrot.chat

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.zadrot.chat.data.Crypto
import vip.zadrot.chat.ui.DecryptCache

/** Jobs 14-16: the selection format bar and formatted messages, encrypted text, @mentions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ComposerTest {
    /**
     * The field is the first node that offers SetSelection.
     */
    private fun AppDriver.field() = nodes().map { it.second }.first { SemanticsActions.SetSelection in it.config }
    private fun AppDriver.input() = field().config[SemanticsProperties.EditableText].text

    /**
     * Offsets are character positions with an exclusive end: (0, 5) in "hello world" selects
     * "hello".
     */
    private fun AppDriver.select(start: Int, end: Int) {
        field().config[SemanticsActions.SetSelection].action!!.invoke(start, end, false)
        idle(600)   // the format bar slides in
    }

    /** The rendered text (unmerged node) that contains [part], with its root. */
    private fun AppDriver.textNode(part: String) = nodes().map { it.first }.distinct().flatMap { r ->
        r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).map { r to it }
    }.last { (_, n) -> n.config.getOrNull(SemanticsProperties.Text)?.any { part in it.text } == true }

    /**
     * Returns the first string of that node containing part, so its span styles and link
     * annotations can be inspected.
     */
    private fun AppDriver.rendered(part: String): AnnotatedString =
        textNode(part).second.config[SemanticsProperties.Text].first { part in it.text }

    /**
     * Clicks the link (spoiler, lock, URL) over [part] of a rendered text through the link's own click
     * action: Robolectric's hit test misses the path-clipped link boxes Text puts over link ranges.
     */
    private fun AppDriver.clickLink(part: String) {
        waitFor(part)
        val node = textNode(part).second
        val s = node.config[SemanticsProperties.Text].first { part in it.text }
        // Picks the link annotation whose range covers the first character of part.
        val i = s.getLinkAnnotations(0, s.length).indexOfFirst { s.text.indexOf(part) in it.start until it.end }
        // The node's clickable children are taken in the same order as its link annotations, so
        // the i-th one is that link's box.
        node.children.filter { SemanticsActions.OnClick in it.config }[i].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Taps a button of the format bar (wider than the phone), first swiping it into view. */
    private fun AppDriver.tapBar(label: String): AppDriver {
        // The first horizontally scrollable node is taken as the format bar.
        val bar = nodes().map { it.second }.first { SemanticsProperties.HorizontalScrollAxisRange in it.config }
        val at = findOrNull(label, exact = true)!!.second
        val (left, right) = at.positionInRoot.x to at.positionInRoot.x + at.size.width
        if (left < bar.boundsInRoot.left || right > bar.boundsInRoot.right) {
            // The bar scrolls by the distance from the button's centre to its own centre: a button
            // centred at 500 px in a bar centred at 200 px scrolls by 300.
            bar.config[SemanticsActions.ScrollBy].action!!.invoke((left + right) / 2 - bar.boundsInRoot.center.x, 0f)
            idle(600)
        }
        return tap(label, exact = true)
    }

    @Test
    fun selectionBarWrapsSelectionCutsPastesAndLinks() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        // The second argument finds the field by what it shows, first the placeholder and later
        // its current text.
        d.type("hello world", "Повідомлення")
        assertFalse("no bar without a selection", d.has("‹/›"))
        d.select(0, 5)
        d.tapBar("\uD835\uDC01")       // bold, the selection stays on the word
        assertEquals("**hello** world", d.input())
        d.tapBar("\uD835\uDC70")       // italic
        for (b in listOf("U̲", "S̶", "‹/›", "\uD83D\uDC41")) d.tapBar(b)  // underline, strike, mono, spoiler
        // Each later style wraps the still-selected word itself, so its markers land inside the
        // earlier ones: bold and italic merge into *** outermost, and the spoiler bars sit closest
        // to the word.
        assertEquals("***__~~`||hello||`~~__*** world", d.input())

        d.type("hello world", "hello")
        d.select(6, 11)
        d.tapBar("Вирі")
        // Cutting "world" at 6..11 leaves "hello" with its trailing space.
        assertEquals("hello ", d.input())
        d.select(0, 5)
        d.tapBar("Встав")      // the cut word replaces the selection
        assertEquals("world ", d.input())

        d.select(0, 5)
        // The link button opens a dialog for the address; confirming wraps the selection as
        // [text](url).
        d.tapBar("\uD83D\uDD17").waitFor("Вставить ссылку")
        d.type("https://example.org", "https://")
        d.tap("Вставить", exact = true)
        assertEquals("[world](https://example.org) ", d.input())
    }

    @Test
    fun sentMarkupRendersStylesLinksAndSpoilers() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        // One message mixes every markup kind with a javascript: link and a relative /rules link,
        // to check which links are accepted.
        stub.call(stub.login("admin"), "send_message", "message" to
            "**жир** *кур* __під__ ~~закр~~ `код` ||таємне|| [сайт](https://example.org) [зле](javascript:x) [тут](/rules) https://x.org/a")
        d.waitFor("жир кур")
        val s = d.rendered("жир кур")
        // Markers are stripped and spoiler text stays in the string, but the javascript: link is
        // left as literal markup.
        assertEquals("жир кур під закр код таємне сайт [зле](javascript:x) тут https://x.org/a", s.text)
        // A word's styles are the span styles whose range covers its first character.
        fun styleOf(word: String) = s.spanStyles.filter { s.text.indexOf(word) in it.start until it.end }.map { it.item }
        assertTrue(styleOf("жир").any { it.fontWeight == FontWeight.Bold })
        assertTrue(styleOf("кур").any { it.fontStyle == FontStyle.Italic })
        assertTrue(styleOf("під").any { it.textDecoration == TextDecoration.Underline })
        assertTrue(styleOf("закр").any { it.textDecoration == TextDecoration.LineThrough })
        assertTrue(styleOf("код").any { it.fontFamily == FontFamily.Monospace })
        val links = s.getLinkAnnotations(0, s.length).associate { s.text.substring(it.start, it.end) to it.item }
        assertEquals("https://example.org", (links["сайт"] as LinkAnnotation.Url).url)
        // The relative /rules link is resolved against the stub's base.
        assertEquals("${stub.base}rules", (links["тут"] as LinkAnnotation.Url).url)
        assertEquals("https://x.org/a", (links["https://x.org/a"] as LinkAnnotation.Url).url)
        // The spoiler carries a Clickable annotation rather than a URL, so a tap reveals it in
        // place.
        assertTrue(links["таємне"] is LinkAnnotation.Clickable)

        // A tap on the hidden spoiler reveals it; a tap on a link opens it.
        d.clickLink("таємне")
        // The message is read again after the tap; once revealed, no Clickable annotation remains.
        assertNull(d.rendered("жир кур").let { r -> r.getLinkAnnotations(0, r.length).firstOrNull { it.item is LinkAnnotation.Clickable } })
        d.clickLink("сайт")
        // Started activities are drained until the VIEW intent the link fired.
        val opened = generateSequence { shadowOf(d.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://example.org", opened.dataString)
    }

    @Test
    fun encryptedTextOpensOnlyWithItsPassword() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        d.type("таємниця", "Повідомлення")
        d.select(0, 8)
        // The lock button first asks for confirmation, and then for a password.
        d.tapBar("\uD83D\uDD12").waitFor("Зашифровать сообщение")
        d.tap("Вставить", exact = true).waitFor("Задайте пароль")
        d.type("pw-1", "Пароль").tap("Вставить", exact = true)
        d.waitUntil(what = "cipher in the composer") { d.input().startsWith("🔒") }
        // The regex's first group is the payload, later used as the key into DecryptCache.
        val payload = Crypto.LOCK_REGEX.find(d.input())!!.groupValues[1]
        d.tap("Надіслати", exact = true).waitFor("🔒 зашифровано")
        // The plaintext appears nowhere on screen once the cipher is sent.
        assertFalse(d.allText().contains("таємниця"))

        d.clickLink("🔒 зашифровано")
        d.waitFor("Прочитати зашифроване").type("wrong", "Пароль").tap("Прочитати", exact = true)
        d.waitFor("Невірний пароль")
        // The same password field is found again by its label, and the right password replaces the
        // wrong one.
        d.type("pw-1", "Пароль").tap("Прочитати", exact = true)
        d.waitFor("🔓 таємниця")
        // A successful decrypt stores the plaintext under the payload.
        assertEquals("таємниця", DecryptCache.get(payload))
    }

    @Test
    fun atMentionOffersMatchingNamesAndTapInsertsIt() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        // This @ follows letters, so no suggestion list opens.
        d.type("mail@me", "Повідомлення")
        assertFalse("an @ inside a word is no mention", d.has("@medic_main"))
        // A word-initial "@me" lists names matching "me", which leaves out admin.
        d.type("привіт @me", "mail@me")
        d.waitFor("@medic_main")
        assertFalse(d.has("@admin"))
        d.tap("@medic_main")
        // The tap inserts the full name followed by a space.
        assertEquals("привіт @medic_main ", d.input())
    }
}
