/*
 * Interprets a JSON protocol whose named procedures are lists of actions that set numeric
 * registers, wait, poll, branch and issue USB control transfers through the transport.
 * runProcedure copies the saved registers, adds the caller's inputs and runs the action list with
 * executeActions. The copy is committed only on success, so a failed run leaves the previous
 * registers untouched. executeActions recurses for nested bodies, calls and cleanup, sharing one
 * Budgets object that caps the work of a run. evalExpression reads registers and the
 * specification's constants and keeps each operator result finite and within the double's
 * exact-integer range.
 */
package app.device2

import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Register values persist across runProcedure calls; the specification must hold "constants" and
 * "procedures" objects, or getJSONObject throws from the constructor.
 */
internal class ProtocolRunner(
    specification: JSONObject,
    private val transport: UsbControlTransfer,
) {
    // Monotonic time in microseconds.
    private val clock: () -> Long = { SystemClock.elapsedRealtimeNanos() / 1_000L }

    // Blocks for the given number of microseconds.
    private val sleeper: (Long) -> Unit = { microseconds ->
        Thread.sleep(microseconds / 1_000L, (microseconds % 1_000L).toInt() * 1_000)
    }

    private val constants: JSONObject
    private val procedures: JSONObject
    /**
     * Replaced as a whole after each successful run and never mutated in place, so a failing run
     * cannot leave half-applied values here.
     */
    private var registers: Map<String, Double> = emptyMap()
    /**
     * Set false by any failed or cancelled run and never set true again in this class; while
     * false, only the stop and abort procedures can run.
     */
    private var ready = true

    init {
        // Runs before either field is read, so an exception from it escapes the constructor and no
        // runner is created.
        KeyAttestation.validateProgram(specification)
        constants = specification.getJSONObject("constants")
        procedures = specification.getJSONObject("procedures")
    }

    /**
     * Returns null on success or a message on failure; it does not throw for protocol errors. For
     * example, an unknown procedure "x" yields "protocol procedure unavailable: x".
     */
    fun runProcedure(
        procedure: String,
        inputs: Map<String, Double> = emptyMap(),
        cancelled: () -> Boolean = { false },
    ): String? {
        // Stop and abort stay runnable after a failure so the device can still be shut down.
        if (!ready && procedure !in setOf("stop", "abort")) {
            return "protocol restart required"
        }
        // This early return and the input check below leave ready unchanged, unlike failures
        // during execution.
        if (!procedures.has(procedure)) {
            return "protocol procedure unavailable: $procedure"
        }
        // A working copy, so registers written by an aborted run are discarded.
        val next = LinkedHashMap(registers)
        try {
            // Names are checked by KeyAttestation.validateIdentifier and values must be finite
            // with magnitude at most MAX_SAFE_INTEGER; inputs override saved registers of the same
            // name.
            for ((name, value) in inputs) {
                KeyAttestation.validateIdentifier(name)
                require(value.isFinite() && abs(value) <= MAX_SAFE_INTEGER)
                next[name] = value
            }
        } catch (error: IllegalArgumentException) {
            return "invalid protocol inputs"
        }
        // A fresh budget for each run; nested calls, polls and cleanups all draw from this one
        // object.
        val budgets = Budgets()
        return try {
            executeActions(procedures.getJSONArray(procedure), next, cancelled, budgets)
            registers = next.toMap()
            null
        } catch (cancellation: CancelledException) {
            // Cancellation returns its own message, but it still blocks further procedures.
            ready = false
            "protocol cancelled"
        } catch (error: Exception) {
            ready = false
            // The exception's message becomes the result, so texts from check, require and
            // "require" actions reach the caller unchanged.
            error.message ?: "protocol failed"
        }
    }

    // Counters that bound how much work a single run may do; cleanup steps have their own limits.
    private class Budgets {
        /**
         * Main-phase counters, limited to 1,000,000 actions and 100,000 transfers per run.
         */
        var actions = 0
        var transfers = 0
        /**
         * True while onFailure or finally cleanup runs; it switches counting to the cleanup
         * counters and turns off cancellation checks.
         */
        var inCleanup = false
        var cleanupActions = 0
        var cleanupTransfers = 0
        /**
         * Only cleanup sleeps add to this, capped at 2,000,000 microseconds per run across all
         * cleanups; main-phase waits have no total limit.
         */
        var waitUs = 0L
    }

    /**
     * Cleanup must finish even after the caller cancels, so cancellation is checked only outside
     * it.
     */
    private fun checkCancelled(cancelled: () -> Boolean, inCleanup: Boolean) {
        if (!inCleanup && cancelled()) throw CancelledException()
    }

    /**
     * Runs actions in order and mutates the shared register map in place; any exception stops the
     * rest of this list.
     */
    private fun executeActions(
        actions: JSONArray,
        registers: MutableMap<String, Double>,
        cancelled: () -> Boolean,
        budgets: Budgets,
    ) {
        for (index in 0 until actions.length()) {
            checkCancelled(cancelled, budgets.inCleanup)
            val nextAction = if (budgets.inCleanup) {
                // The counter is incremented before the comparison, so the 32,768th cleanup action
                // passes and the 32,769th fails.
                ++budgets.cleanupActions <= 32_768
            } else {
                ++budgets.actions <= 1_000_000
            }
            check(nextAction) { "protocol action budget exceeded" }
            val action = actions.getJSONObject(index)
            // An op matching no branch has no effect, since this when has no else branch.
            when (action.getString("op")) {
                "set" -> registers[action.getString("name")] = evalExpression(action.get("value"), registers)
                "clock" -> registers[action.getString("name")] = clock().toDouble()
                "delay" -> sleepUs(
                    budgets,
                    requiredLong(86_400_000_000L, evalExpression(action.get("us"), registers)),
                    cancelled,
                )
                "until" -> {
                    // Start is normally a value stored by a "clock" action, in microseconds.
                    val start = requiredLong(Long.MAX_VALUE, evalExpression(action.get("start"), registers))
                    val duration = requiredLong(86_400_000_000L, evalExpression(action.get("us"), registers))
                    val deadline = start + duration
                    // Example: start 5,000,000 and us 250,000 give deadline 5,250,000; at clock
                    // 5,100,000 the loop sleeps 100,000, then 50,000. A deadline already passed
                    // skips the loop.
                    while (clock() < deadline) {
                        sleepUs(budgets, min(deadline - clock(), 100_000L).coerceAtLeast(0L), cancelled)
                    }
                }
                "poll" -> {
                    // With attempts at zero or below, the body never runs and the poll fails with
                    // the timeout error.
                    val attempts = action.getInt("attempts")
                    var completed = false
                    // Body then condition; there is no sleep after the last attempt, so attempts 3
                    // sleeps at most twice.
                    repeat(attempts) { attempt ->
                        if (completed) return@repeat
                        executeActions(action.getJSONArray("body"), registers, cancelled, budgets)
                        if (evalExpression(action.get("condition"), registers) != 0.0) {
                            completed = true
                        } else if (attempt + 1 < attempts) {
                            sleepUs(budgets, requiredLong(1_000_000L, evalExpression(action.get("intervalUs"), registers)), cancelled)
                        }
                    }
                    check(completed) { "protocol polling timed out" }
                }
                "control" -> {
                    val type = action.getInt("type")
                    val data = when {
                        // Type 0xC0 reads from the device into a zeroed buffer of the given
                        // length; other types send the payload hex string (two hex digits per
                        // byte) or the data fields.
                        type == 0xC0 -> ByteArray(action.getInt("length"))
                        action.has("payload") -> action.getString("payload").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        action.has("data") -> action.getJSONArray("data").let { entries ->
                            buildList {
                                for (entry in 0 until entries.length()) {
                                    val field = entries.getJSONObject(entry)
                                    val bytes = field.getInt("bytes")
                                    // Each field is written little-endian in its byte count; for
                                    // example, bytes 2 with value 0x1234 adds 0x34 then 0x12.
                                    val value = requiredLong(
                                        (1L shl (bytes * 8)) - 1L,
                                        evalExpression(field.get("value"), registers),
                                    )
                                    repeat(bytes) { byteIndex ->
                                        add((value ushr (byteIndex * 8)).toByte())
                                    }
                                }
                            }.toByteArray()
                        }
                        else -> byteArrayOf()
                    }
                    // A larger buffer throws IllegalArgumentException, which runProcedure reports
                    // as a failed run.
                    require(data.size <= 4096)
                    // Value and index must be whole numbers in 0..0xFFFF; an empty buffer goes as
                    // null with length 0, and exceptions are swallowed only for optional IN
                    // transfers.
                    val actual = controlTransfer(
                        budgets,
                        cancelled,
                        type,
                        action.getInt("request"),
                        requiredLong(0xFFFFL, evalExpression(action.get("value"), registers)).toInt(),
                        requiredLong(0xFFFFL, evalExpression(action.get("index"), registers)).toInt(),
                        data.takeIf(ByteArray::isNotEmpty),
                        data.size,
                        action.optInt("timeoutMs", 500),
                        type == 0xC0 && action.optBoolean("optional", false),
                    )
                    if (type == 0xC0 && action.has("into")) {
                        val target = action.getString("into")
                        val requested = action.optInt("decodeBytes", data.size)
                        // Example: buffer 4 bytes, decodeBytes 2, optional, device returns 3 bytes
                        // gives valid; a non-optional short read is invalid.
                        val valid = actual == data.size || (
                            action.optBoolean("optional", false) &&
                                requested <= actual &&
                                actual <= data.size
                            )
                        // The Valid flag lets later expressions test the read, because the target
                        // register is removed when the read is invalid.
                        registers["${target}Valid"] = if (valid) 1.0 else 0.0
                        if (valid) {
                            // Little-endian decode of the first requested bytes.
                            val value = data.take(requested).foldIndexed(0L) { byteIndex, value, byte ->
                                value + (0xFF and byte.toInt()).toLong().shl(byteIndex * 8)
                            }
                            registers[target] = value.toDouble()
                        } else {
                            registers.remove(target)
                        }
                    }
                    // A short OUT transfer marked optional is tolerated here even though its
                    // exception would not have been swallowed.
                    if (actual != data.size && !action.optBoolean("optional", false)) {
                        throw IllegalStateException("protocol USB transfer failed")
                    }
                }
                "word" -> {
                    val byteCount = action.getInt("bytes")
                    // The upper bound keeps every written register within 0..0xFFFF; for example,
                    // 2 bytes allow an address up to 0xFFFE.
                    val address = requiredLong(0x10000L - byteCount, evalExpression(action.get("register"), registers)).toInt()
                    // Example: bytes 2, register 0x10, value 0x0102 writes 0x02 to 0x10 and then
                    // 0x01 to 0x11.
                    val value = requiredLong((1L shl (byteCount * 8)) - 1L, evalExpression(action.get("value"), registers))
                    // Writes one byte per consecutive register, least significant first.
                    repeat(byteCount) { byteIndex ->
                        val actual = controlTransfer(
                            budgets,
                            cancelled,
                            0x40,
                            action.getInt("request"),
                            address + byteIndex,
                            ((value ushr (byteIndex * 8)) and 0xFFL).toInt(),
                            null,
                            0,
                            500,
                            false,
                        )
                        // The vendor OUT transfer carries no data stage, so any result other than
                        // 0 bytes counts as a failure.
                        check(actual == 0) { "protocol word write failed" }
                    }
                }
                "branch" -> {
                    val branch = if (evalExpression(action.get("condition"), registers) == 0.0) {
                        // A missing else list means a false condition does nothing.
                        action.optJSONArray("else") ?: JSONArray()
                    } else {
                        action.getJSONArray("then")
                    }
                    executeActions(branch, registers, cancelled, budgets)
                }
                "require" -> if (evalExpression(action.get("condition"), registers) == 0.0) {
                    // The action's own message becomes the string that runProcedure returns.
                    throw IllegalStateException(action.optString("message", "protocol requirement failed"))
                }
                "call" -> executeActions(procedures.getJSONArray(action.getString("procedure")), registers, cancelled, budgets)
                "onFailure", "finally" -> {
                    // onFailure runs its cleanup only when the body failed; finally always runs
                    // it. In both cases the body's error is rethrown afterwards.
                    var primary: Exception? = null
                    try {
                        executeActions(action.getJSONArray("body"), registers, cancelled, budgets)
                    } catch (error: Exception) {
                        primary = error
                    }
                    if (primary != null || action.getString("op") == "finally") {
                        // Every cleanup step runs even if an earlier one fails; cancellation is ignored meanwhile.
                        val wasInCleanup = budgets.inCleanup
                        budgets.inCleanup = true
                        var cleanupError: Exception? = null
                        try {
                            val cleanup = action.getJSONArray("cleanup")
                            for (cleanupIndex in 0 until cleanup.length()) {
                                try {
                                    // Each cleanup step runs as its own one-element list, so a
                                    // failing step does not stop the steps after it.
                                    executeActions(JSONArray().put(cleanup.get(cleanupIndex)), registers, cancelled, budgets)
                                } catch (error: Exception) {
                                    // Only the first cleanup error is kept; it is attached to the
                                    // body's error as suppressed, or thrown itself when the body
                                    // succeeded.
                                    if (cleanupError == null) cleanupError = error
                                }
                            }
                        } finally {
                            // Restores the previous flag so a cleanup nested inside another
                            // cleanup does not end cleanup mode early.
                            budgets.inCleanup = wasInCleanup
                        }
                        if (cleanupError != null) {
                            if (primary != null) {
                                primary.addSuppressed(cleanupError)
                            } else {
                                primary = cleanupError
                            }
                        }
                    }
                    if (primary != null) throw primary
                }
            }
        }
    }

    /**
     * Returns the transport's result, which callers compare with the buffer length.
     */
    private fun controlTransfer(
        budgets: Budgets,
        cancelled: () -> Boolean,
        type: Int,
        request: Int,
        value: Int,
        index: Int,
        data: ByteArray?,
        length: Int,
        timeoutMs: Int,
        optional: Boolean,
    ): Int {
        checkCancelled(cancelled, budgets.inCleanup)
        check(
            if (budgets.inCleanup) {
                // Uses the same pre-increment rule as actions: the 32,768th cleanup transfer is
                // allowed.
                ++budgets.cleanupTransfers <= 32_768
            } else {
                ++budgets.transfers <= 100_000
            },
        ) { "protocol transfer budget exceeded" }
        return try {
            transport.transfer(type, request, value, index, data, length, timeoutMs)
        } catch (error: Exception) {
            // An optional transfer that throws returns -1, which never equals a buffer length, so
            // callers treat it as a short transfer.
            if (!optional) throw error
            -1
        }
    }

    private fun sleepUs(
        budgets: Budgets,
        requestedMicroseconds: Long,
        cancelled: () -> Boolean,
    ) {
        require(requestedMicroseconds in 0..86_400_000_000L)
        if (budgets.inCleanup) {
            // The wait is charged before sleeping, so a request that would exceed the cleanup
            // limit fails without sleeping at all.
            budgets.waitUs += requestedMicroseconds
            require(budgets.waitUs <= 2_000_000L) { "cleanup wait budget exceeded" }
        }
        var remaining = requestedMicroseconds
        while (remaining > 0) {
            checkCancelled(cancelled, budgets.inCleanup)
            // Sleeping in slices of at most 100,000 microseconds lets cancellation be noticed
            // within about a tenth of a second.
            val chunk = min(remaining, 100_000L)
            sleeper(chunk)
            remaining -= chunk
        }
        checkCancelled(cancelled, budgets.inCleanup)
    }

    /**
     * Non-object expressions must be numbers or booleans; true is 1.0 and false is 0.0.
     */
    fun evalExpression(expression: Any?, registers: Map<String, Double>): Double {
        if (expression !is JSONObject) return expression.toScalar()
        when {
            expression.has("get") -> {
                val name = expression.getString("get")
                // A "c." prefix reads the constants object instead of the registers; for example,
                // "c.gain" reads constant "gain".
                return if (name.startsWith("c.")) {
                    constants.get(name.removePrefix("c.")).toScalar()
                } else {
                    registers[name] ?: throw IllegalArgumentException("missing protocol parameter $name")
                }
            }
            expression.has("if") -> {
                // Only the chosen branch is evaluated, unlike operator arguments below.
                val branch = if (evalExpression(expression.get("if"), registers) == 0.0) "else" else "then"
                return evalExpression(expression.get(branch), registers)
            }
            expression.has("lookup") -> {
                val table = constants.getJSONArray(expression.getString("lookup"))
                // The index must be whole and in 0..length-1; for a table of 4 rows, 3.0 is
                // accepted and 4.0 throws. An empty table rejects every index.
                val index = requiredLong((table.length() - 1).toLong(), evalExpression(expression.get("index"), registers)).toInt()
                val row = table.get(index)
                return if (expression.has("column")) {
                    (row as JSONArray).get(expression.getInt("column")).toScalar()
                } else {
                    row.toScalar()
                }
            }
            else -> {
                // All arguments are evaluated before the operator runs, so "and" and "or" do not
                // short-circuit. OPERATORS is not consulted here: extra arguments to fixed-arity
                // operators are ignored, and too few throw.
                val arguments = expression.getJSONArray("args")
                    .let { array -> List(array.length()) { index -> evalExpression(array.get(index), registers) } }
                return when (expression.getString("op")) {
                    "add" -> arguments.sum()
                    "sub" -> arguments[0] - arguments[1]
                    "mul" -> arguments.reduce { acc, value -> acc * value }
                    "div" -> arguments[0] / arguments[1]
                    "min" -> arguments.minOrNull() ?: throw NoSuchElementException()
                    "max" -> arguments.maxOrNull() ?: throw NoSuchElementException()
                    "pow" -> arguments[0].pow(arguments[1])
                    "f32" -> arguments[0].toFloat().toDouble()
                    "int" -> arguments[0].toLong().toDouble()
                    "floor" -> floor(arguments[0])
                    "ceil" -> ceil(arguments[0])
                    "mod" -> arguments[0] % arguments[1]
                    "round" -> if (arguments[0] >= 0.0) floor(arguments[0] + 0.5) else -floor(-arguments[0] + 0.5)
                    "neg" -> -arguments[0]
                    "abs" -> abs(arguments[0])
                    "clamp" -> arguments[0].coerceIn(arguments[1], arguments[2])
                    "lt" -> if (arguments[0] < arguments[1]) 1.0 else 0.0
                    "le" -> if (arguments[0] <= arguments[1]) 1.0 else 0.0
                    "eq" -> if (arguments[0] == arguments[1]) 1.0 else 0.0
                    "not" -> if (arguments[0] == 0.0) 1.0 else 0.0
                    "and" -> if (arguments.all { it != 0.0 }) 1.0 else 0.0
                    "or" -> if (arguments.any { it != 0.0 }) 1.0 else 0.0
                    "bitAnd" -> arguments[0].toLong().and(arguments[1].toLong()).toDouble()
                    "bitOr" -> arguments[0].toLong().or(arguments[1].toLong()).toDouble()
                    "shr" -> (arguments[0].toLong() ushr requiredLong(31L, arguments[1]).toInt()).toDouble()
                    "shl" -> arguments[0].toLong().shl(requiredLong(31L, arguments[1]).toInt()).toDouble()
                    else -> error("unknown expression")
                }.also {
                    // Applies only to operator results; for example, div by zero gives an infinity
                    // and is rejected. Values from get, lookup and literals skip this check.
                    require(it.isFinite() && abs(it) <= MAX_SAFE_INTEGER) { "invalid arithmetic result" }
                }
            }
        }
    }

    companion object {
        // Largest magnitude at which every integer is exactly representable as a double.
        private const val MAX_SAFE_INTEGER = 9.007199254740991E15

        /**
         * Anything other than a number or a boolean throws IllegalStateException through error.
         */
        private fun Any?.toScalar(): Double = (this as? Number)?.toDouble() ?: (this as? Boolean)?.let { if (it) 1.0 else 0.0 }
            ?: error("expected scalar")

        // Allowed argument counts per operator.
        @JvmField
        internal val OPERATORS = mapOf(
            "add" to 2..16,
            "sub" to 2..2,
            "mul" to 2..16,
            "div" to 2..2,
            "min" to 1..16,
            "max" to 1..16,
            "pow" to 2..2,
            "f32" to 1..1,
            "int" to 1..1,
            "floor" to 1..1,
            "ceil" to 1..1,
            "mod" to 2..2,
            "round" to 1..1,
            "neg" to 1..1,
            "abs" to 1..1,
            "clamp" to 3..3,
            "lt" to 2..2,
            "le" to 2..2,
            "eq" to 2..2,
            "not" to 1..1,
            "and" to 2..16,
            "or" to 2..16,
            "bitAnd" to 2..2,
            "bitOr" to 2..2,
            "shr" to 2..2,
            "shl" to 2..2,
        )

        /**
         * A letter followed by up to 95 letters, digits, underscores or dots, so names are 1 to 96
         * characters long.
         */
        @JvmField
        internal val IDENTIFIER_PATTERN = Regex("[A-Za-z][A-Za-z0-9_.]{0,95}")

        // Accepts only whole, non-negative values up to maximum.
        private fun requiredLong(maximum: Long, value: Double): Long {
            // Fractions, negatives and values above maximum fail; for example, 2.5 and 3.0 both
            // fail with maximum 2, while 2.0 passes.
            require(
                value.isFinite() &&
                    abs(value) <= Double.MAX_VALUE &&
                    value == floor(value) &&
                    value in 0.0..maximum.toDouble(),
            ) { "protocol field out of range" }
            return value.toLong()
        }
    }
}
