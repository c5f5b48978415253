/**
 * Message kinds: QUOTE carries prices, ADD and DELETE carry instrument changes.
 */
enum class MessageType {
    ADD, DELETE, QUOTE
}
