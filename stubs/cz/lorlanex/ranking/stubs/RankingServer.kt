// Stand-in for the ranking server (which can't be had here): an in-memory replacement on 127.0.0.1,
// built on okhttp's MockWebServer, for the tests and the start command.
package cz.lorlanex.ranking.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.blackholeSink
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/** One rating as the server keeps it; scores map criterion id to score. */
data class StoredRating(
    val id: Int,
    val userId: Int,
    val status: String,
    val rankingTypeId: Int,
    val periodId: Int?,
    val unitId: Int?,
    val partId: Int?,
    val localUuid: String,
    val placeNote: String?,
    val summaryPublic: String?,
    val scores: Map<Int, Double>,
    val media: List<StoredMedia>,
    val submittedAt: String?,
)

data class StoredMedia(
    val id: Int, val mediaType: String, val fileName: String, val mimeType: String, val fileSize: Long, val caption: String,
)

class RankingServer(dataFile: File = File("stubs/ranking-data.json")) {
    private class User(
        val id: Int, val email: String, val password: String, val displayName: String,
        val roles: List<String>, val defaultRoleId: Int?, val roleIds: List<Int>,
    )

    /** A stored rating plus what only the answers need: its last save request and timestamps. */
    private class Row(var rating: StoredRating, var request: JsonObject, var updatedAt: String) {
        val mediaCreatedAt = mutableMapOf<Int, String>()
    }

    private class Refusal(val code: Int, override val message: String) : Exception(message)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val lock = Any()
    private val server = MockWebServer()
    private val users = items("users").map { u ->
        User(
            u.get("id").asInt, u.get("email").asString, u.get("password").asString, u.get("display_name").asString,
            u.getAsJsonArray("roles").map { it.asString }, u.int("default_rater_role_id"),
            u.getAsJsonArray("available_rater_role_ids").map { it.asInt },
        )
    }.toMutableList()
    private val tokens = mutableMapOf<String, Int>()
    private val resetRequests = mutableMapOf<String, Pair<Int, OffsetDateTime>>()
    private val rows = mutableListOf<Row>()
    private var nextMediaId = 1

    @Volatile
    var passwordResetEnabled: Boolean = data.get("password_reset_enabled").asBoolean

    val ratings: List<StoredRating>
        get() = synchronized(lock) { rows.map { it.rating } }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse = synchronized(lock) {
        try {
            val url = request.requestUrl ?: fail(404, UNKNOWN)
            val path = url.encodedPath.trim('/')
            if (path == "api/ranking/mobile" || path.startsWith("api/ranking/mobile/")) {
                val user = caller(request)
                when ("${request.method} $path") {
                    "GET api/ranking/mobile/bootstrap" -> bootstrap(user)
                    "GET api/ranking/mobile/my-ratings" -> myRatings(user)
                    "POST api/ranking/mobile/save-rating" -> saveRating(user, body(request))
                    "POST api/ranking/mobile/media-upload" -> uploadMedia(user, request)
                    "POST api/ranking/mobile/submit-draft" -> submitDraft(user, url)
                    else -> fail(404, UNKNOWN)
                }
            } else {
                when ("${request.method} $path") {
                    "POST api/ranking/auth/login" -> login(body(request))
                    "POST api/ranking/auth/register" -> register(body(request))
                    "POST api/ranking/auth/forgot-password" -> forgotPassword(body(request))
                    else -> fail(404, UNKNOWN)
                }
            }
        } catch (e: Refusal) {
            error(e.code, e.message)
        } catch (e: Exception) {
            when (e) {
                is JsonParseException, is IllegalStateException, is UnsupportedOperationException,
                is NumberFormatException, is ClassCastException, is IOException -> error(400, BAD_REQUEST)
                else -> error(500, "Chyba zástupného serveru: $e")
            }
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val email = body.str("email").orEmpty().trim()
        val user = users.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == body.str("password") }
            ?: fail(401, "Neplatný e-mail nebo heslo.")
        return ok(session(user))
    }

