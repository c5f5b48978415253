/*
 * Holds the open quote sockets and sends each price to all of them as a QUOTE message.
 */
import MessageType.QUOTE

import io.ktor.http.cio.websocket.send
import io.ktor.websocket.WebSocketServerSession

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QuotesWebSocketServer {

    private val sockets = CopyOnWriteArrayList<WebSocketServerSession>()

    suspend fun sendPrice(quote: Quote) {
        sockets.forEach {
            // Each send is its own coroutine, so sendPrice returns without waiting and one slow
            // socket does not hold up the others.
            GlobalScope.launch {
                it.send(WebsocketMessage(QUOTE, quote).asJson().toString(2))
            }
        }
    }

    suspend fun addSocket(socket: WebSocketServerSession) {
        println("added socket")
        // Past quotes are not replayed, so a new socket sees only later prices.
        sockets.add(socket)
    }

    suspend fun removeSocket(socket: WebSocketServerSession) {
        sockets.remove(socket)
        println("Total sockets open: ${sockets.size}")
    }
}
