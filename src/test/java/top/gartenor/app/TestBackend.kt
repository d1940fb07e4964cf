package top.gartenor.app

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the backend stand-in (stubs/zg_stub.py) on a free loopback port and points the app at it
 * through the zg.api.base and zg.ui.config.url properties. [default] serves stubs/seed.json.
 */
class TestBackend(data: File = File("stubs/seed.json"), tokenTtl: Int = 1800) {
    val base: String
    private val process: Process = ProcessBuilder(
        "python3", "stubs/zg_stub.py", "--port", "0", "--data", data.path, "--token-ttl", tokenTtl.toString(),
    ).redirectErrorStream(true).start()

    init {
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub did not start")
        base = "http://" + line.substringAfter("listening on ")
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        use()
    }

    /** Points the app at this instance. */
    fun use() {
        System.setProperty("zg.api.base", "$base/api")
        System.setProperty("zg.ui.config.url", "$base/ui/config.json")
    }

    fun stop() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    companion object {
        val default: TestBackend by lazy { TestBackend() }
    }
}
