import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.routing.routing
import io.ktor.websocket.WebSockets
import io.ktor.websocket.webSocket

/**
 * Joins the program: one server for each stream, the Generator that feeds both, and a WebSocket
 * path to each. A session stays open until its client goes.
 */
fun Application.mainModule() {
    install(WebSockets)
    val instrumentServer = InstrumentWebSocketServer()
    val quotesServer = QuotesWebSocketServer()
    Generator(instrumentServer, quotesServer)
    routing {
        webSocket("/instruments") {
            instrumentServer.addSocket(this)
            try {
                for (frame in incoming) {}
            } finally {
                instrumentServer.removeSocket(this)
            }
        }
        webSocket("/quotes") {
            quotesServer.addSocket(this)
            try {
                for (frame in incoming) {}
            } finally {
                quotesServer.removeSocket(this)
            }
        }
    }
}
