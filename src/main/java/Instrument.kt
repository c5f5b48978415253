/*
 * Holds an instrument's ISIN and description and writes both out as a two-key JSON object.
 */
import org.json.JSONObject

data class Instrument(val isin: String, val description: String) : JsonPrintable {
    override fun asJson(): JSONObject {
        return JSONObject()
            .put("isin", isin)
            .put("description", description)
    }
}
