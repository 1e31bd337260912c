// Stand-in for libsu's com.topjohnwu.superuser.Shell (libsu is not served here). Only the members
// the app calls: the shell configuration, the root check and running a command. This host has no
// root shell, so rootAccess() answers false and every command finishes unsuccessfully.
package com.topjohnwu.superuser

class Shell private constructor() {

    /** The outcome of a command: its output lines and its exit code. */
    class Result(val out: List<String>, val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    fun interface ResultCallback {
        fun onResult(result: Result)
    }

    /** A command waiting to run. */
    class Job internal constructor(private val commands: List<String>) {
        fun exec(): Result = Result(emptyList(), NO_SHELL)

        fun submit(callback: ResultCallback?) {
            // Calls back at once on the caller's thread; libsu runs the job in the background and
            // calls back on the main thread.
            callback?.onResult(exec())
        }
    }

    object Config {
        @Volatile
        var flags: Int = 0
            private set

        @Volatile
        var verbose: Boolean = false
            private set

        @JvmStatic
        fun setFlags(flags: Int) {
            this.flags = flags
        }

        @JvmStatic
        fun verboseLogging(verbose: Boolean) {
            this.verbose = verbose
        }
    }

    companion object {
        /** The exit code of a command that found no shell to run in. */
        const val NO_SHELL = -1

        /** Whether a root shell can be had: never on this host. */
        @JvmStatic
        fun rootAccess(): Boolean = false

        @JvmStatic
        fun cmd(vararg commands: String): Job = Job(commands.toList())
    }
}
