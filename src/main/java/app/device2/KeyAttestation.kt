/*
 * Groups stateless helpers that feed attestation and device work: SHA-256 proofs and digests built
 * from trimmed, truncated strings, an Android Keystore EC key generated with an attestation
 * challenge, and USB control transfers on a connection's device. Most of the code validates a JSON
 * program made of constants and procedures. validateProgram checks the version, then the
 * constants, then each procedure's operations against one shared step counter, then the call graph
 * for cycles and depth, and finally every constant reference and lookup. Validation reports
 * failure only by throwing: IllegalArgumentException from require, IllegalStateException from
 * error, or JSONException for missing or mistyped keys.
 */
package app.device2

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import bitmap.BitmapConsumer
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no members of its own. Every helper sits in the companion and is called statically.
 */
class KeyAttestation {
    companion object {
        /**
         * Both instances are created once, when the class initialises. They are separate objects,
         * but the class has no state, so they cannot differ.
         */
        @JvmField val defaultInstance: KeyAttestation = KeyAttestation()

        @JvmField val alternateInstance: KeyAttestation = KeyAttestation()

        /**
         * A blank name, empty or whitespace only, returns the bare prefix. Any other name gets 64
         * lowercase hex characters added: the SHA-256 of the trimmed UTF-8 text. So " abc " and
         * "abc" give the same proof.
         */
        fun deriveDeviceProof(deviceName: String): String {
            if (deviceName.isBlank()) {
                return "planit_direct_device_proof_v1"
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(
                deviceName.trim().toByteArray(Charsets.UTF_8)
            )
            // "%02x" on a Byte formats the unsigned byte value, so -1 becomes "ff" and every byte
            // yields exactly two characters.
            return "planit_direct_device_proof_v1_" + digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * Joins a fixed tag and the three trimmed fields with "\n" and returns the 32-byte SHA-256
         * of the result. Only the first 80, 128 and 160 characters of the three fields count, so
         * longer inputs that share those prefixes hash the same.
         */
        fun attestationDigest(appId: String, userId: String, deviceName: String): ByteArray {
            val text = listOf(
                "planit-direct-attestation-v1",
                appId.trim().take(80),
                userId.trim().take(128),
                deviceName.trim().take(160)
            ).joinToString("\n").toByteArray(Charsets.UTF_8)
            return MessageDigest.getInstance("SHA-256").digest(text)
        }

        /**
         * Creates a P-256 signing key with SHA-256 digests inside AndroidKeyStore under alias,
         * carrying challenge as its attestation challenge. Nothing is returned: later code reaches
         * the key or its certificate chain through the keystore by alias.
         */
        fun generateAttestedKey(alias: String, challenge: ByteArray) {
            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            )
            keyPairGenerator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(
                        ECGenParameterSpec("secp256r1")
                    )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build()
            )
            keyPairGenerator.generateKeyPair()
        }

        /**
         * Reads one byte back with value 0, index 32 and a 1000 ms timeout. The call fails with
         * IOException if the transfer does not return exactly one byte or the byte is zero. The
         * cast throws ClassCastException when the device is not a HackRfDevice.
         */
        fun readGainControl(connection: BitmapConsumer, request: Int) {
            val response = ByteArray(1)
            val length = (connection.device as HackRfDevice).connection
                .controlTransfer(192, request, 0, 32, response, 1, 1000)
            if (length != 1 || response[0].toInt() == 0) {
                throw IOException("HackRF gain control $request failed")
            }
        }

        /**
         * Builds the challenge as newline-separated lines. Each field is trimmed and capped, and
         * the key evidence is lowercased with Locale.ROOT before it is cut to 40, so " ABcd "
         * becomes "abcd". The nonce is trimmed but never shortened.
         */
        fun buildHardwareChallenge(
            attestationDigest: String,
            attestationTrustKey: String,
            attestationKeyId: String,
            attestationKeyEvidence: String,
            nonce: String
        ): String {
            return listOf(
                "planit-direct-hardware-v1",
                attestationDigest.trim().take(80),
                attestationTrustKey.trim().take(128),
                attestationKeyId.trim().take(
                    160
                ),
                attestationKeyEvidence.trim().lowercase(Locale.ROOT).take(
                    40
                ),
                nonce.trim()
            ).joinToString("\n")
        }

        /**
         * A missing key throws JSONException, and a non-number fails the bare require. Only whole,
         * finite values inside [min, max] pass: 3.0 is accepted and 3.5 is not. 1e10 is rejected
         * because toInt saturates to Int.MAX_VALUE, which no longer equals the double.
         */
        fun requireIntRange(value: JSONObject, key: String, min: Int, max: Int) {
            val number = value.get(key) as? Number
            require(number != null)
            val doubleValue = number.toDouble()
            require(
                doubleValue.isFinite() &&
                        doubleValue == doubleValue.toInt().toDouble() &&
                        doubleValue >= min && doubleValue <= max
            ) { "invalid $key" }
        }

        // Host-to-device vendor request; fails unless the whole payload was transferred.
        fun usbControlTransferOut(
            connection: BitmapConsumer,
            request: Int,
            value: Int = 0,
            index: Int = 0,
            payload: ByteArray = ByteArray(0)
        ) {
            // With the default empty payload, success means the transfer returns 0. A negative
            // return or a short transfer both miss payload.size and throw.
            val sent = (connection.device as HackRfDevice).connection
                .controlTransfer(64, request, value, index, payload, payload.size, 1000)
            if (sent != payload.size) {
                throw IOException("HackRF USB control $request failed ($sent)")
            }
        }

        // The first 88 entries copy the base table, the remaining 24 are single-bit masks from bit 23 down.
        fun buildTable(): IntArray {
            // The size is 88 + 24. BaseTable.values needs at least 88 entries, or the copy throws.
            val table = IntArray(112)
            for (i in 0 until 88) table[i] = BaseTable.values[i]
            // i = 0 gives 1 shl 23 (8388608) and i = 23 gives 1.
            for (i in 0 until 24) table[88 + i] = 1 shl (23 - i)
            return table
        }

        /**
         * Each named field must exist, or get throws, and is validated as an expression starting
         * at depth 0.
         */
        fun validateFields(value: JSONObject, vararg names: String) {
            names.forEach { name -> validateExpression(0, value.get(name)) }
        }

        /**
         * The "c." prefix is held back for constant references, which validateLookups resolves.
         * Names declared by procedures, set, clock and into can therefore never look like
         * constants.
         */
        fun validateIdentifier(name: String) {
            require(ProtocolConstants.IDENTIFIER_PATTERN.matches(name) && !name.startsWith("c."))
        }

        /**
         * Accepts finite numbers, booleans, and objects keyed by get, if, lookup or op. Strings,
         * arrays and JSON null fall through to error. Keys are tested in that order, so an object
         * holding both get and if is read as a get alone.
         */
        fun validateExpression(depth: Int, value: Any?) {
            // The depth is checked before the value, so an expression nested 33 levels deep fails.
            require(depth <= 32)
            when (value) {
                is Number -> require(value.toDouble().isFinite() && kotlin.math.abs(
                    value.toDouble()
                ) <= 9_007_199_254_740_991.0)
                is Boolean -> Unit
                is JSONObject -> {
                    if (value.has("get")) {
                        // Here the name is only pattern-checked, not run through
                        // validateIdentifier, so "c." reads are allowed. validateLookups later
                        // confirms that they name scalar constants.
                        require(ProtocolConstants.IDENTIFIER_PATTERN.matches(value.getString("get")))
                    } else if (value.has("if")) {
                        // if, then and else are all required, because get throws on a missing key.
                        validateExpression(depth + 1, value.get("if"))
                        validateExpression(depth + 1, value.get("then"))
                        validateExpression(depth + 1, value.get("else"))
                    } else if (value.has("lookup")) {
                        require(ProtocolConstants.IDENTIFIER_PATTERN.matches(value.getString("lookup")))
                        validateExpression(depth + 1, value.get("index"))
                        // The column bound of 0..8191 matches the 8192-element cap that
                        // validateConstant puts on arrays.
                        if (value.has("column")) requireIntRange(value, "column", 0, 8191)
                    } else {
                        // The operator must be a key in OPERATORS, and its entry must contain the
                        // argument count.
                        val arity = requireNotNull(ProtocolConstants.OPERATORS[value.getString("op")])
                        val args = value.getJSONArray("args")
                        require(args.length() in arity)
                        for (index in 0 until args.length()) {
                            validateExpression(depth + 1, args.get(index))
                        }
                    }
                }
                else -> error("invalid parameter expression")
            }
        }

        fun validateProgram(program: JSONObject) {
            // The version must be exactly 1.
            requireIntRange(program, "version", 1, 1)
            val constants = program.getJSONObject("constants")
            val constantNames = constants.keys()
            while (constantNames.hasNext()) {
                val name = constantNames.next()
                require(ProtocolConstants.IDENTIFIER_PATTERN.matches(name))
                validateConstant(0, constants.get(name))
            }
            val seen = program.getJSONObject("procedures")
            // A program has between 1 and 32 procedures.
            require(seen.length() in 1..32)
            // One counter is shared across all procedures and nested bodies, so the 32768 step cap
            // applies to the whole program.
            val totalSteps = Ref.IntRef()
            val names = seen.keys()
            while (names.hasNext()) {
                val name = names.next()
                validateIdentifier(name)
                // Top-level lists start at loopDepth 0 and outside cleanup.
                validateOperations(totalSteps, seen, seen.getJSONArray(name), 0, false)
            }
            val keys = seen.keys()
            // Maps each procedure to the procedures it calls anywhere in its nested bodies. The
            // call branch of validateOperations has already confirmed that each of them exists, so
            // getValue finds it.
            val calls = keys.asSequence().associateWithTo(LinkedHashMap<String, Set<String>>()) { key ->
                collectCalledProcedures(seen.getJSONArray(key))
            }
            val depths = LinkedHashMap<String, Int>()
            // Called only for its checks: it rejects any cycle and any call chain longer than 17.
            // The memo is shared between starting names, so each procedure is computed once.
            for (name in calls.keys) computeCallDepth(depths, calls, name, emptySet())
            // Runs last, once the structure is known to be valid, and walks every procedure
            // looking for constant reads.
            validateLookups(constants, seen)
        }

        /**
         * Constants are numbers, booleans, or arrays nested at most 8 levels deep with up to 8192
         * elements each. Numbers go through validateExpression to get the same finite and 2^53 − 1
         * limits.
         */
        fun validateConstant(depth: Int, value: Any?) {
            require(depth <= 8)
            when (value) {
                is Number -> validateExpression(0, value)
                is Boolean -> Unit
                is JSONArray -> {
                    require(value.length() <= 8192)
                    for (index in 0 until value.length()) {
                        validateConstant(depth + 1, value.get(index))
                    }
                }
                else -> error("invalid protocol constant")
            }
        }

        /**
         * Walks any JSON recursively and ignores scalars. A "c." get must name an existing
         * constant, since get throws otherwise, and that constant must be a number or boolean. A
         * lookup must name a non-empty array constant whose addressed cells are all scalars. For
         * example, column 2 over [[1,2,true],[3,4,5]] checks true and 5, and a shorter row throws.
         */
        fun validateLookups(constants: JSONObject, value: Any?) {
            when (value) {
                is JSONObject -> {
                    if (value.has("get")) {
                        val name = value.getString("get")
                        if (name.startsWith("c.")) {
                            val constant = name.removePrefix("c.")
                            val constantValue = constants.get(constant)
                            require(constantValue is Number || constantValue is Boolean)
                        }
                    }
                    if (value.has("lookup")) {
                        val rows = constants.getJSONArray(value.getString("lookup"))
                        require(rows.length() > 0)
                        for (index in 0 until rows.length()) {
                            val cell =
                                if (value.has("column")) rows.getJSONArray(index).get(value.getInt("column"))
                                else rows.get(index)
                            require(cell is Number || cell is Boolean) { "lookup does not address a scalar" }
                        }
                    }
                    // Recursing into every key reaches expressions nested inside args, bodies and
                    // conditions.
                    for (key in value.keys()) validateLookups(constants, value.get(key))
                }
                is JSONArray -> for (index in 0 until value.length()) {
                    validateLookups(constants, value.get(index))
                }
            }
        }

        /**
         * Every entry must be a JSON object. optString yields "" when op is absent, so such
         * entries are only searched for nested bodies.
         */
        fun collectCalledProcedures(operations: JSONArray): Set<String> {
            val names = mutableSetOf<String>()
            for (index in 0 until operations.length()) {
                val operation = operations.getJSONObject(index)
                if (operation.optString("op") == "call") names.add(operation.getString("procedure"))
                for (bodyName in listOf("then", "else", "body", "cleanup")) {
                    operation.optJSONArray(bodyName)?.let { names.addAll(collectCalledProcedures(it)) }
                }
            }
            return names.toSet()
        }

        /**
         * A procedure that calls nothing has depth 1. With a→b→c, c is 1, b is 2 and a is 3.
         * active holds the current call path, so a→a or a→b→a fails. A name stored in memo has
         * finished, so it can never be on the active path.
         */
        fun computeCallDepth(
            memo: LinkedHashMap<String, Int>,
            calls: LinkedHashMap<String, Set<String>>,
            name: String,
            active: Set<String>
        ): Int {
            require(name !in active) { "recursive protocol procedure" }
            memo[name]?.let { return it }
            val depth = 1 + (calls.getValue(name).maxOfOrNull {
                computeCallDepth(memo, calls, it, active + name)
            } ?: 0)
            require(depth <= 17) { "protocol call depth exceeded" }
            memo[name] = depth
            return depth
        }

        /**
         * loopDepth grows by one for every nested list, whether branch, poll, onFailure or
         * finally, and is capped at 16. Cleanup mode forbids clock, until, call, poll, onFailure
         * and finally, and branches inside cleanup keep that mode.
         */
        fun validateOperations(
            totalSteps: Ref.IntRef,
            procedures: JSONObject,
            operations: JSONArray,
            loopDepth: Int,
            inCleanup: Boolean
        ) {
            require(loopDepth <= 16)
            require(operations.length() <= 8192)
            for (index in 0 until operations.length()) {
                // Each operation is counted before it is inspected, so a program goes over the cap
                // as soon as its 32769th step appears.
                totalSteps.element += 1
                require(totalSteps.element <= 32768)
                val operation = operations.getJSONObject(index)
                when (operation.getString("op")) {
                    "set" -> {
                        validateIdentifier(operation.getString("name"))
                        validateExpression(0, operation.get("value"))
                    }
                    "clock" -> {
                        require(!inCleanup)
                        validateIdentifier(operation.getString("name"))
                    }
                    "until" -> {
                        require(!inCleanup)
                        validateFields(operation, "start", "us")
                    }
                    "call" -> {
                        require(!inCleanup)
                        // Only existence is checked here. Recursion and depth are checked
                        // afterwards in computeCallDepth.
                        require(procedures.has(operation.getString("procedure")))
                    }
                    "branch" -> {
                        validateExpression(0, operation.get("condition"))
                        validateOperations(
                            totalSteps,
                            procedures,
                            operation.getJSONArray("then"),
                            loopDepth + 1,
                            inCleanup
                        )
                        if (operation.has("else")) {
                            validateOperations(
                                totalSteps,
                                procedures,
                                operation.getJSONArray("else"),
                                loopDepth + 1,
                                inCleanup
                            )
                        }
                    }
                    "word" -> {
                        requireIntRange(operation, "request", 0, 255)
                        requireIntRange(operation, "bytes", 1, 4)
                        validateFields(operation, "register", "value")
                    }
                    "delay" -> validateExpression(0, operation.get("us"))
                    "control" -> {
                        requireIntRange(operation, "type", 0, 255)
                        // After the 0..255 range check, only these three type values remain
                        // allowed.
                        require(operation.getInt("type") in setOf(0x40, 0xc0, 0x02))
                        requireIntRange(operation, "request", 0, 255)
                        validateFields(operation, "value", "index")
                        if (operation.has("payload")) {
                            // The payload is an even-length hex string of at most 8192 digits,
                            // meaning 4096 bytes. The empty string also matches.
                            require(
                                Pattern.compile("(?:[0-9a-fA-F]{2}){0,4096}")
                                    .matcher(operation.getString("payload")).matches()
                            )
                        }
                        if (operation.has("data")) {
                            val values = operation.getJSONArray("data")
                            // Up to 512 entries, each 1 to 4 bytes wide, give at most 2048 bytes.
                            require(values.length() <= 512)
                            for (valueIndex in 0 until values.length()) {
                                val value = values.getJSONObject(valueIndex)
                                requireIntRange(value, "bytes", 1, 4)
                                validateExpression(0, value.get("value"))
                            }
                        }
                        // For reads, into needs decodeBytes between 1 and min(4, length), or a
                        // total length of at most 4. length 100 with into and no decodeBytes is
                        // rejected.
                        if (operation.getInt("type") == 0xc0) {
                            requireIntRange(operation, "length", 1, 4096)
                            if (operation.has("into")) {
                                if (operation.has("decodeBytes")) {
                                    requireIntRange(
                                        operation,
                                        "decodeBytes",
                                        1,
                                        minOf(4, operation.getInt("length"))
                                    )
                                } else {
                                    require(operation.getInt("length") <= 4)
                                }
                                validateIdentifier(operation.getString("into"))
                            }
                        }
                        // optional is allowed only on 0xc0 transfers.
                        require(!operation.optBoolean("optional", false) || operation.getInt("type") == 0xc0)
                        require(!(operation.has("payload") && operation.has("data")))
                        if (operation.has("timeoutMs")) {
                            requireIntRange(operation, "timeoutMs", 1, 2_000)
                        }
                    }
                    "require" -> validateExpression(0, operation.get("condition"))
                    "poll" -> {
                        require(!inCleanup)
                        // poll and the two blocks below validate their body outside cleanup mode.
                        // They reach this point only when inCleanup is false.
                        requireIntRange(operation, "attempts", 1, 1_000_000)
                        validateExpression(0, operation.get("condition"))
                        validateExpression(0, operation.get("intervalUs"))
                        validateBody(totalSteps, procedures, operation.getJSONArray("body"), loopDepth + 1)
                    }
                    "onFailure" -> {
                        require(!inCleanup)
                        validateBody(totalSteps, procedures, operation.getJSONArray("body"), loopDepth + 1)
                        // onFailure and finally are checked the same way. Their cleanup list is
                        // validated in cleanup mode, so it cannot hold clock, until, call, poll or
                        // nested blocks.
                        validateOperations(
                            totalSteps,
                            procedures,
                            operation.getJSONArray("cleanup"),
                            loopDepth + 1,
                            true
                        )
                    }
                    "finally" -> {
                        require(!inCleanup)
                        validateBody(totalSteps, procedures, operation.getJSONArray("body"), loopDepth + 1)
                        validateOperations(
                            totalSteps,
                            procedures,
                            operation.getJSONArray("cleanup"),
                            loopDepth + 1,
                            true
                        )
                    }
                    else -> error("unsupported parameter operation")
                }
            }
        }

        fun validateBody(
            totalSteps: Ref.IntRef,
            procedures: JSONObject,
            operations: JSONArray,
            loopDepth: Int
        ) {
            validateOperations(totalSteps, procedures, operations, loopDepth, false)
        }

        /**
         * A missing or non-String entry yields "". The rest is trimmed and then cut, so " abcdef "
         * with max 3 gives "abc". A negative max makes take throw.
         */
        fun formatMapValue(key: String, max: Int, map: Map<*, *>): String {
            val value = map[key] as? String
            return value.orEmpty().trim().take(max)
        }

    }
}
