/*
 * Checks a JSON protocol program, made of constants, named procedures of nested steps and
 * expression trees, against fixed limits before it is run. It also supplies helpers for HackRF USB
 * control transfers, Mode S CRC-24 masks and Android Keystore attestation. validateProgramShape is
 * the entry point, and its checks run in this order: version and constants first, then every
 * procedure's steps through validateSteps with one shared step budget. It then builds the call
 * graph with collectCalls, rejects recursion and over-long call chains with graphDepth, and
 * finally checks constant references with validateLookups. attestationChallenge, deviceProofAlias
 * and generateAttestedKey derive a challenge and an alias from text fields and create a signing
 * key bound to both.
 */
package com.solriza.planitearth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class ProtocolValidator {
    companion object {
        /**
         * Two shared instances are exposed as static Java fields; instances carry no fields of
         * their own, because every member here lives in the companion.
         */
        @JvmField
        val primary = ProtocolValidator()

        @JvmField
        val secondary = ProtocolValidator()

        @JvmStatic
        fun attestationChallenge(firstField: String, secondField: String, thirdField: String): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each field is trimmed, capped at 80, 128 and 160 characters, and joined by newlines
            // after a fixed label, so the 32-byte SHA-256 changes with any field;
            // hardwareDescriptor starts with the same four lines.
            val bytes = listOf(
                "planit-direct-attestation-v1",
                firstField.trim().take(80),
                secondField.trim().take(128),
                thirdField.trim().take(160),
            ).joinToString("\n").toByteArray(Charsets.UTF_8)
            return digest.digest(bytes)
        }

        // Mode S CRC-24 remainders of the single-bit messages, bits 0..87 of 112.
        private val SAMPLE_NIBBLE_LUT = IntArray(89).also { table ->
            table[88] = 1 shl 23
            // The table fills from the top down: entry 88 holds the bare top bit, and each lower
            // entry is the next one shifted left once.
            for (index in 87 downTo 0) {
                val shifted = table[index + 1] shl 1
                // When the shift carries into bit 24, xor with 0x1FFF409 clears that bit, so every
                // entry stays within 24 bits.
                table[index] = if (shifted and 0x1000000 != 0) shifted xor 0x1FFF409 else shifted
            }
        }

        /**
         * Returns a fresh 112-entry array: positions 0..87 copy the table and the last 24 are
         * single bits counting down, so index 88 gives 1 shl 23 and index 111 gives 1.
         */
        @JvmStatic
        fun registerMasks(): IntArray = IntArray(112) { index ->
            if (index < 88) SAMPLE_NIBBLE_LUT[index] else 1 shl (23 - (index - 88))
        }

        /**
         * Accepts a number, a boolean, or a JSON object shaped as get, if, lookup or operator,
         * tested in that key order, so an object with both get and if is judged only as get.
         * Callers start depth at 0, so at most 33 nesting levels pass; failures throw
         * IllegalArgumentException from require and requireNotNull, or IllegalStateException from
         * error.
         */
        @JvmStatic
        fun validateExpression(depth: Int, expression: Any) {
            require(depth <= 32)
            if (expression is Number) {
                // The first test rejects NaN and infinities; the second caps the magnitude at 2^53
                // − 1, the range in which every integer is exact in a double.
                require(abs(expression.toDouble()) <= Double.MAX_VALUE && abs(expression.toDouble()) <= 9.007199254740991E15)
            } else if (expression !is Boolean) {
                if (expression !is JSONObject) error("invalid parameter expression")
                if (expression.has("get")) {
                    require(ProtocolRunner.NAME_PATTERN.matches(expression.getString("get")))
                } else if (expression.has("if")) {
                    // The condition and both branches are required; a missing then or else throws
                    // JSONException from get.
                    val nested = depth + 1
                    validateExpression(nested, expression.get("if"))
                    validateExpression(nested, expression.get("then"))
                    validateExpression(nested, expression.get("else"))
                } else if (expression.has("lookup")) {
                    // Only the name pattern is checked here; validateLookups later confirms that
                    // the name refers to a non-empty table of scalars.
                    require(ProtocolRunner.NAME_PATTERN.matches(expression.getString("lookup")))
                    validateExpression(depth + 1, expression.get("index"))
                    if (expression.has("column")) validateInt(expression, "column", 0, 8191)
                } else {
                    // Operators carry the allowed argument count range.
                    val arity = requireNotNull(ProtocolRunner.OPERATOR_ARITY[expression.getString("op")])
                    // An unknown op has already failed in requireNotNull; the argument count must
                    // fall in that operator's range, so a range of 1..2 rejects three args.
                    val args = expression.getJSONArray("args")
                    require(args.length() in arity)
                    for (index in 0 until args.length()) {
                        validateExpression(depth + 1, args.get(index))
                    }
                }
            }
        }

        /**
         * Each named field must be present and is validated as a top-level expression from depth
         * 0.
         */
        @JvmStatic
        fun validateFields(step: JSONObject, vararg names: String) {
            for (name in names) {
                validateExpression(0, step.get(name))
            }
        }

        /**
         * validateLookups treats the c. prefix as a constant reference, so names written by set,
         * clock and control into may not start with it.
         */
        @JvmStatic
        fun validateIdentifier(name: String) {
            require(ProtocolRunner.NAME_PATTERN.matches(name) && !name.startsWith("c."))
        }

        /**
         * Sends a vendor IN request (bmRequestType 0xC0) with value 0 and index 32 and reads one
         * byte within 1000 ms. Anything other than exactly one returned, nonzero byte throws
         * IOException.
         */
        @JvmStatic
        fun strictGainControl(stream: UsbHackRfStream, request: Int) {
            val response = ByteArray(1)
            val returnedBytes = stream.connection.controlTransfer(
                192,
                request,
                0,
                32,
                response,
                1,
                1000,
            )
            if (returnedBytes != 1 || response[0].toInt() == 0) {
                throw IOException("HackRF gain control $request failed")
            }
        }

        /**
         * Creates a P-256 signing key in AndroidKeyStore under alias, with the challenge embedded
         * in its attestation. The pair is not returned, so callers reach the key later through the
         * alias.
         */
        @JvmStatic
        fun generateAttestedKey(alias: String, challenge: ByteArray) {
            val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests("SHA-256")
                    .setAttestationChallenge(challenge)
                    .build(),
            )
            generator.generateKeyPair()
        }

        /**
         * Blank identities share the bare base alias. Otherwise the trimmed identity's SHA-256 is
         * appended as 64 lowercase hex digits, so "abc" and " abc " map to the same alias.
         */
        @JvmStatic
        fun deviceProofAlias(identity: String): String {
            if (identity.isBlank()) {
                return "planit_direct_device_proof_v1"
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(identity.trim().toByteArray(Charsets.UTF_8))
            return "planit_direct_device_proof_v1_" + hash.joinToString("") { "%02x".format(it) }
        }

        /**
         * Accepts only a JSON number that is finite, integral, fits in an Int and lies in
         * min..max. For 1..4, 3.0 passes while 3.5, 5 and the string "3" fail; a missing key
         * throws JSONException from get.
         */
        @JvmStatic
        fun validateInt(step: JSONObject, key: String, min: Int, max: Int) {
            val value = step.get(key)
            require(value is Number)
            val number = value.toDouble()
            require(abs(number) <= Double.MAX_VALUE && number == number.toInt().toDouble() && number >= min && number <= max) {
                "invalid $key"
            }
        }

        /** `defaults` flags arguments left at their defaults: 4 = value, 8 = index, 0x10 = payload. */
        @JvmStatic
        fun usbControl(
            validator: ProtocolValidator,
            stream: UsbHackRfStream,
            request: Int,
            value: Int,
            payload: ByteArray,
            defaults: Int,
        ) {
            val resolvedValue = if ((defaults and 4) != 0) 0 else value
            val index = if ((defaults and 8) != 0) 0 else 26
            val data = if ((defaults and 0x10) != 0) ByteArray(0) else payload
            // A vendor OUT request (bmRequestType 0x40) must report exactly data.size bytes. For
            // example, defaults = 0x1C sends value 0, index 0 and an empty buffer, so the only
            // acceptable result is 0.
            val acknowledgedBytes = stream.connection.controlTransfer(
                64,
                request,
                resolvedValue,
                index,
                data,
                data.size,
                1000,
            )
            if (acknowledgedBytes != data.size) {
                throw IOException("HackRF USB control $request failed ($acknowledgedBytes)")
            }
        }

        /**
         * Builds the same first four lines that attestationChallenge hashes, then a lowercase
         * field capped at 40 characters and a trimmed but uncapped last field; the text is
         * returned unhashed.
         */
        @JvmStatic
        fun hardwareDescriptor(
            firstField: String,
            secondField: String,
            thirdField: String,
            caseInsensitiveField: String,
            trailingField: String,
        ): String = listOf(
            "planit-direct-hardware-v1",
            firstField.trim().take(80),
            secondField.trim().take(128),
            thirdField.trim().take(160),
            caseInsensitiveField.trim().lowercase(Locale.ROOT).take(40),
            trailingField.trim(),
        ).joinToString("\n")

        /**
         * A missing or non-string value yields an empty string; otherwise the text is trimmed,
         * then truncated, so maxLength 3 turns "  abcd " into "abc".
         */
        @JvmStatic
        fun boundedText(key: String, maxLength: Int, values: Map<String, *>): String {
            val text = values[key] as? String
            return (text ?: "").trim().take(maxLength)
        }

        @JvmStatic
        fun validateProgramShape(program: JSONObject) {
            validateInt(program, "version", 1, 1)
            // Each constant name must match the name pattern, and each value must be a scalar or a
            // nested array of scalars.
            val constants = program.getJSONObject("constants")
            for (name in constants.keys()) {
                require(ProtocolRunner.NAME_PATTERN.matches(name))
                validateConstant(0, constants.get(name))
            }
            val procedures = program.getJSONObject("procedures")
            require(procedures.length() in 1..32)
            // One counter is shared by all procedures, so the 32,768-step cap applies to the whole
            // program rather than to each procedure.
            val budget = Ref.IntRef()
            for (name in procedures.keys()) {
                validateIdentifier(name)
                validateSteps(budget, procedures, procedures.getJSONArray(name), 0, false)
            }
            // The graph is built only after validateSteps has confirmed that every called
            // procedure exists, so graph.getValue in graphDepth always finds its key.
            val graph = procedures.keys().asSequence().associateWithTo(LinkedHashMap<String, Set<String>>()) {
                collectCalls(procedures.getJSONArray(it))
            }
            // The memo is shared across roots, so each procedure's depth is computed once, even
            // when several callers reach it.
            val memo = LinkedHashMap<String, Int>()
            for (name in graph.keys) {
                graphDepth(memo, graph, name, emptySet())
            }
            validateLookups(constants, procedures)
        }

        /**
         * Descends through the then, else, body and cleanup arrays and returns every procedure
         * name called below, with duplicates collapsed.
         */
        @JvmStatic
        fun collectCalls(steps: JSONArray): Set<String> = buildSet {
            for (index in 0 until steps.length()) {
                val step = steps.getJSONObject(index)
                if (step.optString("op") == "call") add(step.getString("procedure"))
                for (key in listOf("then", "else", "body", "cleanup")) {
                    step.optJSONArray(key)?.let { nested -> addAll(collectCalls(nested)) }
                }
            }
        }

        /**
         * Walks any JSON value recursively. A get whose name starts with c. must name an existing
         * scalar constant: c.rate needs constants.rate to be a number or boolean, and a missing
         * constant throws JSONException.
         */
        @JvmStatic
        fun validateLookups(constants: JSONObject, value: Any) {
            if (value is JSONObject) {
                if (value.has("get")) {
                    val name = value.getString("get")
                    if (name.startsWith("c.")) {
                        require(constants.get(name.removePrefix("c.")) is Number || constants.get(name.removePrefix("c.")) is Boolean)
                    }
                }
                // Every row is checked, so any index computed at run time lands on a scalar. With
                // a column, each row must be an array that holds it: [[1,2],[3,true]] with column
                // 1 checks 2 and true.
                if (value.has("lookup")) {
                    val table = constants.getJSONArray(value.getString("lookup"))
                    require(table.length() > 0)
                    for (row in 0 until table.length()) {
                        val entry = if (value.has("column")) table.getJSONArray(row).get(value.getInt("column")) else table.get(row)
                        require(entry is Number || entry is Boolean) { "lookup does not address a scalar" }
                    }
                }
                // Recursion continues into every key, including a lookup's index expression and
                // nested step lists.
                for (key in value.keys()) {
                    validateLookups(constants, value.get(key))
                }
            } else if (value is JSONArray) {
                for (index in 0 until value.length()) {
                    validateLookups(constants, value.get(index))
                }
            }
        }

        /**
         * Depth counts nested step lists, up to 16 below the top, and each list holds at most
         * 8,192 steps. The cleanup flag marks cleanup blocks, where call, poll, clock, until,
         * onFailure and finally are refused.
         */
        @JvmStatic
        fun validateSteps(budget: Ref.IntRef, procedures: JSONObject, steps: JSONArray, depth: Int, cleanup: Boolean) {
            require(depth <= 16 && steps.length() <= 8_192)
            for (index in 0 until steps.length()) {
                // The step is counted before the test, so the 32,769th step anywhere in the
                // program fails.
                require(++budget.element <= 32_768)
                val step = steps.getJSONObject(index)
                when (step.getString("op")) {
                    "branch" -> {
                        validateExpression(0, step.get("condition"))
                        // Branches pass the cleanup flag through, so the restrictions still hold
                        // inside a branch within a cleanup block.
                        validateSteps(budget, procedures, step.getJSONArray("then"), depth + 1, cleanup)
                        if (step.has("else")) {
                            validateSteps(budget, procedures, step.getJSONArray("else"), depth + 1, cleanup)
                        }
                    }
                    "set" -> {
                        validateIdentifier(step.getString("name"))
                        validateExpression(0, step.get("value"))
                    }
                    "call" -> {
                        require(!cleanup)
                        // Only existence is checked here; recursion and chain length are left to
                        // graphDepth, which runs after every procedure has been seen.
                        require(procedures.has(step.getString("procedure")))
                    }
                    "poll" -> {
                        require(!cleanup)
                        validateInt(step, "attempts", 1, 1_000_000)
                        validateExpression(0, step.get("condition"))
                        validateExpression(0, step.get("intervalUs"))
                        validateNestedSteps(budget, procedures, step.getJSONArray("body"), depth + 1)
                    }
                    "word" -> {
                        validateInt(step, "request", 0, 255)
                        validateInt(step, "bytes", 1, 4)
                        validateFields(step, "register", "value")
                    }
                    "clock" -> {
                        require(!cleanup)
                        validateIdentifier(step.getString("name"))
                    }
                    "delay" -> validateExpression(0, step.get("us"))
                    "until" -> {
                        require(!cleanup)
                        validateFields(step, "start", "us")
                    }
                    "control" -> {
                        validateInt(step, "type", 0, 255)
                        // The 0..255 check ensures an integer before getInt; the type must then be
                        // 64, 192 or 2.
                        require(setOf(64, 192, 2).contains(step.getInt("type")))
                        validateInt(step, "request", 0, 255)
                        validateFields(step, "value", "index")
                        if (step.has("payload")) {
                            // The payload must be even-length hex of at most 4096 bytes; an empty
                            // string also matches.
                            val pattern = Pattern.compile("(?:[0-9a-fA-F]{2}){0,4096}")
                            require(pattern.matcher(step.getString("payload")).matches())
                        }
                        if (step.has("data")) {
                            val data = step.getJSONArray("data")
                            require(data.length() <= 512)
                            for (item in 0 until data.length()) {
                                val source = data.getJSONObject(item)
                                validateInt(source, "bytes", 1, 4)
                                validateExpression(0, source.get("value"))
                            }
                        }
                        // A type 192 read needs a length. Storing the result limits the decoded
                        // width to 4 bytes: length 2 allows decodeBytes 1 or 2, and without
                        // decodeBytes the length itself must be at most 4.
                        if (step.getInt("type") == 192) {
                            validateInt(step, "length", 1, 4_096)
                            if (step.has("into")) {
                                if (step.has("decodeBytes")) {
                                    validateInt(step, "decodeBytes", 1, minOf(4, step.getInt("length")))
                                } else {
                                    require(step.getInt("length") <= 4)
                                }
                                validateIdentifier(step.getString("into"))
                            }
                        }
                        // Only receive transfers may be marked optional.
                        require(!(step.optBoolean("optional", false) && step.getInt("type") != 192))
                        require(!(step.has("payload") && step.has("data")))
                        if (step.has("timeoutMs")) validateInt(step, "timeoutMs", 1, 2_000)
                    }
                    "require" -> validateExpression(0, step.get("condition"))
                    "onFailure", "finally" -> {
                        require(!cleanup)
                        // The body follows the normal rules, while the cleanup list is checked
                        // with the cleanup flag set.
                        validateNestedSteps(budget, procedures, step.getJSONArray("body"), depth + 1)
                        validateSteps(budget, procedures, step.getJSONArray("cleanup"), depth + 1, true)
                    }
                    else -> error("unsupported parameter operation")
                }
            }
        }

        /**
         * Validates a nested list with the cleanup flag cleared, sharing the caller's budget and
         * procedures.
         */
        @JvmStatic
        fun validateNestedSteps(budget: Ref.IntRef, procedures: JSONObject, steps: JSONArray, depth: Int) {
            validateSteps(budget, procedures, steps, depth, false)
        }

        /**
         * Returns the longest call chain starting at name, counting name itself: a leaf gives 1,
         * and A calling only a leaf gives 2. visiting holds the current path, so a name met again
         * on it is reported as recursion, and chains longer than 17 fail.
         */
        @JvmStatic
        fun graphDepth(
            memo: LinkedHashMap<String, Int>,
            graph: LinkedHashMap<String, Set<String>>,
            name: String,
            visiting: Set<String>,
        ): Int {
            require(name !in visiting) { "recursive protocol procedure" }
            memo[name]?.let { return it }
            val deepest = graph.getValue(name).maxOfOrNull { callee -> graphDepth(memo, graph, callee, visiting + name) }
            val depth = (deepest ?: 0) + 1
            require(depth <= 17) { "protocol call depth exceeded" }
            memo[name] = depth
            return depth
        }

        /**
         * Numbers reuse the numeric bounds of validateExpression, and booleans pass. Arrays of up
         * to 8,192 elements may nest eight levels; strings, objects and null fail with
         * IllegalStateException.
         */
        @JvmStatic
        fun validateConstant(depth: Int, value: Any) {
            require(depth <= 8)
            if (value is Number) {
                validateExpression(0, value)
                return
            }
            if (value !is Boolean) {
                if (value !is JSONArray) error("invalid protocol constant")
                require(value.length() <= 8_192)
                for (index in 0 until value.length()) {
                    validateConstant(depth + 1, value.get(index))
                }
            }
        }
    }
}
