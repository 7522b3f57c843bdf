/*
 * Runs device procedures written as JSON action lists, sending USB vendor control requests through
 * the given ControlTransfer. runProcedure builds a variable scope from the values kept by the last
 * successful run plus the caller's inputs, then passes the procedure's actions to executeActions.
 * executeActions recurses for calls, branches, polls and cleanup blocks, and every level shares
 * one scope and one set of step, transfer and cleanup-wait counters. Values come from
 * evalExpression, which reads variables, constants and lookup tables and applies arithmetic and
 * logic operators. A failed or cancelled run clears restartable, and after that only the recovery
 * procedures are accepted.
 */
package com.solriza.planitearth

import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

class ProtocolRunner(
    specification: JSONObject,
    val transport: ControlTransfer
) {
    /**
     * Microseconds since boot. Deep sleep is included in this count. "clock" actions store this
     * value and "until" deadlines are compared against it, so a stored start time and a later
     * deadline check share one time base.
     */
    val clock: () -> Long = { SystemClock.elapsedRealtimeNanos() / 1000L }
    /**
     * Converts to whole milliseconds and drops the remainder, so a 1,500 µs slice sleeps 1 ms and
     * anything under 1,000 µs sleeps 0 ms.
     */
    val sleeper: (Long) -> Unit = { micros -> SystemClock.sleep(micros / 1000L) }
    val constants: JSONObject
    val procedures: JSONObject

    /**
     * Scope left by the last run that finished without error. Each run starts from a copy of it,
     * so failed runs never change it.
     */
    var variables = mapOf<String, Double>()
    /**
     * Cleared by any failed or cancelled run. While false, runProcedure refuses every procedure
     * except those in RECOVERY_PROCEDURES.
     */
    var restartable = true

    /**
     * The specification goes to the validator first. getJSONObject then throws if either top-level
     * object is absent, so construction fails instead of producing a runner without procedures.
     */
    init {
        ProtocolValidator.validateProgramShape(specification)
        constants = specification.getJSONObject("constants")
        procedures = specification.getJSONObject("procedures")
    }

    /**
     * Returns null on success, or a short message describing why the procedure was refused or
     * failed. This method never throws for protocol errors.
     */
    fun runProcedure(
        name: String,
        inputs: Map<String, Double> = emptyMap(),
        cancelled: () -> Boolean = { false }
    ): String? {
        // Checked before the name lookup, so after a failure even a missing procedure reports that
        // a restart is required.
        if (!restartable && name !in RECOVERY_PROCEDURES) return "protocol restart required"
        if (!procedures.has(name)) return "protocol procedure unavailable: $name"

        // Works on a copy, so a run that fails part way leaves variables untouched. Inputs
        // override stored variables of the same name.
        val scope = LinkedHashMap(variables)
        try {
            inputs.forEach { (inputName, value) ->
                ProtocolValidator.validateIdentifier(inputName)
                // Inputs must be finite with magnitude at most 2^53-1, the same limit
                // evalExpression enforces on results. Failing require raises
                // IllegalArgumentException, which is caught just below.
                require(value.isFinite() && abs(value) <= MAX_SAFE_INTEGER)
                scope[inputName] = value
            }
        } catch (exception: IllegalArgumentException) {
            return "invalid protocol inputs"
        }

        // These locals are shared through the lambdas below with every nested executeActions call.
        // Each increment lambda returns the new count, and the wait lambda returns the running
        // total of cleanup wait.
        var steps = 0
        var transfers = 0
        var inCleanup = false
        var cleanupSteps = 0
        var cleanupTransfers = 0
        var waitBudget = 0L
        return try {
            executeActions(
                procedures.getJSONArray(name),
                scope,
                cancelled,
                { inCleanup = it },
                { ++steps },
                { ++cleanupSteps },
                { inCleanup },
                { ++transfers },
                { ++cleanupTransfers },
                { waitBudget += it; waitBudget }
            )
            // Only reached when every action completed, so only a full success persists the scope.
            variables = scope.toMap()
            null
        } catch (abort: StreamAbortException) {
            // Cancellation is treated like a failure for restart purposes. The caller gets a fixed
            // message instead of the exception text.
            restartable = false
            "protocol cancelled"
        } catch (exception: Exception) {
            restartable = false
            exception.message ?: "protocol failed"
        }
    }

    /**
     * Executes one action list in order against the shared scope. Before each action it checks for
     * cancellation and charges one step: normal actions count toward MAX_STEPS, and actions inside
     * a cleanup block count toward MAX_CLEANUP_STEPS. Nested lists reuse the same callbacks, so
     * limits apply to the whole run, not per list.
     */
    fun executeActions(
        actions: JSONArray,
        scope: MutableMap<String, Double>,
        cancelled: () -> Boolean,
        setCleanup: (Boolean) -> Unit,
        incrementSteps: () -> Int,
        incrementCleanupSteps: () -> Int,
        isCleanup: () -> Boolean,
        incrementTransfers: () -> Int,
        incrementCleanupTransfers: () -> Int,
        addWait: (Long) -> Long
    ) {
        for (index in 0 until actions.length()) {
            // Cancellation is only honoured outside cleanup. Inside a finally or onFailure
            // cleanup, checkCancelled does nothing.
            checkCancelled(isCleanup(), cancelled)
            val overBudget = if (isCleanup()) {
                incrementCleanupSteps() > MAX_CLEANUP_STEPS
            } else {
                incrementSteps() > MAX_STEPS
            }
            if (overBudget) throw IllegalStateException("protocol action budget exceeded")
            val action = actions.getJSONObject(index)
            // Operations not listed here fall through to the empty else branch and do nothing,
            // though they still cost a step.
            when (action.getString("op")) {
                "set" -> scope[action.getString("name")] = evalField(action, "value", scope)
                "clock" -> scope[action.getString("name")] = clock.invoke().toDouble()
                "call" -> {
                    // The callee runs in the caller's scope, so variables it sets stay visible to
                    // the caller afterwards.
                    val callee = action.getString("procedure")
                    executeActions(
                        actions = procedures.getJSONArray(callee),
                        scope = scope,
                        cancelled = cancelled,
                        setCleanup = setCleanup,
                        incrementSteps = incrementSteps,
                        incrementCleanupSteps = incrementCleanupSteps,
                        isCleanup = isCleanup,
                        incrementTransfers = incrementTransfers,
                        incrementCleanupTransfers = incrementCleanupTransfers,
                        addWait = addWait
                    )
                }
                "delay" -> waitMicros(
                    cleanup = isCleanup(),
                    cancelled = cancelled,
                    addWait = addWait,
                    micros = toLongInRange(MAX_WAIT_MICROS, evalField(action, "us", scope))
                )
                "until" -> {
                    // start must be a whole, non-negative number, normally a value saved by a
                    // "clock" action. Example: start 1,000,000 and us 250,000 give a deadline of
                    // 1,250,000 µs on the clock.
                    val start = toLongInRange(Long.MAX_VALUE, evalField(action, "start", scope))
                    val deadline = start + toLongInRange(MAX_WAIT_MICROS, evalField(action, "us", scope))
                    // Re-reads the clock after every slice and never sleeps more than 100 ms at a
                    // time. If the deadline has already passed, nothing waits. The coerceAtLeast
                    // covers the clock moving past the deadline between the check and the
                    // subtraction; that case waits 0 µs and only checks cancellation.
                    while (clock.invoke() < deadline) {
                        waitMicros(
                            cleanup = isCleanup(),
                            cancelled = cancelled,
                            addWait = addWait,
                            micros = minOf(deadline - clock.invoke(), MAX_STOP_LATENCY_MICROS).coerceAtLeast(0L)
                        )
                    }
                }
                "branch" -> {
                    // Any non-zero value selects "then". "else" is optional, and an absent "else"
                    // runs an empty list.
                    val branch = if (evalField(action, "condition", scope) != 0.0) {
                        action.getJSONArray("then")
                    } else {
                        action.optJSONArray("else") ?: JSONArray()
                    }
                    executeActions(
                        actions = branch,
                        scope = scope,
                        cancelled = cancelled,
                        setCleanup = setCleanup,
                        incrementSteps = incrementSteps,
                        incrementCleanupSteps = incrementCleanupSteps,
                        isCleanup = isCleanup,
                        incrementTransfers = incrementTransfers,
                        incrementCleanupTransfers = incrementCleanupTransfers,
                        addWait = addWait
                    )
                }
                "control" -> {
                    val type = action.getInt("type")
                    // Chooses the buffer by a fixed priority. A vendor IN request gets a zeroed
                    // buffer of "length" bytes for the device to fill. Otherwise a hex "payload"
                    // is used, then encoded "data" items, and with none of these the request
                    // carries no data.
                    val payload = when {
                        type == REQUEST_TYPE_VENDOR_IN -> ByteArray(action.getInt("length"))
                        // Reads the string two characters at a time as hex bytes, so "0a1b"
                        // becomes 0x0A, 0x1B.
                        action.has("payload") -> action.getString("payload").chunked(2)
                            .map { token -> token.toInt(16).toByte() }
                            .toByteArray()
                        action.has("data") -> buildList<Byte> {
                            val items = action.getJSONArray("data")
                            for (itemIndex in 0 until items.length()) {
                                val item = items.getJSONObject(itemIndex)
                                val bytes = item.getInt("bytes")
                                // Each item's value must fit its byte width. Example: with bytes 2
                                // the range is 0..65,535, and 0x1234 is emitted as 0x34 then 0x12.
                                val value = toLongInRange((1L shl (bytes * 8)) - 1L, evalField(item, "value", scope))
                                // Little-endian byte order.
                                for (shift in 0 until bytes) {
                                    add((value ushr (shift * 8)).toByte())
                                }
                            }
                        }.toByteArray()
                        else -> ByteArray(0)
                    }
                    // Exceeding 4,096 bytes raises IllegalArgumentException, which ends the run as
                    // a failure.
                    require(payload.size <= MAX_CONTROL_BYTES)
                    // The value and index fields must be whole numbers in 0..0xFFFF. An empty
                    // payload is sent as a null buffer with length 0. "optional" only suppresses
                    // transport exceptions for IN requests, where a caught exception reports
                    // status -1.
                    val status = transferChecked(
                        isCleanup(), incrementTransfers, incrementCleanupTransfers, transport, cancelled,
                        type, action.getInt("request"),
                        toLongInRange(0xffff, evalField(action, "value", scope)).toInt(),
                        toLongInRange(0xffff, evalField(action, "index", scope)).toInt(),
                        if (payload.isEmpty()) null else payload, payload.size,
                        action.optInt("timeoutMs", DEFAULT_TIMEOUT_MS),
                        type == REQUEST_TYPE_VENDOR_IN && action.optBoolean("optional", false)
                    )
                    // Stores the read result under the "into" name, plus a companion "<name>Valid"
                    // flag of 1 or 0 that later actions can test.
                    if (type == REQUEST_TYPE_VENDOR_IN && action.has("into")) {
                        val name = action.getString("into")
                        val decodeBytes = action.optInt("decodeBytes", payload.size)
                        // An optional read may return fewer bytes, as long as the decoded ones arrived.
                        val valid = status == payload.size ||
                            action.optBoolean("optional", false) && decodeBytes <= status && status <= payload.size
                        scope["${name}Valid"] = if (valid) 1.0 else 0.0
                        if (valid) {
                            var value = 0L
                            // Assembles the first decodeBytes bytes little-endian as unsigned
                            // values. Example: bytes 0x34, 0x12 with decodeBytes 2 give 0x1234 =
                            // 4,660.
                            payload.take(decodeBytes).forEachIndexed { shift, byte ->
                                value += (byte.toInt() and 0xff).toLong() shl (shift * 8)
                            }
                            scope[name] = value.toDouble()
                        } else {
                            // Removing the old value means a later "get" of this name fails with a
                            // missing-parameter error instead of reading stale data.
                            scope.remove(name)
                        }
                    }
                    // For OUT requests "optional" does not catch transport exceptions, but it does
                    // let a short or failed status pass here.
                    if (status != payload.size && !action.optBoolean("optional", false)) {
                        throw IllegalStateException("protocol USB transfer failed")
                    }
                }
                "word" -> {
                    // Example: bytes 2, register 0x10, value 0xABCD sends 0xCD to register 0x10,
                    // then 0xAB to register 0x11.
                    val width = action.getInt("bytes")
                    // The upper bound keeps the last register written at or below 0xFFFF.
                    val requestedBase = toLongInRange(
                        (0x10000 - width).toLong(),
                        evalField(action, "register", scope)
                    ).toInt()
                    val value = toLongInRange(
                        (1L shl (width * 8)) - 1L,
                        evalField(action, "value", scope)
                    )
                    // One single-byte write per consecutive register, low byte first.
                    for (byteIndex in 0 until width) {
                        // Each byte goes as the index of a zero-length vendor OUT request, with
                        // the register as the value. Any status other than 0 is a failure.
                        if (transferChecked(
                                isCleanup(), incrementTransfers, incrementCleanupTransfers, transport, cancelled,
                                REQUEST_TYPE_VENDOR_OUT, action.getInt("request"), requestedBase + byteIndex,
                                ((value ushr (byteIndex * 8)) and 0xffL).toInt(), null, 0, DEFAULT_TIMEOUT_MS, false
                            ) != 0
                        ) {
                            throw IllegalStateException("protocol word write failed")
                        }
                    }
                }
                "poll" -> {
                    // With zero or negative attempts the body never runs and the poll fails
                    // immediately with a timeout.
                    val attempts = action.getInt("attempts")
                    var accepted = false
                    for (attempt in 0 until attempts) {
                        executeActions(
                            actions = action.getJSONArray("body"),
                            scope = scope,
                            cancelled = cancelled,
                            setCleanup = setCleanup,
                            incrementSteps = incrementSteps,
                            incrementCleanupSteps = incrementCleanupSteps,
                            isCleanup = isCleanup,
                            incrementTransfers = incrementTransfers,
                            incrementCleanupTransfers = incrementCleanupTransfers,
                            addWait = addWait
                        )
                        if (evalField(action, "condition", scope) != 0.0) {
                            accepted = true
                            break
                        }
                        // The interval (0 to 1 s) is only waited between attempts, never after the
                        // last one.
                        if (attempt + 1 < action.getInt("attempts")) {
                            waitMicros(
                                isCleanup(), cancelled, addWait,
                                toLongInRange(1_000_000L, evalField(action, "intervalUs", scope))
                            )
                        }
                    }
                    // Reaching here means every attempt ran and the condition stayed zero.
                    if (!accepted) throw IllegalStateException("protocol polling timed out")
                }
                "require" -> {
                    if (evalField(action, "condition", scope) == 0.0) {
                        throw IllegalStateException(
                            action.optString("message", "protocol requirement failed")
                        )
                    }
                }
                "finally" -> {
                    // Cleanup runs whether or not the body threw. The body's exception is held
                    // while cleanup runs and rethrown afterwards.
                    var primary: Exception? = null
                    try {
                        executeActions(
                            actions = action.getJSONArray("body"),
                            scope = scope,
                            cancelled = cancelled,
                            setCleanup = setCleanup,
                            incrementSteps = incrementSteps,
                            incrementCleanupSteps = incrementCleanupSteps,
                            isCleanup = isCleanup,
                            incrementTransfers = incrementTransfers,
                            incrementCleanupTransfers = incrementCleanupTransfers,
                            addWait = addWait
                        )
                    } catch (exception: Exception) {
                        primary = exception
                    }
                    var cleanupFailure: Exception? = null
                    // The previous flag is restored in the finally below. A finally nested inside
                    // cleanup therefore stays in cleanup mode and keeps drawing on the cleanup
                    // budgets.
                    val previousCleanup = isCleanup()
                    setCleanup(true)
                    try {
                        val cleanup = action.getJSONArray("cleanup")
                        // Each cleanup step runs on its own so one failure doesn't skip the rest.
                        for (cleanupIndex in 0 until cleanup.length()) {
                            try {
                                executeActions(
                                    actions = JSONArray().put(cleanup.get(cleanupIndex)),
                                    scope = scope,
                                    cancelled = cancelled,
                                    setCleanup = setCleanup,
                                    incrementSteps = incrementSteps,
                                    incrementCleanupSteps = incrementCleanupSteps,
                                    isCleanup = isCleanup,
                                    incrementTransfers = incrementTransfers,
                                    incrementCleanupTransfers = incrementCleanupTransfers,
                                    addWait = addWait
                                )
                            } catch (exception: Exception) {
                                // Only the first cleanup error is kept; later ones are dropped.
                                if (cleanupFailure == null) cleanupFailure = exception
                            }
                        }
                    } finally {
                        setCleanup(previousCleanup)
                    }
                    val cleanupException = cleanupFailure
                    if (cleanupException != null) {
                        val bodyException = primary
                        // A body failure stays the primary error and carries the cleanup error as
                        // suppressed. With no body failure, the cleanup error itself is thrown.
                        if (bodyException != null) bodyException.addSuppressed(cleanupException) else primary = cleanupException
                    }
                    primary?.let { throw it }
                }
                "onFailure" -> {
                    var primary: Exception? = null
                    try {
                        executeActions(
                            actions = action.getJSONArray("body"),
                            scope = scope,
                            cancelled = cancelled,
                            setCleanup = setCleanup,
                            incrementSteps = incrementSteps,
                            incrementCleanupSteps = incrementCleanupSteps,
                            isCleanup = isCleanup,
                            incrementTransfers = incrementTransfers,
                            incrementCleanupTransfers = incrementCleanupTransfers,
                            addWait = addWait
                        )
                    } catch (exception: Exception) {
                        primary = exception
                    }
                    val failure = primary
                    // Unlike "finally", cleanup runs only when the body threw, and the body's
                    // exception is always the one rethrown.
                    if (failure != null) {
                        var cleanupFailure: Exception? = null
                        val previousCleanup = isCleanup()
                        setCleanup(true)
                        try {
                            val cleanup = action.getJSONArray("cleanup")
                            for (cleanupIndex in 0 until cleanup.length()) {
                                try {
                                    executeActions(
                                        actions = JSONArray().put(cleanup.get(cleanupIndex)),
                                        scope = scope,
                                        cancelled = cancelled,
                                        setCleanup = setCleanup,
                                        incrementSteps = incrementSteps,
                                        incrementCleanupSteps = incrementCleanupSteps,
                                        isCleanup = isCleanup,
                                        incrementTransfers = incrementTransfers,
                                        incrementCleanupTransfers = incrementCleanupTransfers,
                                        addWait = addWait
                                    )
                                } catch (exception: Exception) {
                                    if (cleanupFailure == null) cleanupFailure = exception
                                }
                            }
                        } finally {
                            setCleanup(previousCleanup)
                        }
                        val cleanupException = cleanupFailure
                        if (cleanupException != null) failure.addSuppressed(cleanupException)
                        throw failure
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Waits micros, in the range 0 to one day, in slices of at most 100 ms. Cancellation is
     * checked before each slice and once more at the end.
     */
    fun waitMicros(
        cleanup: Boolean,
        cancelled: () -> Boolean,
        addWait: (Long) -> Long,
        micros: Long
    ) {
        require(micros in 0..MAX_WAIT_MICROS)
        // Only waits made in cleanup mode are added, and the total accumulates across the whole
        // run. Example: two cleanup delays of 1,500,000 µs bring the total to 3,000,000, which
        // exceeds 2,000,000, so the second one throws before sleeping.
        if (cleanup && addWait(micros) > MAX_CLEANUP_WAIT_MICROS) {
            throw IllegalArgumentException("cleanup wait budget exceeded")
        }
        // Sleep in short slices so cancellation is noticed quickly.
        var remaining = micros
        while (remaining > 0L) {
            checkCancelled(cleanup, cancelled)
            val slice = minOf(remaining, MAX_STOP_LATENCY_MICROS)
            sleeper(slice)
            remaining -= slice
        }
        // The final check means a cancellation requested during the last slice is noticed before
        // the next action runs.
        checkCancelled(cleanup, cancelled)
    }

    fun evalField(
        action: JSONObject,
        name: String,
        scope: Map<String, Double>
    ): Double = evalExpression(action.get(name), scope)

    /**
     * Evaluates a JSON expression tree to a Double. Plain numbers and booleans are scalars.
     * Objects are read in a fixed order of keys: a "get" reference first, then an "if"
     * conditional, then a constant-table "lookup", and finally an "op" applied to "args".
     */
    fun evalExpression(expression: Any, scope: Map<String, Double>): Double {
        // Strings and other non-scalar values fail in toScalar with "expected scalar".
        if (expression !is JSONObject) return toScalar(expression)
        if (expression.has("get")) {
            val name = expression.getString("get")
            // A "c." prefix reads from constants and returns without the result range check at the
            // end of this method. Any other name must already be in scope, otherwise
            // requireNotNull throws IllegalArgumentException.
            return if (name.startsWith("c.")) {
                toScalar(constants.get(name.removePrefix("c.")))
            } else {
                requireNotNull(scope[name]) { "missing protocol parameter $name" }
            }
        }
        if (expression.has("if")) {
            // Only the chosen branch is evaluated, so the other branch may refer to missing
            // variables without failing.
            val branch = if (evalExpression(expression.get("if"), scope) != 0.0) "then" else "else"
            return evalExpression(expression.get(branch), scope)
        }
        if (expression.has("lookup")) {
            val table = constants.getJSONArray(expression.getString("lookup"))
            // The index must be a whole number from 0 to the last row. An empty table allows no
            // index at all. With "column", the row must itself be an array.
            val index = toLongInRange(
                (table.length() - 1).toLong(),
                evalExpression(expression.get("index"), scope)
            ).toInt()
            val row = table.get(index)
            if (expression.has("column")) {
                return toScalar((row as JSONArray).get(expression.getInt("column")))
            }
            return toScalar(row)
        }
        val args = expression.getJSONArray("args")
        // Every argument is evaluated before the operator is applied, so "and" and "or" do not
        // short-circuit. Too few arguments for an operator fail with an index error.
        val values = (0 until args.length()).map { index ->
            evalExpression(args.get(index), scope)
        }
        // Comparisons and logic return 1.0 or 0.0. "int" truncates toward zero, and "f32" rounds
        // to single-float precision. "mod" keeps the dividend's sign, so -7 mod 3 is -1. "shr" is
        // a logical shift of the 64-bit value, so a negative operand yields a number that fails
        // the range check below.
        val result = when (expression.getString("op")) {
            "add" -> values.sum()
            "sub" -> values[0] - values[1]
            "mul" -> values.reduce { left, right -> left * right }
            "div" -> values[0] / values[1]
            "min" -> values.min()
            "max" -> values.max()
            "pow" -> values[0].pow(values[1])
            "f32" -> values[0].toFloat().toDouble()
            "int" -> values[0].toLong().toDouble()
            "floor" -> kotlin.math.floor(values[0])
            "ceil" -> kotlin.math.ceil(values[0])
            "round" -> if (values[0] >= 0.0) {
                // Rounds halves away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
                kotlin.math.floor(values[0] + 0.5)
            } else {
                -kotlin.math.floor(-values[0] + 0.5)
            }
            "mod" -> values[0] % values[1]
            "neg" -> -values[0]
            "abs" -> abs(values[0])
            "clamp" -> values[0].coerceIn(values[1], values[2])
            "lt" -> if (values[0] < values[1]) 1.0 else 0.0
            "le" -> if (values[0] <= values[1]) 1.0 else 0.0
            "eq" -> if (values[0] == values[1]) 1.0 else 0.0
            "not" -> if (values[0] == 0.0) 1.0 else 0.0
            "and" -> if (values.all { value -> value != 0.0 }) 1.0 else 0.0
            "or" -> if (values.any { value -> value != 0.0 }) 1.0 else 0.0
            "bitAnd" -> (values[0].toLong() and values[1].toLong()).toDouble()
            "bitOr" -> (values[0].toLong() or values[1].toLong()).toDouble()
            "shl" -> (values[0].toLong() shl toLongInRange(31L, values[1]).toInt()).toDouble()
            "shr" -> (
                values[0].toLong() ushr
                    toLongInRange(31L, values[1]).toInt()
                ).toDouble()
            else -> throw IllegalStateException("unknown expression")
        }
        // Catches division by zero (infinite or NaN results) and anything beyond ±2^53-1, raising
        // IllegalArgumentException with "invalid arithmetic result".
        require(result.isFinite() && abs(result) <= MAX_SAFE_INTEGER) {
            "invalid arithmetic result"
        }
        return result
    }

    companion object {
        /** Allowed argument counts for each expression operator. */
        @JvmField
        val OPERATOR_ARITY: Map<String, IntRange> = mapOf(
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
            "shl" to 2..2
        )

        /** Pattern accepted for variable and input names. */
        @JvmField
        val NAME_PATTERN = Regex("[A-Za-z][A-Za-z0-9_.]{0,95}")

        private const val DEFAULT_TIMEOUT_MS = 500
        /**
         * USB bmRequestType for a vendor request sent from host to device.
         */
        private const val REQUEST_TYPE_VENDOR_OUT = 0x40
        /**
         * USB bmRequestType for a vendor request read from device to host.
         */
        private const val REQUEST_TYPE_VENDOR_IN = 0xC0
        private const val MAX_STEPS = 1_000_000
        private const val MAX_CLEANUP_STEPS = 32768
        private const val MAX_TRANSFERS = 100_000
        private const val MAX_CLEANUP_TRANSFERS = 32768
        private const val MAX_CONTROL_BYTES = 4096
        /**
         * One day in microseconds, the longest single wait.
         */
        private const val MAX_WAIT_MICROS = 86_400_000_000L
        /**
         * Total cleanup-mode wait allowed in one run: 2 seconds.
         */
        private const val MAX_CLEANUP_WAIT_MICROS = 2_000_000L
        /**
         * Longest single sleep, which bounds how late cancellation can be noticed.
         */
        private const val MAX_STOP_LATENCY_MICROS = 100_000L
        /**
         * 2^53-1, the largest magnitude up to which every integer is exactly representable as a
         * Double.
         */
        private const val MAX_SAFE_INTEGER = 9.007199254740991E15

        /** Procedures that may still run after a failed or cancelled one. */
        private val RECOVERY_PROCEDURES = setOf("stop", "abort")

        /**
         * Accepts only finite, whole, non-negative values no larger than max. Example: 3.0 gives
         * 3, while 3.5, -1.0 and NaN all throw.
         */
        fun toLongInRange(max: Long, value: Double): Long {
            // NaN and infinities fail this comparison and fall through to the exception.
            if (abs(value) <= Double.MAX_VALUE) {
                val truncated = value.toLong()
                if (value == truncated.toDouble() && value >= 0.0 && value <= max) {
                    return truncated
                }
            }
            throw IllegalArgumentException("protocol field out of range")
        }

        fun checkCancelled(cleanup: Boolean, cancelled: () -> Boolean) {
            // Cleanup ignores cancellation so that recovery steps still run after a stop request.
            if (!cleanup && cancelled.invoke()) throw StreamAbortException()
        }

        /**
         * Performs one control transfer after checking cancellation and charging it against the
         * transfer budget for the current mode. The result is whatever the transport returns;
         * callers compare it with the expected byte count.
         */
        fun transferChecked(
            cleanup: Boolean,
            incrementTransfers: () -> Int,
            incrementCleanupTransfers: () -> Int,
            connection: ControlTransfer,
            cancelled: () -> Boolean,
            requestType: Int,
            request: Int,
            value: Int,
            index: Int,
            buffer: ByteArray?,
            length: Int,
            timeoutMs: Int,
            optional: Boolean
        ): Int {
            checkCancelled(cleanup, cancelled)
            // Normal transfers are limited to 100,000 and cleanup transfers to 32,768 per run,
            // counted through the shared callbacks.
            val overBudget = if (cleanup) {
                incrementCleanupTransfers() > MAX_CLEANUP_TRANSFERS
            } else {
                incrementTransfers() > MAX_TRANSFERS
            }
            if (overBudget) throw IllegalStateException("protocol transfer budget exceeded")
            return try {
                connection.transfer(requestType, request, value, index, buffer, length, timeoutMs)
            } catch (exception: Exception) {
                // An optional transfer turns a transport exception into status -1, which never
                // matches a payload length.
                if (!optional) throw exception
                -1
            }
        }

        /**
         * Boolean true counts as 1.0 and false as 0.0, matching the truth values produced by the
         * comparison operators.
         */
        fun toScalar(value: Any): Double = when (value) {
            is Number -> value.toDouble()
            is Boolean -> if (value) 1.0 else 0.0
            else -> throw IllegalStateException("expected scalar")
        }
    }
}
