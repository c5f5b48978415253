import org.junit.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class HelloTest {

    /**
     * A bound that passed the check would start a server that blocks, so the timeout fails it.
     */
    @Test(timeout = 20000)
    fun refusesMaxBelowOrEqualToMin() {
        for (bounds in listOf(arrayOf("--min", "6", "--max", "3"), arrayOf("--min", "3", "--max", "3"))) {
            val error = assertFailsWith<Exception> { Hello().parse(arrayOf("--port", "0") + bounds) }
            assertEquals("Max has to be greater than Min)", error.message)
        }
    }
}
