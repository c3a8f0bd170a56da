package com.dornerex.aibot

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * AIBot chat client: on launch (and whenever the session is lost) it shows a sign-in screen
 * asking for an email and password. Once connected and logged in, switches to the chat panel.
 */
class ChatActivity : Activity(), AIBotClient.Listener {

    companion object {
        // TODO: set to your AIBot server's public hostname or IP.
        private const val SERVER_HOST       = "aibot-server.example"
        private const val SERVER_PORT       = Protocol.default_protocol_port
        // Passed to AIBotClient; false keeps normal certificate checking.
        private const val ALLOW_INSECURE_TLS = false
    }

    private lateinit var loginPanel: LinearLayout
    private lateinit var loginEmail: EditText
    private lateinit var loginPassword: EditText
    private lateinit var loginButton: Button
    private lateinit var loginMessage: TextView

    private lateinit var chatPanel: LinearLayout
    private lateinit var statusView: TextView
    private lateinit var historyView: LinearLayout
    private lateinit var scrollView: ScrollView
    private lateinit var inputView: EditText
    private lateinit var modelSpinner: Spinner

    private lateinit var client: AIBotClient
    private lateinit var tts: KokoroTTS

    // Bubble currently being filled by the streaming response.
    private var streamingBubble: TextView? = null
    // Models currently offered by the server, in spinner order.
    private var models: List<AIBotClient.AIModel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        loginPanel    = findViewById(R.id.login_panel)
        loginEmail    = findViewById(R.id.login_email)
        loginPassword = findViewById(R.id.login_password)
        loginButton   = findViewById(R.id.login_button)
        loginMessage  = findViewById(R.id.login_message)
        chatPanel    = findViewById(R.id.chat_panel)
        statusView   = findViewById(R.id.status)
        historyView  = findViewById(R.id.chat_history)
        scrollView   = findViewById(R.id.chat_scroll)
        inputView    = findViewById(R.id.input)
        modelSpinner = findViewById(R.id.model_spinner)

        loginButton.setOnClickListener { signIn() }
        loginPassword.setOnEditorActionListener { _, _, _ -> if (loginButton.isEnabled) signIn(); true }
        findViewById<Button>(R.id.sign_out).setOnClickListener { client.logOut() }

        findViewById<Button>(R.id.send).setOnClickListener { send() }
        inputView.setOnEditorActionListener { _, _, _ -> send(); true }

        modelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Ignore positions outside the current model list.
                models.getOrNull(pos)?.let { client.selectModel(it.id) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        client = AIBotClient(SERVER_HOST, SERVER_PORT, this, ALLOW_INSECURE_TLS)
        client.start()

        // Start the text-to-speech engine.
        tts = KokoroTTS(this)
        tts.start()
    }

    override fun onDestroy() {
        tts.shutdown()
        client.stop()
        super.onDestroy()
    }

    override fun onPause() {
        // Cut off any speech still playing if the user leaves the app.
        tts.stopSpeaking()
        super.onPause()
    }

    // ---- Views ----

    private fun showLogin(message: String) {
        loginPanel.visibility = View.VISIBLE
        chatPanel.visibility  = View.GONE
        loginMessage.text     = message
        loginButton.isEnabled = true
    }

    private fun showChat() {
        loginPanel.visibility = View.GONE
        chatPanel.visibility  = View.VISIBLE
        // The email field is left filled so it is still there at the next sign-in.
        loginPassword.setText("")   // don't keep the secret in a field
    }

