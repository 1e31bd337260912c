package dralalio.launcher.stream

import androidx.room.Dao

/**
 * The news stream's DAO (tables Post and VoteOption); no caller reads through it yet.
 */
@Dao
interface StreamDao
