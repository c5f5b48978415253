/*
 * Price of one instrument, keyed by ISIN, rendered as the JSON body of quote messages.
 */
import java.math.BigDecimal

import org.json.JSONObject

data class Quote(val isin: String, val price: BigDecimal): JsonPrintable {
    override fun asJson(): JSONObject {
        return JSONObject()
                .put("isin", isin)
                .put("price", price)
    }
}