    private fun signIn() {
        // Only the email is trimmed, because spaces in a password are significant.
        val email    = loginEmail.text.toString().trim()
        val password = loginPassword.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            loginMessage.text = "Enter an email and password."
            return
        }
        // The button stays disabled until showLogin re-enables it after a failed login, a
        // disconnect or a sign-out, which blocks duplicate submissions.
        loginButton.isEnabled = false
        loginMessage.text     = "Signing in…"
        client.logIn(email, password)
        // Nudge the system to offer saving this login to the password manager.
        getSystemService(AutofillManager::class.java)?.commit()
    }

    // ---- Chat ----

    private fun send() {
        val text = inputView.text.toString().trim()
        // Blank input is ignored, and the field is cleared only after the message has been handed
        // to the client.
        if (text.isEmpty()) return
        addBubble(text, R.drawable.bubble_user, Gravity.END)
        // Clearing this before sending makes the first chunk of the next reply open a new
        // assistant bubble instead of appending to the previous reply.
        streamingBubble = null
        tts.stopSpeaking()   // interrupting with a new message cuts off the previous reply's speech
        client.sendChatMessage(text)
        inputView.setText("")
    }

    private fun addBubble(text: String, background: Int, gravity: Int): TextView {
        val bubble = TextView(this).apply {
            this.text = text
            setBackgroundResource(background)
            setTextColor(getColor(R.color.text))
            textSize = 16f
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(4)
            this.gravity = gravity
        }
        // Cap width so long replies wrap instead of spanning the screen.
        bubble.maxWidth = (resources.displayMetrics.widthPixels * 0.82f).toInt()
        historyView.addView(bubble, lp)
        scrollToBottom()
        return bubble
    }

    private fun scrollToBottom() {
        // Posting defers the scroll until the newly added bubble has been laid out, so fullScroll
        // reaches the new bottom.
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * At a density of 2.75, dp(14) is 38, because 38.5 is truncated.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---- AIBotClient.Listener (may be called off the UI thread; marshal to UI thread) ----

    override fun onConnected(serverProtocolVersion: Int) = runOnUiThread {
        statusView.text = "Connected to $SERVER_HOST:$SERVER_PORT (protocol $serverProtocolVersion)"
        // A connect while the chat panel is showing leaves the chat panel in place.
        if (chatPanel.visibility != View.VISIBLE) showLogin("Connected — sign in to chat.")
    }

    override fun onDisconnected(error: String?) = runOnUiThread {
        streamingBubble = null
        // With no error the text reads "Disconnected — retrying…".
        showLogin("Disconnected" + (if (error != null) ": $error" else "") + " — retrying…")
    }

    override fun onChatChunk(text: String) = runOnUiThread {
        // The first chunk of a reply creates the bubble lazily and later chunks append to it.
        // Every listener callback runs on the UI thread, so only that thread reads or writes
        // streamingBubble.
        val bubble = streamingBubble ?: addBubble("", R.drawable.bubble_assistant, Gravity.START)
            .also { streamingBubble = it }
        bubble.append(text)
        scrollToBottom()
        // Feed the chunk to streamed speech.
        tts.speakStreamed(text)
    }

    override fun onChatDone() = runOnUiThread {
        streamingBubble = null
        // This also clears the "Thinking…" indicator set by onThinking.
        statusView.text = ""
        tts.flushStreamed()  // speak any trailing partial sentence
    }

    override fun onChatFailed(msg: String) = runOnUiThread {
        streamingBubble = null
        addBubble(msg, R.drawable.bubble_failed, Gravity.START)
        tts.stopSpeaking()  // drop any speech queued for the failed reply
    }

    override fun onThinking(text: String) = runOnUiThread {
        // Only show an indicator, never the thinking text itself.
        statusView.text = "Thinking…"
    }

    /**
     * Storing the list keeps spinner positions aligned with models for onItemSelected. An empty
     * list hides the spinner instead of showing an empty one.
     */
    override fun onModelList(models: List<AIBotClient.AIModel>) = runOnUiThread {
        this.models = models
        if (models.isEmpty()) {
            modelSpinner.visibility = View.GONE
            return@runOnUiThread
        }
        val labels = models.map { it.name }
        modelSpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, labels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        modelSpinner.visibility = View.VISIBLE
    }

    override fun onInfo(msg: String) = runOnUiThread { statusView.text = msg }

    /**
     * Errors go to the chat history while chatting and to the login message otherwise.
     */
    override fun onError(msg: String) = runOnUiThread {
        if (chatPanel.visibility == View.VISIBLE) {
            addBubble(msg, R.drawable.bubble_failed, Gravity.START)
        } else {
            loginMessage.text = msg
        }
    }

    override fun onLoggedIn(email: String) = runOnUiThread {
        showChat()
        statusView.text = "Signed in as $email"
    }

    override fun onLoggedOut() = runOnUiThread {
        // History, the partial reply and the model list are all dropped, so nothing from the old
        // session appears after the next sign-in.
        historyView.removeAllViews()
        streamingBubble = null
        models = emptyList()
        modelSpinner.visibility = View.GONE
        showLogin("Signed out.")
    }

    override fun onLogInFailed(msg: String) = runOnUiThread { showLogin(msg) }
}
