/*
 * Holds shared protocol constants: a hello value and version, the size limits (PacketIn uses the
 * string limit by default), the default port, and the integer message type codes that PacketOut
 * writes first in each header.
 */
package com.dornerex.aibot

object Protocol {
    /**
     * As written, this hex literal is beyond Int range, so it is a Long; toInt keeps its 32-bit
     * pattern as a negative Int.
     */
    val AIBotHello: Int = (0x931AE60B).toInt()
    const val AIBotProtocolVersion: Int = 1
    const val MAX_MESSAGE_LEN: Int = 1_000_000
    const val MAX_STRING_LEN: Int = 10_000
    const val default_protocol_port: Int = 2502

    const val ClientProtocolOK: Int = 10000
    const val ClientProtocolTooOld: Int = 10001
    const val ClientProtocolTooNew: Int = 10002

    const val ConnectionTypeChat: Int = 500

    const val InfoMessageID: Int = 7001
    const val ErrorMessageID: Int = 7002
    const val AccountMessageID: Int = 7005
    const val ServerAdminMessageID: Int = 7010

    const val LogInMessage: Int = 8000
    const val LogOutMessage: Int = 8001
    const val LoggedInMessageID: Int = 8003
    const val LoggedOutMessageID: Int = 8004
    const val LogInFailedMessageID: Int = 8005
    const val AIModelSelectionList: Int = 6100

    const val KeepAlive: Int = 13000
    const val SelectAIModel: Int = 6110
    const val StartAIChat: Int = 6000
    const val SendAIChatPostContent: Int = 6010
    const val AIChatResponseData: Int = 6020
    const val AIChatResponseDone: Int = 6021
    const val AIChatResponseThinking: Int = 6022
    const val AIChatFailed: Int = 6030
    const val AIBotGoodbye: Int = 10010
}