    private fun register(body: JsonObject): MockResponse {
        val name = body.str("display_name")?.trim()
        val email = body.str("email")?.trim()
        val password = body.str("password")
        if (name.isNullOrBlank() || email.isNullOrBlank() || password.isNullOrBlank()) {
            fail(400, "Vyplň jméno, e-mail i heslo.")
        }
        if (body.bool("privacy_policy_accepted") != true || body.bool("terms_accepted") != true) {
            fail(400, "Bez souhlasu se zásadami ochrany osobních údajů a podmínkami se nelze registrovat.")
        }
        if (users.any { it.email.equals(email, ignoreCase = true) }) fail(409, "Účet s tímto e-mailem už existuje.")
        val roleId = data.get("default_rater_role_id").asInt
        val user = User(users.maxOf { it.id } + 1, email, password, name, listOf("rater"), roleId, listOf(roleId))
        users += user
        return ok(session(user))
    }

    private fun forgotPassword(body: JsonObject): MockResponse {
        val email = body.str("email")?.trim()
        if (email.isNullOrEmpty()) fail(400, "Zadej e-mail.")
        val ttlHours = data.get("password_reset_ttl_hours").asInt
        val user = users.firstOrNull { it.email.equals(email, ignoreCase = true) }
        if (passwordResetEnabled && user != null) {
            resetRequests[UUID.randomUUID().toString()] = user.id to OffsetDateTime.now().plusHours(ttlHours.toLong())
        }
        val message = if (passwordResetEnabled) {
            "Pokud účet s tímto e-mailem existuje, poslali jsme na něj odkaz pro obnovu hesla."
        } else {
            "Obnova hesla je teď vypnutá. Obrať se na správce."
        }
        val answer = mapOf("status" to "ok", "message" to message, "password_reset_enabled" to passwordResetEnabled)
        return ok(answer + ("password_reset_ttl_hours" to ttlHours))
    }

    private fun bootstrap(user: User): MockResponse {
        val lists = listOf("types", "criteria", "units", "parts", "periods").associateWith { data.get(it) }
        val payload = mapOf("user" to userJson(user)) + lists + ("synced_at" to stamp(OffsetDateTime.now()))
        return ok(mapOf("status" to "ok", "bootstrap" to payload))
    }

    private fun myRatings(user: User): MockResponse {
        val mine = rows.filter { it.rating.userId == user.id }.reversed()
        return ok(mapOf("status" to "ok", "ratings" to mine.map { ratingJson(it) }))
    }

    private fun saveRating(user: User, body: JsonObject): MockResponse {
        val typeId = body.int("ranking_type_id")?.takeIf { byId("types", it) != null } ?: fail(400, "Neznámý typ hodnocení.")
        if (body.int("rater_role_id") !in user.roleIds) fail(403, "Tuto roli hodnotitele nemáš.")
        val unitId = body.int("unit_id")
        val partId = body.int("part_id")
        if (unitId != null && byId("units", unitId) == null) fail(400, UNKNOWN_PLACE)
        if (partId != null && byId("parts", partId)?.int("unit_id").let { it == null || it != unitId }) {
            fail(400, UNKNOWN_PLACE)
        }
        val criteria = criteriaOf(typeId)
        val scores = linkedMapOf<Int, Double>()
        for (element in body.getAsJsonArray("scores") ?: JsonArray()) {
            val score = element.asJsonObject
            val criterion = criteria.firstOrNull { it.int("id") == score.int("criterion_id") } ?: fail(400, BAD_SCORE)
            val value = score.value("score")?.asDouble ?: fail(400, BAD_SCORE)
            if (!(value >= 1.0 && value <= criterion.getAsJsonArray("scale").size())) fail(400, BAD_SCORE)
            scores[criterion.get("id").asInt] = value
        }
        val submit = body.bool("submit") ?: true
        if (submit) requireComplete(criteria, scores)
        val localUuid = body.str("local_uuid") ?: fail(400, BAD_REQUEST)
        val ratingId = body.int("rating_id")
        val row = if (ratingId != null) {
            ownRow(user, ratingId)
        } else {
            rows.firstOrNull { it.rating.userId == user.id && it.rating.localUuid == localUuid }
        }
        if (row?.rating?.status == "submitted") fail(409, LOCKED)
        val now = stamp(OffsetDateTime.now())
        val rating = StoredRating(
            row?.rating?.id ?: (rows.size + 1), user.id, if (submit) "submitted" else "draft", typeId,
            body.int("period_id"), unitId, partId, localUuid, body.str("place_note"), body.str("summary_public"),
            scores.toMap(), row?.rating?.media.orEmpty(), if (submit) now else null,
        )
        if (row == null) {
            rows += Row(rating, body, now)
        } else {
            row.rating = rating
            row.request = body
            row.updatedAt = now
        }
        return ok(mapOf("status" to "ok", "rating_id" to rating.id, "server_status" to rating.status))
    }

