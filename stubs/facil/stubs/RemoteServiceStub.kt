// Stand-in for the remote service and the signaling service (https://www.remote-service.example and
// https://signaling.example): one HTTP server on 127.0.0.1 with the endpoints the app's clients call,
// doing the real checks (registered keys, single-use challenges, ECDSA over the FR1 payload, result
// secrets, single-use grants, bearer tokens), and the https routing that sends those two hosts to it.
package facil.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RemoteServiceStub {
    private const val PORT_PROPERTY = "facil.stubs.service.port"
    private const val ROUTING_PROPERTY = "facil.stubs.routing"
    private const val DEFAULT_EXPIRY_SECONDS = 120L
    private const val MAX_CLOCK_SKEW_SECONDS = 300L
    private val routedHosts = setOf("www.remote-service.example", "signaling.example")
    internal val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    private var server: HttpServer? = null
    private val lock = Any()
    private val random = SecureRandom()
    private val devices = HashMap<String, Device>()
    private val challenges = HashMap<String, Challenge>()
    private val computers = LinkedHashMap<String, WindowsPcStub>()
    private val requests = HashMap<String, Request>()
    private val sessions = HashMap<String, Session>()
    private val tokens = HashMap<String, Token>()
    private var lastSignalId = 0L

    /** Seconds a request waits for the PC owner's decision before it answers `expired`. */
    @Volatile
    var expirySeconds = DEFAULT_EXPIRY_SECONDS

    /** How long consuming a session grant takes, as a slow network would. */
    @Volatile
    var grantDelayMillis = 0L

    val port: Int
        get() = checkNotNull(server) { "RemoteServiceStub not started" }.address.port

    /**
     * Starts the server once and points the https routing at it. The routing factory is JVM-wide
     * and can be set only once, so it reads the port from a system property on every connection.
     */
    @Synchronized
    fun start(): RemoteServiceStub {
        if (server == null) {
            val created = HttpServer.create(InetSocketAddress(loopback, 0), 0)
            created.executor = Executors.newCachedThreadPool { Thread(it, "facil-service").apply { isDaemon = true } }
            created.createContext("/") { handle(it) }
            // The dispatcher thread takes the daemon flag of the thread that starts the server.
            thread(isDaemon = true) { created.start() }.join()
            server = created
        }
        System.setProperty(PORT_PROPERTY, port.toString())
        if (System.getProperty(ROUTING_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(Routing())
            System.setProperty(ROUTING_PROPERTY, "installed")
        }
        return this
    }

    /** Forgets every device, computer, request and session, and ends the PCs' sessions. */
    fun reset() {
        val known = synchronized(lock) {
            val pcs = computers.values.toList()
            listOf(devices, challenges, computers, requests, sessions, tokens).forEach { it.clear() }
            pcs
        }
        known.forEach { it.stop() }
        expirySeconds = DEFAULT_EXPIRY_SECONDS
        grantDelayMillis = 0L
    }

    @Synchronized
    fun stop() {
        reset()
        server?.let {
            it.stop(0)
            (it.executor as? ExecutorService)?.shutdownNow()
        }
        server = null
        System.clearProperty(PORT_PROPERTY)
    }

    fun addComputer(
        code: String,
        name: String,
        decision: WindowsPcStub.Decision = WindowsPcStub.Decision.APPROVE,
    ): WindowsPcStub {
        require(code.length == 9 && code.all(Char::isDigit)) { "code must be 9 digits" }
        return WindowsPcStub(code, name, decision).also { synchronized(lock) { computers[code] = it } }
    }

    fun computer(code: String): WindowsPcStub? = synchronized(lock) { computers[code] }

    /** The PC's answer to a request; on approval the session and the PC's `windows` token. */
    internal fun decide(requestId: String, approve: Boolean): Pair<String, String>? {
        synchronized(lock) {
            val request = requests[requestId] ?: return null
            expireIfDue(request)
            if (request.status != "pending") return null
            if (!approve) {
                request.status = "rejected"
                return null
            }
            val session = Session(newId(), secret())
            sessions[session.id] = session
            request.status = "authorized"
            request.sessionId = session.id
            val token = secret()
            tokens[token] = Token(session.id, "windows")
            return session.id to token
        }
    }

    private class Device(val id: String, val key: PublicKey, val fingerprint: String)

    private class Challenge(val deviceId: String, val nonce: String, val audience: String)

    private class Request(
        val id: String,
        val deviceId: String,
        val computer: WindowsPcStub,
        val secret: String,
        val createdAt: Long,
    ) {
        var status = "pending"
        var sessionId: String? = null
    }

    private class Session(val id: String, val grant: String) {
        var grantUsed = false
        val signals = ArrayList<JSONObject>()
    }

    private class Token(val sessionId: String, val role: String)

    private class Refused(val status: Int, message: String) : Exception(message)

    private fun refuse(status: Int, reason: String): Nothing = throw Refused(status, reason)

    private val routes: List<Triple<String, Regex, (List<String>, HttpExchange) -> Pair<Int, JSONObject>>> = listOf(
        Triple("POST", Regex("/v1/devices/register")) { _, exchange -> register(exchange.json()) },
        Triple("POST", Regex("/v1/auth/challenges")) { _, exchange -> challenge(exchange.json()) },
        Triple("POST", Regex("/v1/computers/by-code/([^/]+)/authorization-requests")) { groups, exchange ->
            authorizationRequest(groups[1], exchange.json())
        },
        Triple("POST", Regex("/v1/devices/([^/]+)/authorization-requests/([^/]+)/result")) { groups, exchange ->
            result(groups[1], groups[2], exchange.json())
        },
        Triple("POST", Regex("/v1/sessions/([^/]+)/consume-grant")) { groups, exchange ->
            consumeGrant(groups[1], exchange.json())
        },
        Triple("POST", Regex("/v1/sessions/([^/]+)/signals")) { groups, exchange ->
            val body = exchange.json()
            val kind = body.getString("kind").ifBlank { refuse(400, "missing_kind") }
            publish(groups[1], exchange, kind, body.getJSONObject("payload"))
        },
        Triple("GET", Regex("/v1/sessions/([^/]+)/signals")) { groups, exchange ->
            val after = exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("after=") }?.removePrefix("after=") ?: "0"
            signalsAfter(groups[1], exchange, after.toLongOrNull() ?: refuse(400, "bad_after"))
        },
    )

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path
            val route = routes.firstOrNull { it.first == exchange.requestMethod && it.second.matches(path) }
                ?: refuse(404, "not_found")
            route.third(route.second.matchEntire(path)!!.groupValues, exchange)
        } catch (refused: Refused) {
            refused.status to JSONObject().put("error", refused.message)
        } catch (invalid: JSONException) {
            400 to JSONObject().put("error", "bad_request")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun HttpExchange.json() = JSONObject(requestBody.use { it.readBytes() }.toString(Charsets.UTF_8))

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val spki = runCatching { Base64.getUrlDecoder().decode(body.getString("public_key_spki")) }
            .getOrElse { refuse(400, "bad_public_key") }
        val key = runCatching { KeyFactory.getInstance("EC", "SunEC").generatePublic(X509EncodedKeySpec(spki)) }
            .getOrElse { refuse(400, "bad_public_key") }
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(spki).joinToString(":") { "%02X".format(it) }
        synchronized(lock) {
            val known = devices.values.firstOrNull { it.fingerprint == fingerprint }
            val device = known ?: Device(newId(), key, fingerprint).also { devices[it.id] = it }
            return (if (known == null) 201 else 200) to JSONObject()
                .put("device_id", device.id)
                .put("key_fingerprint", fingerprint)
                .put("created", known == null)
        }
    }

    private fun challenge(body: JSONObject): Pair<Int, JSONObject> {
        val deviceId = body.getString("subject_id")
        synchronized(lock) {
            if (deviceId !in devices) refuse(404, "unknown_device")
            val id = newId()
            val challenge = Challenge(deviceId, secret(), body.optString("audience"))
            challenges[id] = challenge
            return 201 to JSONObject().put("challenge_id", id).put("nonce", challenge.nonce)
        }
    }

    private fun authorizationRequest(code: String, body: JSONObject): Pair<Int, JSONObject> {
        val now = System.currentTimeMillis()
        val request = synchronized(lock) {
            val computer = computers[code] ?: refuse(404, "unknown_computer")
            val deviceId = body.getString("device_id")
            val device = devices[deviceId] ?: refuse(403, "unknown_device")
            val challengeId = body.getString("challenge_id")
            // Removed on the first attempt, whatever its outcome: a challenge is used once.
            val challenge = challenges.remove(challengeId)
            if (
                challenge == null || challenge.deviceId != deviceId ||
                challenge.nonce != body.getString("nonce") || challenge.audience != "authorization_request"
            ) refuse(403, "bad_challenge")
            val timestamp = body.getLong("timestamp")
            if (abs(now / 1000 - timestamp) > MAX_CLOCK_SKEW_SECONDS) refuse(403, "stale_timestamp")
            val payload = listOf(
                "FR1",
                "authorization_request",
                challengeId,
                challenge.nonce,
                deviceId,
                code,
                timestamp.toString(),
            ).joinToString("\n")
            val verified = runCatching {
                Signature.getInstance("SHA256withECDSA", "SunEC").run {
                    initVerify(device.key)
                    update(payload.toByteArray(Charsets.UTF_8))
                    verify(Base64.getUrlDecoder().decode(body.getString("signature")))
                }
            }.getOrDefault(false)
            if (!verified) refuse(403, "bad_signature")
            Request(newId(), deviceId, computer, secret(), now).also { requests[it.id] = it }
        }
        request.computer.requested(request.id)
        return 201 to JSONObject()
            .put("request_id", request.id)
            .put("computer_id", request.computer.id)
            .put("computer_name", request.computer.name)
            .put("result_secret", request.secret)
    }

    private fun result(deviceId: String, requestId: String, body: JSONObject): Pair<Int, JSONObject> {
        synchronized(lock) {
            val request = requests[requestId]?.takeIf { it.deviceId == deviceId } ?: refuse(404, "unknown_request")
            if (!sameSecret(request.secret, body.getString("result_secret"))) refuse(403, "bad_result_secret")
            expireIfDue(request)
            // Every field is sent; those with no value yet are JSON null.
            val answer = JSONObject().put("status", request.status).put("computer_id", request.computer.id)
                .put("decision", JSONObject.NULL).put("session_id", JSONObject.NULL).put("session_grant", JSONObject.NULL)
            when (request.status) {
                "authorized" -> {
                    val session = sessions.getValue(request.sessionId!!)
                    answer.put("decision", "approved").put("session_id", session.id).put("session_grant", session.grant)
                    // The grant is handed out once; a later ask only learns that it was claimed.
                    request.status = "claimed"
                }
                "rejected" -> answer.put("decision", "rejected")
            }
            return 200 to answer
        }
    }

    private fun consumeGrant(sessionId: String, body: JSONObject): Pair<Int, JSONObject> {
        Thread.sleep(grantDelayMillis)
        synchronized(lock) {
            val session = sessions[sessionId] ?: refuse(404, "unknown_session")
            if (session.grantUsed || !sameSecret(session.grant, body.getString("session_grant"))) {
                refuse(403, "bad_grant")
            }
            session.grantUsed = true
            val token = secret()
            tokens[token] = Token(sessionId, "android")
            return 200 to JSONObject().put("session_id", sessionId).put("signaling_token", token)
        }
    }

    private fun publish(sessionId: String, exchange: HttpExchange, kind: String, payload: JSONObject): Pair<Int, JSONObject> {
        synchronized(lock) {
            val role = caller(sessionId, exchange).role
            val signal = JSONObject()
                .put("id", ++lastSignalId)
                .put("sender_role", role)
                .put("kind", kind)
                .put("payload", payload)
            sessions.getValue(sessionId).signals += signal
            return 201 to signal
        }
    }

    private fun signalsAfter(sessionId: String, exchange: HttpExchange, after: Long): Pair<Int, JSONObject> {
        synchronized(lock) {
            caller(sessionId, exchange)
            val newer = sessions.getValue(sessionId).signals.filter { it.getLong("id") > after }
            return 200 to JSONObject().put("signals", JSONArray(newer))
        }
    }

    /** The bearer token's holder; the token must belong to this session. */
    private fun caller(sessionId: String, exchange: HttpExchange): Token {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val token = tokens[header.removePrefix("Bearer ")]
        if (!header.startsWith("Bearer ") || token == null || token.sessionId != sessionId) refuse(401, "bad_token")
        return token
    }

    private fun expireIfDue(request: Request) {
        if (request.status == "pending" && System.currentTimeMillis() - request.createdAt >= expirySeconds * 1000) {
            request.status = "expired"
        }
    }

    private fun sameSecret(expected: String, given: String) =
        MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), given.toByteArray(Charsets.UTF_8))

    private fun newId() = UUID.randomUUID().toString()

    private fun secret() = ByteArray(32).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Sends https to the two service hosts to the server here; every other https host fails. */
    private class Routing : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol.equals("https", ignoreCase = true)) HttpsToLoopback() else null
    }

    private class HttpsToLoopback : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host.lowercase() !in routedHosts) throw IOException("host not served here: ${url.host}")
            val port = System.getProperty(PORT_PROPERTY)?.toIntOrNull()
                ?: throw IOException("remote service stand-in not started")
            return URL("http", "127.0.0.1", port, url.file).openConnection(Proxy.NO_PROXY)
        }
    }
}
