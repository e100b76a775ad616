package net.welrabex.ariken.voice2text

import java.util.concurrent.CopyOnWriteArrayList

/** Runs the desktop stand-in from stubs/ on a free loopback port and keeps what it prints. */
class StandIn(port: Int = 0) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/desktop_standin.py", "--host", "127.0.0.1", "--port", "$port")
        .redirectErrorStream(true)
        .start()
    val lines = CopyOnWriteArrayList<String>()
    val port: Int

    init {
        val reader = process.inputStream.bufferedReader()
        this.port = reader.readLine().substringAfterLast(':').toInt()
        Thread {
            reader.forEachLine { lines += it; println("stand-in | $it") }
        }.apply { isDaemon = true }.start()
    }

    /** The focused window's text as the stand-in printed it last (JSON-quoted). */
    val window: String? get() = lines.lastOrNull { it.matches(Regex("^(text|commit|clear|key): .*")) }?.substringAfter(": ")

    /** Stops (SIGSTOP) and continues (SIGCONT) the stand-in's process. */
    fun pause() = signal("STOP")
    fun resume() = signal("CONT")
    private fun signal(name: String) = ProcessBuilder("kill", "-$name", "${process.pid()}").start().waitFor()

    override fun close() {
        process.destroyForcibly().waitFor()
    }
}
