/*
 * Wraps the chat history reply; its data object is returned by getChatData.
 */
package com.soltaren.driver.pojo;

/**
 * Chat history response.
 */
public class ChatPojo {

    private ChatData data;

    public ChatData getChatData() {
        return data;
    }
}
