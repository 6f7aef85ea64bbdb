package net.caldetra.mea.model.refac.chat

/**
 * A chat answer of the CMS; the app reads none of its fields.
 */
class ChatMessageResponse
