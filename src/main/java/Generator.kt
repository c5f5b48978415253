import com.thedeanda.lorem.LoremIpsum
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
        GlobalScope.launch(Dispatchers.Default) { instrumentServer.addInstrument(newInstrument.instrument) }
        // The list is replaced rather than changed in place, so the quote coroutine always reads a
        // complete list.
        instruments = instruments.plus(newInstrument)
    }

    private fun removeInstrument() {
        val instrument = instruments[randomInt(instruments.size - 1)]
        instruments = instruments.minus(instrument)
        GlobalScope.launch(Dispatchers.Default) { instrumentServer.deleteInstrument(instrument.instrument) }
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
                if (Math.random() >= 0.5) {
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
