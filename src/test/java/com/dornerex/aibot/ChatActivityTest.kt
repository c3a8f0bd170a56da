package com.dornerex.aibot

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * The path is relative, so the tests have to run with the project root as the working
     * directory.
     */
    private val server = StubServer(File("stubs/accounts.txt"))
    private val controller = Robolectric.buildActivity(ChatActivity::class.java)

    @Before
    fun setUp() {
        // The server starts before the activity, so its first connection attempt can find it.
        server.start()
        controller.setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun type(id: Int, s: String) = view<EditText>(id).setText(s)
    private fun spinner() = view<Spinner>(R.id.model_spinner)
    /**
     * Each child of chat_history is a TextView bubble. User messages and replies are in order, so
     * the first reply is at index 1.
     */
    private fun history() = view<LinearLayout>(R.id.chat_history).run { (0 until childCount).map { (getChildAt(it) as TextView).text.toString() } }

    // One UI task at a time, so that passing states are seen.
    private fun waitFor(what: String, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("no $what: " + text(R.id.status))
            // When the looper is idle, a 10 ms sleep lets background threads post. Otherwise
            // exactly one task runs, so short states such as "Thinking…" are caught before later
            // tasks replace them.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    private fun signIn(password: String = "analytical-engine") {
        waitFor("connection") { text(R.id.status).startsWith("Connected") }
        type(R.id.login_email, "ada@example.com")
        type(R.id.login_password, password)
        view<Button>(R.id.login_button).performClick()
        // A wrong password gets no model list, so the caller waits for the refusal itself.
        if (password == "analytical-engine") waitFor("models") { shown(R.id.model_spinner) }
    }

    private fun send(message: String) {
        type(R.id.input, message)
        view<Button>(R.id.send).performClick()
    }

    /**
     * An empty status means the reply has finished. count includes the user's messages.
     */
    private fun reply(count: Int) = waitFor("reply") { history().size == count && text(R.id.status) == "" }

    @Test
    fun opensOnSignInAndRefusesEmptyFieldsWithoutTheServer() {
        assertTrue(shown(R.id.login_panel) && !shown(R.id.chat_panel))
        type(R.id.login_email, "ada@example.com")
        view<Button>(R.id.login_button).performClick()
        assertEquals("Enter an email and password.", text(R.id.login_message))
        assertTrue(view<Button>(R.id.login_button).isEnabled)  // off once the client is called
    }

    @Test
    fun signInRefusesAWrongPasswordThenOpensTheChat() {
        signIn("wrong")
        waitFor("refusal") { text(R.id.login_message) == "Wrong email or password." }
        signIn()
        assertTrue(shown(R.id.chat_panel) && !shown(R.id.login_panel))
        assertEquals("", text(R.id.login_password))
        assertEquals("Signed in as ada@example.com", text(R.id.status))
    }

    @Test
    fun listsTheModelsAndSelectsOne() {
        signIn()
        // The order is the server's model order.
        assertEquals(listOf("Echo Small", "Echo Large", "Oracle XL"), (0..2).map { spinner().getItemAtPosition(it) })
        spinner().setSelection(1)
        waitFor("model choice") { text(R.id.status) == "Model: Echo Large" }
    }

    @Test
    fun streamsAReplyAfterTheThinkingState() {
        signIn()
        send("hello there")
        assertEquals(listOf("hello there"), history())
        waitFor("thinking") { text(R.id.status) == "Thinking…" }
        // The reply arrives one word at a time with its trailing space, so the first chunk is "You
        // ".
        waitFor("first chunk") { history().getOrNull(1) == "You " }
        reply(2)
        // "hello there" is 2 words, and the model is Echo Small because no other was chosen.
        assertEquals("You said: hello there. That is 2 words. Echo Small wrote this reply.", history()[1])
        send("again")
        reply(4)  // the next reply opens a bubble of its own
    }

    @Test
    fun showsAFailedReply() {
        signIn()
        spinner().setSelection(2)
        waitFor("model choice") { text(R.id.status) == "Model: Oracle XL" }
        send("anyone there?")
        waitFor("failure") { history() == listOf("anyone there?", "Oracle XL is down for maintenance.") }
    }

    @Test
    fun showsAnErrorWhileChattingAndGoesOn() {
        signIn()
        send("€".repeat(4000))  // 12000 bytes, over Protocol.MAX_STRING_LEN
        // Reading the oversized field fails on the server, which answers with an error that shows
        // up as the second bubble.
        waitFor("error") { history().getOrNull(1) == "PacketIn: bad string length 12000." }
        send("still there?")
        reply(4)
    }

    @Test
    fun signOutClearsTheHistory() {
        signIn()
        send("hello")
        reply(2)
        view<Button>(R.id.sign_out).performClick()
        waitFor("sign-in panel") { shown(R.id.login_panel) }
        assertEquals("Signed out.", text(R.id.login_message))
        assertEquals(emptyList<String>(), history())
        assertTrue(!shown(R.id.model_spinner))
    }

    @Test
    fun retriesWhenTheServerGoesAwayAndReconnects() {
        signIn()
        server.stop()
        // The disconnect is shown on the sign-in panel.
        waitFor("disconnect") { text(R.id.login_message) == "Disconnected — retrying…" }
        assertTrue(shown(R.id.login_panel))
        server.start()
        waitFor("reconnect") { text(R.id.login_message) == "Connected — sign in to chat." }
        assertEquals("Connected to aibot-server.example:2502 (protocol 1)", text(R.id.status))
    }

    @Test
    fun speaksTheReplyAndANewMessageStopsIt() {
        val writes = AtomicInteger()
        val release = CountDownLatch(1)
        // On the speech thread: the first sentence holds it until released.
        ShadowAudioTrack.addAudioDataListener { _, pcm, format ->
            assertEquals(24000, format.sampleRate)
            assertTrue(pcm.size > 1000 && pcm.any { it != 0.toByte() })
            if (writes.incrementAndGet() == 1) release.await(5, TimeUnit.SECONDS)
        }
        signIn()
        send("Hello")
        reply(2)
        waitFor("speech") { writes.get() == 1 }
        send("Stop")  // its reply is not let onto the UI thread here
        release.countDown()
        // This gives any further sentence time to be written before the count is checked.
        Thread.sleep(500)
        assertEquals(1, writes.get())  // the first reply's other sentences were dropped
    }

    @Test
    fun espeakGivesIpaForEnglish() {
        EspeakPhonemizer.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf("həlˈoʊ wˈɜːld", "hˈaʊ ɑːɹ juː"), EspeakPhonemizer.phonemize("Hello world, how are you?"))
    }

    @Test
    fun packetInRejectsABadStringLength() {
        // There are two bad lengths: -1, and 5 with only 4 bytes after it. Both must throw
        // IllegalArgumentException.
        for (fields in listOf(PacketOut(1).writeInt32(-1), PacketOut(1).writeInt32(5).writeInt32(0))) {
            assertThrows(IllegalArgumentException::class.java) { PacketIn(fields.toByteArray(), 8).readStringLengthFirst() }
        }
    }
}
