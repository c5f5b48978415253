import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import io.ktor.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

class Hello : CliktCommand() {
    val port: Int by option(help = "Port to listen on").int().default(8080)
    val min: Int by option(help = "Minimum number of Instruments").int().default(100)
    val max: Int by option(help = "Maximum number of Instruments").int().default(200)

    override fun run() {
        // Equal bounds pass this check; only a max below min is rejected.
        if (max.compareTo(min) < 0) {
            throw Exception("Max has to be greater than Min)")
        }
        // Generator reads these limits back through toInt.
        minNumberOfInstruments = min.toString()
        maxNumberOfInstruments = max.toString()
        // Blocks until the server stops.
        embeddedServer(Netty, port = port, module = Application::mainModule).start(wait = true)
    }
}