    private fun uploadMedia(user: User, request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, BAD_REQUEST)
        val fields = mutableMapOf<String, String>()
        var file: Triple<String, String, Long>? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                if (name == "file") {
                    val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "file"
                    val mimeType = part.headers["Content-Type"] ?: "application/octet-stream"
                    file = Triple(fileName, mimeType, part.body.readAll(blackholeSink()))
                } else if (name != null) {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val row = ownRow(user, fields["rating_id"]?.trim()?.toIntOrNull())
        if (row.rating.status == "submitted") fail(409, LOCKED)
        val mediaType = fields["media_type"]?.trim()?.takeIf { it == "photo" || it == "audio" } ?: fail(400, "Neznámý typ média.")
        val (fileName, mimeType, size) = file ?: fail(400, "Chybí soubor.")
        val media = StoredMedia(nextMediaId++, mediaType, fileName, mimeType, size, fields["caption"].orEmpty())
        val now = stamp(OffsetDateTime.now())
        row.rating = row.rating.copy(media = row.rating.media + media)
        row.mediaCreatedAt[media.id] = now
        row.updatedAt = now
        return ok(mapOf("status" to "ok", "media" to mediaJson(row.rating.id, media)))
    }

    private fun submitDraft(user: User, url: HttpUrl): MockResponse {
        val row = ownRow(user, url.queryParameter("rating_id")?.trim()?.toIntOrNull())
        if (row.rating.status == "submitted") fail(409, LOCKED)
        requireComplete(criteriaOf(row.rating.rankingTypeId), row.rating.scores)
        val now = stamp(OffsetDateTime.now())
        row.rating = row.rating.copy(status = "submitted", submittedAt = now)
        row.updatedAt = now
        return ok(mapOf("status" to "ok", "message" to "Hodnocení bylo odesláno."))
    }

    private fun caller(request: RecordedRequest): User {
        val header = request.getHeader("Authorization").orEmpty().trim()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else null
        return users.firstOrNull { it.id == tokens[token] } ?: fail(401, "Přihlášení vypršelo, přihlas se znovu.")
    }

    private fun session(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        val expiresAt = stamp(OffsetDateTime.now().plusDays(30))
        val profile = userJson(user)
        return mapOf("status" to "ok", "token_type" to "Bearer", "access_token" to token, "expires_at" to expiresAt, "user" to profile)
    }

    private fun userJson(user: User) = mapOf(
        "id" to user.id,
        "email" to user.email,
        "display_name" to user.displayName,
        "roles" to user.roles,
        "default_rater_role_id" to user.defaultRoleId,
        "available_rater_roles" to user.roleIds.mapNotNull { byId("rater_roles", it) },
    )

