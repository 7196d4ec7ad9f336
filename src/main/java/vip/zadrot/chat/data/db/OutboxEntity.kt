package vip.zadrot.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// очередь исходящих: kind = dm|chat
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val kind: String,
    val peer: String? = null,
    val bubbleId: Long,
    val text: String,
    val replyToId: Long?,
    val createdAt: String,
)
