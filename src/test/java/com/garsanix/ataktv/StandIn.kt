/*
 * Answers the app's HTTP and HTTPS requests with files the tests write, by running a separate Java
 * server process that is started once and then reused. The data folder's path is kept in a system
 * property, which every Robolectric class loader shares while each loads its own copy of this
 * object, so later tests find the running server instead of starting another. put maps a URL to a
 * file path under that folder, and clear deletes those files, so each test decides which URLs
 * answer. idleUntil is the polling loop the test classes use to wait for work finished off the
 * main thread.
 */
package com.garsanix.ataktv

import java.io.File
import java.net.URI
import java.nio.file.Files

/**
 * Test helper: runs stubs/StandInServer.java once per test JVM (ports 80 and 443) on a data folder
 * that the tests fill. System properties carry its state across Robolectric's class loaders.
 */
object StandIn {

    /**
     * The first read starts the server on a fresh temporary folder; later reads return the folder
     * held in the property.
     */
    val data: File
        get() = File(System.getProperty("standin.data") ?: start())

    /** Starts the server on [dir] (a fresh folder by default) unless one already runs. */
    @Synchronized
    fun start(dir: File = Files.createTempDirectory("standin").toFile()): String {
        System.getProperty("standin.data")?.let { return it }
        // Runs the server source with the current JVM's java launcher, passing the data folder, a
        // keystore path and its password.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/StandInServer.java",
            dir.path, "target/standin.jks", "changeit"
        ).redirectErrorStream(true).start()
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server writes its first line; readLine gives null if the process ends
        // without output, and check then fails showing that line.
        val line = process.inputStream.bufferedReader().readLine()
        check(line == "stand-in server ready") { "stand-in server: $line" }
        // Set only after the server has reported ready, so a failed start leaves no folder
        // recorded.
        System.setProperty("standin.data", dir.path)
        return dir.path
    }

    /** Serves [body] for [url]: the file DATA/HOST/PATH?QUERY (a path ending in / is `index`). */
    fun put(url: String, body: String) = put(url, body.toByteArray())

    fun put(url: String, body: ByteArray) {
        val uri = URI(url)
        // For a URL with host h, path /a/ and query x=1, the path becomes /a/index and the file is
        // DATA/h/a/index?x=1; an empty path becomes /index.
        var path = uri.rawPath.ifEmpty { "/" }
        if (path.endsWith("/")) path += "index"
        val file = File(data, uri.host + path + (uri.rawQuery?.let { "?$it" } ?: ""))
        // Creates the host and path folders for nested URLs.
        file.parentFile.mkdirs()
        file.writeBytes(body)
    }

    /** Empties the data folder, so every request gets 404 until a test puts its files. */
    fun clear() {
        // listFiles returns null if the folder is missing, and then nothing is deleted.
        data.listFiles()?.forEach { it.deleteRecursively() }
    }
}

/** Runs the main looper until [done] holds; the app's loads finish on their own IO threads. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is measured in real time, while the looper's clock is separate.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each round first runs all main-looper work already posted, so a result just handed over
        // by an IO thread is applied before done is tested.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        // Throws IllegalStateException once the deadline passes without done holding.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep lets background threads make progress between rounds.
        Thread.sleep(20)
    }
}
