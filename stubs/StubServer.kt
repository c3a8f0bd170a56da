/*
 * Stand-in for the AIBot server, which can't be had here: its side of the protocol, over TLS with
 * the key of -Djavax.net.ssl.keyStore, accounts and models from stubs/accounts.txt.
 */
package com.dornerex.aibot

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import javax.net.ssl.SSLServerSocketFactory

class StubServer(dataFile: File) {
    private val accounts = mutableMapOf<String, String>()
    private val models = linkedMapOf<String, String>()
    private val unavailable = mutableMapOf<String, String>()
    private var server: ServerSocket? = null
    private val clients = Collections.synchronizedSet(mutableSetOf<Socket>())

    init {
        dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val (kind, key, value) = line.trim().split(Regex("\\s+"), limit = 3)
            mapOf("account" to accounts, "model" to models, "unavailable" to unavailable).getValue(kind)[key] = value
        }
    }

    fun start() {
        val socket = SSLServerSocketFactory.getDefault().createServerSocket(Protocol.default_protocol_port).also { server = it }
        Thread {
            while (true) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                clients.add(client)
                Thread { client.use { serve(it) }; clients.remove(client) }.apply { isDaemon = true; start() }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop() {
        server?.close()
        synchronized(clients) { clients.forEach { it.close() } }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = socket.getOutputStream()
        val (hello, h) = read(input) ?: return
        val version = h.readInt32()
        if (hello != Protocol.AIBotHello) return
        val answer = when {
            version < Protocol.AIBotProtocolVersion -> Protocol.ClientProtocolTooOld
            version > Protocol.AIBotProtocolVersion -> Protocol.ClientProtocolTooNew
            else -> Protocol.ClientProtocolOK
        }
        out.send(PacketOut(answer).writeInt32(Protocol.AIBotProtocolVersion))
        if (answer != Protocol.ClientProtocolOK) return
        var user: String? = null
        var model = models.keys.first()
        while (true) {
            val (type, p) = read(input) ?: return
            try {
                when (type) {
                    Protocol.LogInMessage -> {
                        val email = p.readStringLengthFirst()
                        if (accounts[email] != p.readStringLengthFirst()) {
                            out.say(Protocol.LogInFailedMessageID, "Wrong email or password.")
                        } else {
                            user = email
                            out.say(Protocol.LoggedInMessageID, email)
                            out.send(models.entries.fold(PacketOut(Protocol.AIModelSelectionList).writeInt32(models.size)) { list, (id, name) ->
                                list.writeStringLengthFirst(id).writeStringLengthFirst(name)
                            })
                        }
                    }
                    Protocol.LogOutMessage -> {
                        user = null
                        out.send(PacketOut(Protocol.LoggedOutMessageID))
                    }
                    Protocol.SelectAIModel -> {
                        val id = p.readStringLengthFirst()
                        if (id !in models) out.say(Protocol.ErrorMessageID, "Unknown model $id.")
                        else out.say(Protocol.InfoMessageID, "Model: ${models[id]}").also { model = id }
                    }
                    Protocol.SendAIChatPostContent -> {
                        val post = p.readStringLengthFirst()
                        when {
                            user == null -> out.say(Protocol.ErrorMessageID, "Sign in first.")
                            model in unavailable -> out.say(Protocol.AIChatFailed, unavailable.getValue(model))
                            else -> reply(out, post, models.getValue(model))
                        }
                    }
                    Protocol.AIBotGoodbye -> return
                }
            } catch (e: IllegalArgumentException) {  // PacketIn's rejection of a field
                out.say(Protocol.ErrorMessageID, e.message ?: "Bad message.")
            }
        }
    }

    private fun reply(out: OutputStream, post: String, modelName: String) {
        val words = Regex("\\S+").findAll(post).count()
        out.say(Protocol.AIChatResponseThinking, "Counting $words words")
        val text = "You said: ${post.trim()}. That is $words words. $modelName wrote this reply."
        Regex("\\S+\\s*").findAll(text).forEach { out.say(Protocol.AIChatResponseData, it.value) }
        out.send(PacketOut(Protocol.AIChatResponseDone))
    }

    private fun read(input: DataInputStream) = try { AIBotClient.readMessage(input) } catch (_: Exception) { null }

    private fun OutputStream.say(type: Int, text: String) = send(PacketOut(type).writeStringLengthFirst(text))

    private fun OutputStream.send(p: PacketOut) {
        write(p.toByteArray())
        flush()
    }
}

fun main() {
    StubServer(File("stubs/accounts.txt")).start()
    println("Stand-in AIBot server on port ${Protocol.default_protocol_port}")
    Thread.currentThread().join()
}
