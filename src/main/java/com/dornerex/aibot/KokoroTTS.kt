/*
 * Speaks streamed text with the Kokoro model: a worker thread turns each sentence into IPA with
 * espeak-ng, the IPA into the model's token ids, runs the model with ONNX Runtime and plays the
 * 24 kHz waveform through an AudioTrack as 16-bit PCM.
 */
package com.dornerex.aibot

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.LinkedBlockingQueue

class KokoroTTS(private val context: Context) {

    companion object {
        private const val TAG = "KokoroTTS"
        private const val SAMPLE_RATE = 24000
        private const val STYLE_DIM = 256
        private const val MAX_TOKENS = 510  // the model's context, less the two pad ids
        private const val SHUTDOWN = ""  // never queued as a sentence: blank ones are dropped
        private val SENTENCE_END = Regex("(?<=[.!?])\\s+|\\n+")
    }

    private val sentences = LinkedBlockingQueue<String>()
    private var pending = ""  // the reply's unfinished sentence
    // Raised by stopSpeaking, so the worker drops the sentence it was making.
    @Volatile private var generation = 0
    @Volatile private var track: AudioTrack? = null

    fun start() {
        Thread(::run, TAG).apply { isDaemon = true; start() }
    }

    /** Adds a chunk of a reply; each sentence it completes is queued to be spoken. */
    fun speakStreamed(text: String) {
        val parts = (pending + text).split(SENTENCE_END)
        parts.dropLast(1).forEach(::enqueue)
        pending = parts.last()
    }

    /** Speaks what is left of the reply. */
    fun flushStreamed() {
        enqueue(pending)
        pending = ""
    }

    fun stopSpeaking() {
        generation++
        pending = ""
        sentences.clear()
        track?.run { pause(); flush() }
    }

    fun shutdown() {
        stopSpeaking()
        sentences.put(SHUTDOWN)
    }

    private fun enqueue(sentence: String) {
        if (sentence.isNotBlank()) sentences.put(sentence.trim())
    }

    private fun run() {
        try {
            EspeakPhonemizer.init(context)
            fun asset(name: String) = context.assets.open("kokoro/$name").use { it.readBytes() }
            val vocab = JSONObject(String(asset("config.json"))).getJSONObject("vocab")
            val voice = ByteBuffer.wrap(asset("voice.bin")).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            val env = OrtEnvironment.getEnvironment()
            val model = env.createSession(asset("model.onnx"), OrtSession.SessionOptions())
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            val audio = AudioTrack.Builder()
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(encoding)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, encoding))
                .build()
            track = audio
            try {
                while (true) {
                    val sentence = sentences.take()
                    if (sentence == SHUTDOWN) break
                    val gen = generation
                    val ids = EspeakPhonemizer.phonemize(sentence).joinToString(" ")
                        .mapNotNull { vocab.optLong(it.toString()).takeIf { id -> id > 0 } }.take(MAX_TOKENS)
                    if (ids.isEmpty()) continue
                    val pcm = synthesize(env, model, ids, voice)
                    if (gen != generation) continue
                    audio.play()
                    audio.write(pcm, 0, pcm.size)
                }
            } finally {
                track = null
                audio.release()
                model.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Speech stopped", e)
        }
    }

    /** Runs the model on [ids], padded with 0 at both ends, and returns 16-bit little-endian PCM. */
    private fun synthesize(env: OrtEnvironment, model: OrtSession, ids: List<Long>, voice: FloatBuffer): ByteArray {
        val tokens = longArrayOf(0) + ids + longArrayOf(0)
        // The voice holds a style row for each token count.
        val style = FloatArray(STYLE_DIM).also { voice.position(minOf(ids.size, voice.limit() / STYLE_DIM - 1) * STYLE_DIM).get(it) }
        val inputs = mapOf(
            "input_ids" to OnnxTensor.createTensor(env, LongBuffer.wrap(tokens), longArrayOf(1, tokens.size.toLong())),
            "style" to OnnxTensor.createTensor(env, FloatBuffer.wrap(style), longArrayOf(1, STYLE_DIM.toLong())),
            "speed" to OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(1f)), longArrayOf(1)),
        )
        try {
            model.run(inputs).use { result ->
                val wave = (result[0] as OnnxTensor).floatBuffer
                val pcm = ByteBuffer.allocate(wave.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
                while (wave.hasRemaining()) pcm.putShort((wave.get().coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
                return pcm.array()
            }
        } finally {
            inputs.values.forEach { it.close() }
        }
    }
}
