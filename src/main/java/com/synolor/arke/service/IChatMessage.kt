package com.synolor.arke.service

import se.lublin.humla.model.IMessage

/**
 * An entry of the service's message log: a text message received, or an info, warning or error
 * line.
 */
interface IChatMessage {
    class TextMessage(val message: IMessage) : IChatMessage

    class InfoMessage(val type: Type, val message: String) : IChatMessage {
        enum class Type { INFO, WARNING, ERROR }
    }
}
