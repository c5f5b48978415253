/*
 * Lets a type render itself as an org.json object, as Quote does.
 */
import org.json.JSONObject

interface JsonPrintable {
    fun asJson(): JSONObject
}
