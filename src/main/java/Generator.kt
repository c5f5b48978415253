import com.thedeanda.lorem.LoremIpsum
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives a changing set of instruments and a stream of quotes for them, each from its own endless
 * coroutine started at construction.
 */
class Generator(private val instrumentServer: InstrumentWebSocketServer, private val quotesServer: QuotesWebSocketServer) {
    private var instruments = listOf<RandomWalkInstrument>()

    private fun addInstrument() {
        var newInstrument = RandomWalkInstrument(Instrument(generateIsin(), LoremIpsum.getInstance().getWords(3, 7)))
        // Redraws the ISIN until it matches no current instrument, so ISINs stay unique within the
        // list.
        while (instruments.any { instrument ->
                instrument.instrument.isin == newInstrument.instrument.isin
            }) {
            newInstrument = RandomWalkInstrument(Instrument(generateIsin(), LoremIpsum.getInstance().getWords(3, 7)))
        }
        // Started undispatched, so the server hears of adds and deletes in the order they happen.
        GlobalScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { instrumentServer.addInstrument(newInstrument.instrument) }
        // The list is replaced rather than changed in place, so the quote coroutine always reads a
        // complete list.
        instruments = instruments.plus(newInstrument)
    }

    private fun removeInstrument() {
        val instrument = instruments[randomInt(instruments.size - 1)]
        instruments = instruments.minus(instrument)
        GlobalScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { instrumentServer.deleteInstrument(instrument.instrument) }
    }

    init {
        GlobalScope.launch(Dispatchers.Default) {
            println("instrument generator started")
            while (true) {
                // Out-of-bounds counts are corrected immediately, without waiting
                if (instruments.size >= maxNumberOfInstruments.toInt()) {
                    removeInstrument()
                    continue
                }
                if (instruments.size < minNumberOfInstruments.toInt()) {
                    addInstrument()
                    continue
                }
                // An empty list can only grow, as there is nothing to remove.
                if (instruments.isEmpty() || Math.random() >= 0.5) {
                    addInstrument()
                } else {
                    removeInstrument()
                }
                delay(100 * randomInt(50).toLong())
            }
        }.start()
        GlobalScope.launch(Dispatchers.Default) {
            // Spacing is 5000 ms divided by the instrument count, plus a small jitter, so each
            // instrument is quoted about every 5 s. With 100 instruments a quote goes out every 50
            // ms. The max with 1 avoids dividing by zero when the list is empty.
            delay((5000 / Integer.max(instruments.size, 1)).toLong() + randomInt(10))
            while (true) {
                if (instruments.size > 0) {
                    val instrument = instruments[randomInt(instruments.size - 1)]
                    val price = instrument.nextPrice()
                    val quote = Quote(instrument.instrument.isin, price)
                    // Sent in its own coroutine so a slow send does not hold up the pacing loop.
                    GlobalScope.launch(Dispatchers.Default) { quotesServer.sendPrice(quote) }
                }
                delay((5000 / Integer.max(instruments.size, 1)).toLong() + randomInt(10))
            }
        }.start()
    }
}

/**
 * A uniformly random whole number from 0 to n, n included.
 */
fun randomInt(n: Int): Int = (0..n).random()

/**
 * A random ISIN: two letters, nine letters or digits, then the check digit. Letters count as two
 * digits, A=10 to Z=35, and the Luhn check runs over the digits that result.
 */
fun generateIsin(): String {
    val body = (1..2).map { ('A'..'Z').random() }.joinToString("") +
            (1..9).map { (('A'..'Z') + ('0'..'9')).random() }.joinToString("")
    val digits = body.map { Character.getNumericValue(it) }.joinToString("")
    // The check digit will stand rightmost, so the doubling starts at the last digit of the body.
    val sum = digits.reversed().mapIndexed { i, digit ->
        val value = (digit - '0') * (if (i % 2 == 0) 2 else 1)
        value / 10 + value % 10
    }.sum()
    return body + (10 - sum % 10) % 10
}
