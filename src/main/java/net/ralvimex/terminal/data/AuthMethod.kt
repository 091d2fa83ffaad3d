/*
 * The two ways a host can sign in; Host stores the enum name.
 */
package net.ralvimex.terminal.data

enum class AuthMethod { PASSWORD, KEY }
