/*
 * Client side of the AIBot protocol over TLS: its thread connects and hands each message to the
 * Listener, a writer thread sends what is queued or a KeepAlive when idle, and a lost connection
 * is reported and tried again after a pause, until stop().
 */
package com.dornerex.aibot

import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Keeps at most one live connection at a time and opens a new one after any failure. When
 * allowInsecureTls is true, any server certificate is accepted and the host name is not checked.
 */
class AIBotClient(
    private val host: String,
    private val port: Int,
    private val listener: Listener,
    private val allowInsecureTls: Boolean,
) {
    /**
     * Every callback is made on the client's own "AIBotClient" thread, never on the caller's, so a
     * UI has to move the work onto its own thread.
     */
    interface Listener {
        fun onConnected(serverProtocolVersion: Int)
        fun onDisconnected(error: String?)
        fun onChatChunk(text: String)
        fun onChatDone()
        fun onChatFailed(msg: String)
        fun onThinking(text: String)
        fun onModelList(models: List<AIModel>)
        fun onInfo(msg: String)
        fun onError(msg: String)
        fun onLoggedIn(email: String)
        fun onLoggedOut()
        fun onLogInFailed(msg: String)
    }

    /**
     * The id is what selectModel sends back to the server, and the name is for display. dispatch
     * reads the id first, then the name.
     */
    data class AIModel(val id: String, val name: String)

    companion object {
        /**
         * This is the pause between a failed or lost connection and the next connect attempt.
         */
        private const val RETRY_MS = 2000L
        /**
         * When nothing is queued for this long, the writer sends a KeepAlive.
         */
        private const val KEEPALIVE_MS = 20_000L
        /**
         * There is one shared array, so writeLoop can recognise it by identity (===), even if
         * another queued message has the same bytes.
         */
        private val GOODBYE = PacketOut(Protocol.AIBotGoodbye).toByteArray()

        /** One message: its type, and a PacketIn at its first field. */
        fun readMessage(input: DataInputStream): Pair<Int, PacketIn> {
            // The 8-byte header is the type and then the total length, and that length counts the
            // header too. For example, len 20 means 12 more bytes are read into msg[8..20).
            val header = ByteArray(8).also { input.readFully(it) }
            val head = PacketIn(header)
            val type = head.readInt32()
            val len = head.readUInt32()
            // The header alone is 8 bytes, so anything shorter is malformed. The upper bound is
            // checked before the buffer is allocated.
            if (len < 8 || len > Protocol.MAX_MESSAGE_LEN) throw IOException("Bad message length $len.")
            // The header bytes are kept at the front, so that offset 8 in the PacketIn is the
            // first field.
            val msg = header.copyOf(len)
            input.readFully(msg, 8, len - 8)
            return type to PacketIn(msg, 8)
        }
    }

    /**
     * start sets this and stop clears it. It is volatile so that the run loop on its own thread
     * sees stop() take effect.
     */
    @Volatile private var running = false
    // The current connection's writer queue; null while there is none.
    @Volatile private var outbox: LinkedBlockingQueue<ByteArray>? = null

    fun start() {
        running = true
        Thread(::run, "AIBotClient").apply { isDaemon = true; start() }
    }

    /**
     * With a connection up, GOODBYE goes in behind the messages already queued, so they are sent
     * first. With no connection, the loop ends after its current attempt or pause.
     */
    fun stop() {
        running = false
        outbox?.put(GOODBYE)  // the writer sends it, then closes the connection
    }

    fun logIn(email: String, password: String) =
        send(PacketOut(Protocol.LogInMessage).writeStringLengthFirst(email).writeStringLengthFirst(password))

    fun logOut() = send(PacketOut(Protocol.LogOutMessage))

    fun selectModel(id: String) = send(PacketOut(Protocol.SelectAIModel).writeStringLengthFirst(id))

    fun sendChatMessage(text: String) = send(PacketOut(Protocol.SendAIChatPostContent).writeStringLengthFirst(text))

    /**
     * While outbox is null (no connection, or the hello is not yet accepted), the message is
     * dropped, not kept for a later connection.
     */
    private fun send(p: PacketOut) {
        outbox?.put(p.toByteArray())
    }

    /**
     * runConnection never returns normally, so every connection ends in the catch. use() closes
     * the socket on the way out.
     */
    private fun run() {
        while (running) {
            try {
                connect().use { socket -> runConnection(socket) }
            } catch (e: Exception) {
                // Clearing outbox makes send() and stop() drop messages until the next hello is
                // accepted.
                outbox = null
                if (running) listener.onDisconnected(e.message)
            }
            if (running) Thread.sleep(RETRY_MS)
        }
    }

    /** Says hello, then hands each message on until the connection fails. */
    private fun runConnection(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        // The hello is written directly, before the writer thread exists, so it is surely the
        // first thing the server reads.
        socket.getOutputStream().write(PacketOut(Protocol.AIBotHello)
            .writeInt32(Protocol.AIBotProtocolVersion).writeInt32(Protocol.ConnectionTypeChat).toByteArray())
        // The answer's type is the verdict, and its first field is the server's protocol version.
        val (answer, reply) = readMessage(input)
        val version = reply.readInt32()
        val refusal = mapOf(Protocol.ClientProtocolTooOld to "too old", Protocol.ClientProtocolTooNew to "too new")
        // For example, ClientProtocolTooNew with server version 1 gives "Client protocol too new
        // for server protocol 1."; any other type that is not OK gives "refused".
        if (answer != Protocol.ClientProtocolOK) throw IOException("Client protocol ${refusal[answer] ?: "refused"} for server protocol $version.")
        // Each connection gets a fresh queue, so messages left on a dead connection's queue are
        // not sent on the new one.
        val queue = LinkedBlockingQueue<ByteArray>().also { outbox = it }
        Thread { writeLoop(socket, queue) }.apply { isDaemon = true; start() }
        // This is called only after outbox is set, so the listener can send straight from this
        // callback.
        listener.onConnected(version)
        // This ends only by an exception (end of stream, a closed socket or a bad length), which
        // run() reports.
        while (true) readMessage(input).let { (type, p) -> dispatch(type, p) }
    }

    private fun connect(): Socket {
        val factory = if (allowInsecureTls) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            // This trust manager accepts any chain, and no host name check is set below.
            SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory
        } else {
            SSLSocketFactory.getDefault() as SSLSocketFactory
        }
        val socket = factory.createSocket(host, port) as SSLSocket
        if (!allowInsecureTls) {
            // "HTTPS" endpoint identification makes the handshake check the certificate against
            // host.
            socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }
        // The handshake runs here, so a TLS failure is raised inside run()'s try, like any other
        // connect failure.
        socket.startHandshake()
        return socket
    }

    /**
     * Types not listed are ignored. Fields must be read in the order the server wrote them.
     */
    private fun dispatch(type: Int, p: PacketIn) {
        when (type) {
            Protocol.InfoMessageID -> listener.onInfo(p.readStringLengthFirst())
            Protocol.ErrorMessageID -> listener.onError(p.readStringLengthFirst())
            Protocol.LoggedInMessageID -> listener.onLoggedIn(p.readStringLengthFirst())
            Protocol.LoggedOutMessageID -> listener.onLoggedOut()
            Protocol.LogInFailedMessageID -> listener.onLogInFailed(p.readStringLengthFirst())
            Protocol.AIModelSelectionList ->
                listener.onModelList(List(p.readInt32()) { AIModel(p.readStringLengthFirst(), p.readStringLengthFirst()) })
            Protocol.AIChatResponseData -> listener.onChatChunk(p.readStringLengthFirst())
            Protocol.AIChatResponseThinking -> listener.onThinking(p.readStringLengthFirst())
            Protocol.AIChatResponseDone -> listener.onChatDone()
            Protocol.AIChatFailed -> listener.onChatFailed(p.readStringLengthFirst())
        }
    }

    /**
     * poll waits up to KEEPALIVE_MS and a timeout sends keepAlive. Any write failure ends the loop
     * silently, and the close in finally then makes the reader's blocked read throw, so run()
     * reports it.
     */
    private fun writeLoop(socket: Socket, queue: LinkedBlockingQueue<ByteArray>) {
        val keepAlive = PacketOut(Protocol.KeepAlive).toByteArray()
        try {
            while (!socket.isClosed) {
                val msg = queue.poll(KEEPALIVE_MS, TimeUnit.MILLISECONDS) ?: keepAlive
                socket.getOutputStream().apply { write(msg); flush() }
                if (msg === GOODBYE) break
            }
        } catch (_: Exception) {
        } finally {
            socket.close()  // which also ends the reader
        }
    }
}