    private fun ratingJson(row: Row): Map<String, Any?> {
        val rating = row.rating
        val request = row.request
        val unit = byId("units", rating.unitId)
        val part = byId("parts", rating.partId)
        val place = listOfNotNull(part?.str("name"), unit?.str("name")).distinct().joinToString(", ")
        return mapOf(
            "id" to rating.id,
            "status" to rating.status,
            "period_id" to rating.periodId,
            "unit_id" to rating.unitId,
            "unit_name" to unit?.str("name"),
            "part_id" to rating.partId,
            "part_name" to part?.str("name"),
            "ranking_type_name" to byId("types", rating.rankingTypeId)?.str("name"),
            "rater_role_name" to byId("rater_roles", request.int("rater_role_id"))?.str("name"),
            "period_label" to byId("periods", rating.periodId)?.str("label"),
            "place_label" to (request.str("place_label") ?: place.ifEmpty { null }),
            "region_name" to (request.str("region_name") ?: unit?.str("region_name")),
            "district_name" to (request.str("district_name") ?: unit?.str("district_name")),
            "place_note" to rating.placeNote,
            "observed_at" to request.str("observed_at"),
            "submitted_at" to rating.submittedAt,
            "updated_at" to row.updatedAt,
            "media" to rating.media.mapIndexed { index, media ->
                mediaJson(rating.id, media) + mapOf(
                    "rating_id" to rating.id,
                    "caption" to media.caption,
                    "sort_order" to index,
                    "created_at" to row.mediaCreatedAt[media.id],
                )
            },
        )
    }

    private fun requireComplete(criteria: List<JsonObject>, scores: Map<Int, Double>) {
        val missing = criteria.filter { it.get("id").asInt !in scores }.map { it.get("name").asString }
        if (missing.isNotEmpty()) fail(400, "Chybí skóre u kritérií: ${missing.joinToString(", ")}.")
    }

    private fun ownRow(user: User, ratingId: Int?): Row =
        rows.firstOrNull { it.rating.id == ratingId && it.rating.userId == user.id } ?: fail(404, "Hodnocení nebylo nalezeno.")

    private fun criteriaOf(typeId: Int) =
        items("criteria").filter { it.get("ranking_type_id").asInt == typeId }.sortedBy { it.get("sort_order").asInt }

    private fun items(key: String): List<JsonObject> = data.getAsJsonArray(key).map { it.asJsonObject }

    private fun byId(key: String, id: Int?): JsonObject? = items(key).firstOrNull { id != null && it.get("id").asInt == id }

    private fun mediaJson(ratingId: Int, media: StoredMedia): Map<String, Any?> = mapOf(
        "id" to media.id,
        "media_type" to media.mediaType,
        "file_path" to "/media/ratings/$ratingId/${media.fileName}",
        "file_name" to media.fileName,
        "mime_type" to media.mimeType,
        "file_size" to media.fileSize,
    )

    private fun body(request: RecordedRequest): JsonObject =
        JsonParser.parseString(request.body.readUtf8()).takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, BAD_REQUEST)

    private fun ok(body: Any): MockResponse = json(200, body)
    private fun error(code: Int, message: String): MockResponse = json(code, mapOf("status" to "error", "message" to message))

    private fun json(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun stamp(time: OffsetDateTime): String =
        time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun fail(code: Int, message: String): Nothing = throw Refusal(code, message)

    private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(key: String): String? = value(key)?.asString
    private fun JsonObject.int(key: String): Int? = value(key)?.asInt
    private fun JsonObject.bool(key: String): Boolean? = value(key)?.asBoolean

    companion object {
        const val SEEDED_EMAIL = "hodnotitel@example.cz"
        const val SEEDED_PASSWORD = "heslo123"
        private const val UNKNOWN = "Neznámý požadavek."
        private const val BAD_REQUEST = "Neplatný požadavek."
        private const val UNKNOWN_PLACE = "Neznámé místo."
        private const val BAD_SCORE = "Neplatné skóre kritéria."
        private const val LOCKED = "Odeslané hodnocení už nelze měnit."
    }
}
