/*
 * Starts the application module in Ktor's test engine, opens a WebSocket conversation on one path
 * and reads each frame as a JSON object, with a timeout on each read. The instrument bounds are
 * top-level values set before the module starts: the init block sets 3 and 4 for every test, and a
 * test may replace them before calling withTestApplication.
 */
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.readText
import io.ktor.server.testing.withTestApplication

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MainModuleTest {

    init {
        minNumberOfInstruments = "3"
        maxNumberOfInstruments = "4"
    }

    /**
     * Waits at most 15 seconds for the next frame, so a stream that stops sending fails the test
     * with a timeout instead of hanging; any frame that is not text fails the cast.
     */
    private suspend fun ReceiveChannel<Frame>.nextMessage(): JSONObject {
        val frame = withTimeout(15000) { receive() }
        return JSONObject((frame as Frame.Text).readText())
    }

    /**
     * Checks the form and the check digit: letters become A=10 to Z=35, then the Luhn sum over
     * all digits, the check digit included, is a multiple of ten.
     */
    private fun assertIsin(isin: String) {
        assertTrue(Regex("[A-Z]{2}[A-Z0-9]{9}[0-9]").matches(isin), isin)
        // Getting numeric values and then joining them expands each letter to two digits, so "DE"
        // becomes "1314"; reversing puts the check digit at index 0.
        val digits = isin.map { Character.getNumericValue(it) }.joinToString("").reversed()
        // Digits at odd indexes are doubled, and a two-digit product adds its digits, so 7 becomes
        // 14, and 1 + 4 gives 5.
        val sum = digits.mapIndexed { i, digit -> (digit - '0') * (i % 2 + 1) }.sumOf { it / 10 + it % 10 }
        assertEquals(0, sum % 10, isin)
    }

    @Test
    fun instrumentsSendsCurrentInstrumentsThenChanges() {
        withTestApplication({ mainModule() }) {
            handleWebSocketConversation("/instruments") { incoming, _ ->
                val isins = mutableSetOf<String>()
                var message = incoming.nextMessage()
                while (message.getString("type") == "ADD") {
                    val data = message.getJSONObject("data")
                    assertIsin(data.getString("isin"))
                    assertTrue(data.getString("description").isNotBlank())
                    // add returns false for an ISIN already seen, which fails the check.
                    assertTrue(isins.add(data.getString("isin")), "sent twice: $data")
                    message = incoming.nextMessage()
                }
                // With at least 3 and fewer than 4, every change removes an instrument.
                assertTrue(isins.size >= 3, "$isins")
                assertEquals("DELETE", message.getString("type"))
                assertIsin(message.getJSONObject("data").getString("isin"))
            }
        }
    }

    /**
     * With a minimum of 0 and a maximum of 1 the only instrument keeps going and coming back.
     */
    @Test
    fun instrumentsKeepChangingWhenTheSetEmpties() {
        // These run after init, so they replace 3 and 4 for this test only.
        minNumberOfInstruments = "0"
        maxNumberOfInstruments = "1"
        withTestApplication({ mainModule() }) {
            handleWebSocketConversation("/instruments") { incoming, _ ->
                repeat(3) {
                    assertEquals("ADD", incoming.nextMessage().getString("type"))
                    assertEquals("DELETE", incoming.nextMessage().getString("type"))
                }
            }
        }
    }

    @Test
    fun quotesSendsPricesAboveZero() {
        withTestApplication({ mainModule() }) {
            handleWebSocketConversation("/quotes") { incoming, _ ->
                repeat(2) {
                    val message = incoming.nextMessage()
                    assertEquals("QUOTE", message.getString("type"))
                    val data = message.getJSONObject("data")
                    assertIsin(data.getString("isin"))
                    // A signum above zero rules out both negative prices and zero.
                    assertTrue(data.getBigDecimal("price").signum() > 0, "$data")
                }
            }
        }
    }
}
