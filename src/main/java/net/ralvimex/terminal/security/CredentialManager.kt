package net.ralvimex.terminal.security

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps each host's password or private key in app-private storage, under the host's credential
 * key. Reads give null when nothing is stored.
 */
class CredentialManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun savePassword(key: String, password: String) {
        prefs.edit().putString("$key.password", password).apply()
    }

    fun savePrivateKey(key: String, privateKey: String) {
        prefs.edit().putString("$key.privateKey", privateKey).apply()
    }

    fun getPassword(key: String): String? = prefs.getString("$key.password", null)

    fun getPrivateKey(key: String): String? = prefs.getString("$key.privateKey", null)

    fun deleteCredentials(key: String) {
        prefs.edit().remove("$key.password").remove("$key.privateKey").apply()
    }
}
