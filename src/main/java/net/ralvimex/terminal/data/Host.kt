package net.ralvimex.terminal.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A saved host, one row of the `hosts` table. The auth method is stored by its enum name.
 */
@Entity(tableName = "hosts")
data class Host(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val label: String,
    val hostname: String,
    val port: Int = 22,
    val username: String,
    val authMethod: String = AuthMethod.PASSWORD.name,
    val colorTag: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val lastConnected: Long? = null,
) {
    /** The label, or user@hostname when the label is blank. */
    val displayLabel: String get() = label.ifBlank { "$username@$hostname" }

    val auth: AuthMethod get() = if (authMethod == AuthMethod.KEY.name) AuthMethod.KEY else AuthMethod.PASSWORD

    /** The key under which CredentialManager keeps this host's password or private key. */
    val credentialKey: String get() = "host_$id"
}
