/*
 * Lists the connection states a session can be in, each with its status text.
 */
package net.ralvimex.terminal.service

enum class SessionState(val statusText: String) {
    DISCONNECTED("Disconnected"),
    CONNECTING("Connecting..."),
    AUTHENTICATING("Authenticating..."),
    CONNECTED("Connected"),
    FAILED("Failed");
    
    val isActive: Boolean get() = this == CONNECTED
}
