import org.json.JSONObject

/**
 * One message of either stream: its type and the instrument or quote it carries.
 */
class WebsocketMessage(private val type: MessageType, private val data: JsonPrintable) : JsonPrintable {
    /**
     * Gives an object with exactly two keys, "type" (the MessageType's name) and "data".
     */
    override fun asJson(): JSONObject {
        return JSONObject()
            .put("type", type.name)
            .put("data", data.asJson())
    }
}
