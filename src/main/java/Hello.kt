import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import io.ktor.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

/**
 * The bounds of the instrument count, set by Hello and read by Generator.
 */
lateinit var minNumberOfInstruments: String
lateinit var maxNumberOfInstruments: String

fun main(args: Array<String>) = Hello().main(args)

class Hello : CliktCommand() {
    val port: Int by option(help = "Port to listen on").int().default(8080)
    val min: Int by option(help = "Minimum number of Instruments").int().default(100)
    val max: Int by option(help = "Maximum number of Instruments").int().default(200)

    override fun run() {
        // Equal bounds are refused too: no count could be both below max and at least min.
        if (max.compareTo(min) <= 0) {
            throw Exception("Max has to be greater than Min)")
        }
        // Generator reads these limits back through toInt.
        minNumberOfInstruments = min.toString()
        maxNumberOfInstruments = max.toString()
        // Blocks until the server stops.
        embeddedServer(Netty, port = port, module = Application::mainModule).start(wait = true)
    }
}
