import MessageType.ADD
import MessageType.DELETE

import io.ktor.http.cio.websocket.send
import io.ktor.websocket.WebSocketServerSession

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Tracks known instruments and open sessions; a new session first receives ADD for each known
 * instrument.
 */
class InstrumentWebSocketServer {

    /**
     * CopyOnWriteArrayList lets forEach walk a snapshot while other coroutines add or remove
     * entries.
     */
    private val instruments = CopyOnWriteArrayList<Instrument>()

    private val sockets = CopyOnWriteArrayList<WebSocketServerSession>()

    suspend fun addSocket(socket: WebSocketServerSession) {
        sockets.add(socket)
        // Send every known instrument to the newly connected socket
        instruments.forEach {
            // One coroutine per send, so the caller returns without waiting for delivery.
            GlobalScope.launch {
                // toString(2) pretty-prints with a two-space indent.
                socket.send(WebsocketMessage(ADD, it).asJson().toString(2))
            }
        }
    }

    suspend fun removeSocket(socket: WebSocketServerSession) {
        sockets.remove(socket)
    }


    /**
     * Stores before it sends, so a socket added meanwhile gets the instrument from the one or the
     * other. Each send starts undispatched, so it is queued on the socket in the order of the calls.
     */
    suspend fun addInstrument(instrument: Instrument) {
        instruments.add(instrument)
        sockets.forEach {
            GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                it.send(WebsocketMessage(ADD, instrument).asJson().toString(2))
            }
        }
    }

    suspend fun deleteInstrument(instrument: Instrument) {
        // Removes only the first equal entry and does nothing if it is absent.
        instruments.remove(instrument)
        sockets.forEach {
            GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                it.send(WebsocketMessage(DELETE, instrument).asJson().toString(2))
            }
        }
    }
}
