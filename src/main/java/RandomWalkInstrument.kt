import java.math.BigDecimal
import java.math.RoundingMode

/**
 * An instrument whose price starts at random and then walks by small random steps.
 */
class RandomWalkInstrument(val instrument: Instrument) {
    private var price = BigDecimal(10 + Math.random() * 990).setScale(2, RoundingMode.HALF_UP)

    /**
     * Moves the price by at most 1% up or down. Rounding half up keeps it at 0.01 or above.
     */
    fun nextPrice(): BigDecimal {
        price = price.multiply(BigDecimal(0.99 + Math.random() * 0.02)).setScale(2, RoundingMode.HALF_UP)
        return price
    }
}
