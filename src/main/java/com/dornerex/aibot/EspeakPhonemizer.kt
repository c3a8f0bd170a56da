package com.dornerex.aibot

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Offline grapheme→IPA-phoneme phonemizer backed by espeak-ng, wrapped over JNI.
 *
 * espeak-ng's data directory is unpacked from `assets/espeak-ng-data/` into the app's
 * private files dir on first call and re-used thereafter. Subsequent [init] calls are no-ops.
 */
object EspeakPhonemizer {

  private const val TAG = "EspeakPhonemizer"

  /** Version of the bundled espeak-ng-data; a mismatch with the stored version forces a re-unpack. */
  private const val DATA_VERSION = 1

  private var initialised = false

  /**
   * Load the native library, unpack the data directory if needed, and call espeak-ng init.
   * Safe to call multiple times — subsequent calls are no-ops.
   */
  @Synchronized
  @Throws(IOException::class)
  fun init(context: Context) {
    if (initialised) return
    System.loadLibrary("espeak_jni")
    val dataDir = unpackData(context)
    if (!nativeInit(dataDir.absolutePath)) {
      throw RuntimeException("espeak_Initialize failed (data dir ${dataDir.absolutePath})")
    }
    // Set only after native init succeeds; if loading, unpacking or nativeInit throws, the flag
    // stays false and a later call retries from the start.
    initialised = true
  }

  /**
   * Phonemize [text] into a list of phoneme strings as returned by the native side.
   * The caller does the IPA-to-id conversion.
   */
  fun phonemize(text: String): List<String> {
    check(initialised) { "EspeakPhonemizer.init() has not been called" }
    return nativePhonemize(text).toList()
  }

  @Throws(IOException::class)
  private fun unpackData(context: Context): File {
    val baseDir = context.filesDir
    val versionFile = File(baseDir, "espeak-ng-data.version")
    val dataDir = baseDir  // the path handed to the native side is the parent of espeak-ng-data/
    // A missing file or any other stored text triggers a full re-copy over existing files; trim()
    // tolerates a trailing newline.
    if (versionFile.exists() && versionFile.readText().trim() == "$DATA_VERSION") {
      return dataDir
    }
    Log.i(TAG, "Unpacking espeak-ng-data...")
    copyAssetDir(context, "espeak-ng-data", File(baseDir, "espeak-ng-data"))
    // Written only after every file is copied, so a copy that throws leaves no matching version
    // and the next init unpacks again.
    versionFile.writeText("$DATA_VERSION")
    return dataDir
  }

  @Throws(IOException::class)
  private fun copyAssetDir(context: Context, assetPath: String, destDir: File) {
    // A null from assets.list becomes empty here, so that path is opened as a leaf file.
    val children = context.assets.list(assetPath).orEmpty()
    if (children.isEmpty()) {
      // Either a leaf file (children == []) or an empty dir — treat as leaf.
      destDir.parentFile?.mkdirs()
      context.assets.open(assetPath).use { input ->
        FileOutputStream(destDir).use { output -> input.copyTo(output) }
      }
      return
    }
    destDir.mkdirs()
    for (child in children) {
      copyAssetDir(context, "$assetPath/$child", File(destDir, child))
    }
  }

  private external fun nativeInit(dataPath: String): Boolean
  private external fun nativePhonemize(text: String): Array<String>
}
