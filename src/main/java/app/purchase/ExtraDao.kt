package app.purchase

import androidx.room.Dao

/**
 * The DAO the database keeps for further stored areas; no caller reads through it yet.
 */
@Dao
interface ExtraDao
