// Stand-in for the app's API server, which cannot be had: a small working replacement on
// loopback. Its state lives in memory, seeded from api-data.json beside this file, and every
// answer is computed from that state. Start it alone with the README's command, or in-process
// with ApiServer(port).start().
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.floor

class ApiServer(
    port: Int = 0,
    /** Seconds this server's clock runs ahead of the machine's (negative: behind). */
    var clockOffset: Long = 0,
    /** How long a token it issues stays valid, in seconds. */
    var tokenLifetime: Long = 7 * 24 * 3600,
    data: String = ApiServer::class.java.getResource("/api-data.json")!!.readText()
) {
    private val gson = Gson()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val startedAt = now()
    private val seed = JsonParser.parseString(data).asJsonObject
    val users = seed["users"].asJsonArray.map { it.asJsonObject }
    private val catalogue = seed["catalogue"].asJsonObject
    private val articles = seed["articles"].asJsonArray.map { it.asJsonObject }
    private val tokens = mutableMapOf<String, Pair<JsonObject, Long>>()
    private val deleted = mutableMapOf<Long, MutableSet<Long>>()
    private val tagged = mutableMapOf<Long, MutableMap<Long, Int>>()
    private val tagSort = mutableMapOf<Long, String>()
    private val customOrder = mutableMapOf<Long, List<Long>>()
    private val watches = mutableMapOf<Long, Pair<JsonArray, Long>>()
    private var nextId = 1000L

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        for (user in users) for (tag in user["tags"].asJsonArray.map { it.asJsonObject }) {
            val id = tag["id"].asLong
            tagSort[id] = tag["sort"].asString
            tagged[id] = tag["articles"].asJsonArray.associate { it.asLong to tag["weight"].asInt }.toMutableMap()
        }
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    fun now() = System.currentTimeMillis() / 1000 + clockOffset

    private class Reply(val code: Int, val body: Any, val type: String = "application/json")

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            // The app sends each call's path as one encoded segment; a suggest term may end in "/".
            val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").trimStart('/')
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            route(exchange.requestMethod, if (path.startsWith("suggest/")) path else path.trimEnd('/'), body, exchange.requestHeaders.getFirst("Authorization"))
        } catch (e: Exception) {
            Reply(400, mapOf("errors" to (e.message ?: e.toString())))
        }
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: String, authorization: String?): Reply {
        when {
            path == "auth/get-token" -> return login(JsonParser.parseString(body).asJsonObject)
            path == "auth/get-server-time" -> return Reply(200, mapOf("timestamp" to now()))
            path == "auth/refresh-token" -> {
                val token = JsonParser.parseString(body).asJsonObject["token"].asString
                val user = validUser(token.dropLast(4)) ?: return Reply(403, mapOf("detail" to "Invalid token"))
                return Reply(200, mapOf("token" to issueToken(user)))
            }
            path.startsWith("images/") -> return Reply(200, png(path), "image/png")
            path.startsWith("pages/") -> return page(path.removePrefix("pages/").toLong())
        }
        val full = authorization?.removePrefix("JWT ") ?: return Reply(403, mapOf("detail" to "No token"))
        val user = validUser(full.dropLast(4)) ?: return Reply(403, mapOf("detail" to "Invalid token"))
        if (full.takeLast(4) != salt(now())) return Reply(401, mapOf("detail" to "Suspicious token"))
        val userId = user["id"].asLong
        val parts = path.split("/")
        val request = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        return when {
            path == "settings" -> Reply(200, user["settings"].asJsonObject.entrySet().map { mapOf("name" to it.key, "value" to it.value.asString) })
            path == "profiles" && method == "GET" -> Reply(200, profiles(user).map { mapOf("name" to it["name"].asString, "id" to it["id"].asLong, "parent" to it["parent"].asLong) })
            path == "profiles" && method == "POST" -> {
                val profile = JsonObject().apply {
                    addProperty("id", nextId++); addProperty("name", request["name"].asString); addProperty("parent", 0)
                    add("items", request["items"])
                }
                user["profiles"].asJsonArray.add(profile)
                Reply(200, mapOf("id" to profile["id"].asLong, "name" to profile["name"].asString))
            }
            parts[0] == "profiles" && method == "DELETE" -> {
                val id = parts[1].toLong()
                user["profiles"].asJsonArray.removeAll { it.asJsonObject["id"].asLong == id || it.asJsonObject["parent"].asLong == id }
                Reply(200, emptyMap<String, Any>())
            }
            path == "tags" -> Reply(200, tags(user).map { mapOf("name" to it["name"].asString, "id" to it["id"].asLong, "weight" to it["weight"].asInt, "color" to it["color"].asString) })
            parts[0] == "tags" && parts.getOrNull(2) == "articles" -> {
                val marks = tagged.getOrPut(parts[1].toLong()) { mutableMapOf() }
                val ids = request["articles"].asJsonArray.map { it.asJsonObject["id_article"].asLong }
                if (parts[3] == "tag") ids.forEach { marks[it] = request["weight"].asInt } else ids.forEach { marks.remove(it) }
                Reply(200, emptyMap<String, Any>())
            }
            parts[0] == "tags" && parts.getOrNull(3) == "custom" -> {
                // The sent articles, in the sent order, take the places they hold in the tag's current order.
                val tag = parts[1].toLong()
                val sent = request["articles"].asJsonArray.map { it.asJsonObject["id_article"].asLong }
                val moved = sent.iterator()
                customOrder[tag] = sortedForTag(tag, articles.filter { it["id"].asLong in tagged[tag].orEmpty() }.sortedByDescending { published(it) })
                    .map { it["id"].asLong }.map { if (it in sent) moved.next() else it }
                tagSort[tag] = "custom"
                Reply(200, emptyMap<String, Any>())
            }
            parts[0] == "tags" && parts.getOrNull(2) == "sort" -> {
                tagSort[parts[1].toLong()] = request["sortType"].asString + " " + request["sortOrder"].asString
                Reply(200, emptyMap<String, Any>())
            }
            path == "articles/delete" -> {
                deleted.getOrPut(userId) { mutableSetOf() } += request["articles"].asJsonArray.map { it.asJsonObject["id_article"].asLong }
                Reply(200, emptyMap<String, Any>())
            }
            parts[0] == "watchqueries" -> Reply(200, parts[1].split(",").mapNotNull { it.toLongOrNull() }.map { id ->
                val watch = watches[id]
                val count = if (watch == null) 0 else matching(user, watch.first).count { published(it) > watch.second }
                mapOf("cnt" to count, "active" to if (watch == null) 0 else 1, "id" to id)
            })
            parts[0] == "suggest" -> suggest(path.removePrefix("suggest/"))
            path == "search" -> search(user, request)
            else -> Reply(404, mapOf("errors" to "Unknown call $method $path"))
        }
    }

    // ---- users and tokens ----

    private fun login(credentials: JsonObject): Reply {
        val name = credentials["username"]?.asString.orEmpty()
        val password = credentials["password"]?.asString.orEmpty()
        if (name.isEmpty() || password.isEmpty()) return Reply(400, mapOf("non_field_errors" to listOf("This field may not be blank.")))
        val user = users.firstOrNull { it["username"].asString == name && it["password"].asString == password }
            ?: return Reply(400, mapOf("non_field_errors" to listOf("Unable to log in with provided credentials.")))
        return Reply(200, mapOf("token" to issueToken(user)))
    }

    private fun issueToken(user: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = now() + tokenLifetime
        val payload = encoder.encodeToString(gson.toJson(mapOf("user_id" to user["id"].asLong, "orig_iat" to now(), "exp" to exp,
            "email" to user["email"].asString, "username" to user["username"].asString)).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("stand-in secret".toByteArray(), "HmacSHA256")) }
        val token = "$header.$payload." + encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        tokens[token] = user to exp
        return token
    }

    private fun validUser(token: String): JsonObject? = tokens[token]?.takeIf { it.second > now() }?.first

    /** The salt the app appends for the 300-second window that holds the given second. */
    fun salt(seconds: Long): String {
        val periods = floor(seconds / 300.0)
        val t = (periods.rem(16147561).times(13 * periods + 31).rem(16147561)).toLong()
        val chars = charArrayOf(((t shr 16) % 256).toInt().toChar(), ((t shr 8) % 256).toInt().toChar(), (t % 256).toInt().toChar())
        return Base64.getEncoder().encodeToString(String(chars).toByteArray(Charsets.ISO_8859_1))
    }

    private fun profiles(user: JsonObject) = user["profiles"].asJsonArray.map { it.asJsonObject }

    private fun tags(user: JsonObject) = user["tags"].asJsonArray.map { it.asJsonObject }

    // ---- suggest ----

    private fun suggest(spec: String): Reply {
        // <locale>_1:UTC 2/0/20/<offset>/0/2147483647<filter fields> / /<term>
        val parts = spec.split("/", limit = 5)
        val offset = parts[3]
        val term = parts[4].substringAfter(" / /", "").trim()
        val kind = offset.substringBefore(":")
        val from = offset.substringAfter(":", "0").toInt()
        val items = catalogue[kind].asJsonArray.map { it.asJsonObject }
            .filter { term.isEmpty() || it["name"].asString.startsWith(term, ignoreCase = true) }
        val page = items.drop(from).take(20)
        // "<kind>:0" tells the app that nothing follows (the filter views stop paging on it).
        val next = if (from + 20 < items.size) "$kind:${from + 20}" else "$kind:0"
        return Reply(200, mapOf("search" to term, "next_offset" to next, "results" to page.map {
            mapOf("id" to it["id"].asString, "name" to it["name"].asString, "url" to "", "accessGroup" to "", "type" to kind,
                "lang" to "", "meta" to "", "match" to it["name"].asString, "weight" to 0)
        }))
    }

    // ---- search ----

    private fun published(article: JsonObject) = startedAt - article["hours_ago"].asLong * 3600 + (article["delay"]?.asLong ?: 0)

    private fun visible(user: JsonObject, article: JsonObject) =
        published(article) <= now() && article["id"].asLong !in deleted[user["id"].asLong].orEmpty()

    /** The visible articles that match every line of the expressions, newest first. */
    private fun matching(user: JsonObject, expressions: JsonArray): List<JsonObject> =
        articles.filter { visible(user, it) && expressions.all { line -> lineMatches(user, line.asJsonObject, it) } }
            .sortedByDescending { published(it) }

    private fun lineMatches(user: JsonObject, line: JsonObject, article: JsonObject): Boolean {
        val searchline = line["searchline"].asJsonObject
        val hit = if (searchline.has("searchterm")) termMatches(searchline["searchterm"].asString, article)
        else if (line["linemode"].asString == "E") searchline["filters"].asJsonArray.any { filterMatches(user, it.asJsonObject, article) }
        else searchline["filters"].asJsonArray.groupBy { it.asJsonObject["type"].asString }
            .all { (_, same) -> same.any { filterMatches(user, it.asJsonObject, article) } }
        return if (line["linemode"].asString == "E") !hit else hit
    }

    private fun termMatches(term: String, article: JsonObject) =
        listOf("header", "summary", "body").any { article[it].asString.contains(term.replace("\\\"", "\""), ignoreCase = true) }

    private fun filterMatches(user: JsonObject, filter: JsonObject, article: JsonObject): Boolean {
        val id = filter["id"].asString
        return when (filter["type"].asString) {
            "media" -> article["channel"].asString == id
            "geo" -> article["country"].asString == id
            "lang" -> article["lang"].asString == id
            "site" -> article["site"].asLong.toString() == id
            "basket" -> tagged[id.toLong()].orEmpty().containsKey(article["id"].asLong)
            "profile" -> profiles(user).firstOrNull { it["id"].asLong == id.toLong() }
                ?.let { p -> p["items"].asJsonArray.all { lineMatches(user, it.asJsonObject, article) } } ?: false
            else -> false
        }
    }

    private fun search(user: JsonObject, request: JsonObject): Reply {
        val expressions = request["expressions"].asJsonArray
        val params = request["params"].asJsonObject
        var found = matching(user, expressions)
        params["newest"]?.let { newest -> found = found.filter { published(it) <= newest.asLong } }
        params["oldest"]?.let { oldest -> found = found.filter { published(it) >= oldest.asLong } }
        basketOf(expressions)?.let { tag -> found = sortedForTag(tag, found) }
        val terms = expressions.mapNotNull { it.asJsonObject["searchline"].asJsonObject["searchterm"]?.asString }
        // Identical articles of a group come inside the first one found.
        val groups = found.groupBy { it["group"]?.asString ?: "a" + it["id"].asString }.values.toList()
        if (params["compute_aspects"]?.asInt == 1) {
            return Reply(200, mapOf("searchresult" to mapOf(
                "document" to found.map { mapOf("unix_timestamp" to published(it)) },
                "aspectset" to mapOf("aspect" to listOf("Sources" to "site_name", "Countries" to "country", "Languages" to "lang", "Media types" to "media")
                    .map { (name, key) -> mapOf("name" to name, "aspectpart" to found.groupBy { it[key].asString }
                        .map { (value, list) -> mapOf("name" to listOf(value), "freq" to list.size) }.sortedByDescending { it["freq"] as Int }) }))))
        }
        val from = params["context"]?.asString?.toIntOrNull() ?: 0
        val page = groups.drop(from).take(10)
        val watchId = when (params["watch_id"]?.asLong) {
            -1L -> (nextId++).also { watches[it] = expressions to now() }
            else -> 0L
        }
        return Reply(200, mapOf("searchresult" to mapOf(
            "context" to if (from + 10 < groups.size) (from + 10).toString() else "",
            "watch_id" to watchId, "count" to page.size, "documents" to groups.size, "range_start" to 0, "range_end" to 0,
            "cacheage" to 0, "netsprintindextimer" to 0, "groups_count" to groups.size, "host" to "stand-in", "rangeCount" to 0,
            "first_timestamp" to 0, "last_timestamp" to 0, "branch" to "", "search_start" to 0, "compiledate" to "", "notimeout" to true,
            "cputime" to 0, "search_matches" to mapOf("search_match" to mapOf("text" to terms.joinToString(" "), "color" to 0, "type" to "term")),
            "document" to page.map { group -> document(user, group.first(), terms, group.drop(1)) })))
    }

    private fun basketOf(expressions: JsonArray): Long? = expressions.map { it.asJsonObject }
        .filter { it["linemode"].asString == "R" }
        .flatMap { it["searchline"].asJsonObject["filters"]?.asJsonArray?.map { f -> f.asJsonObject }.orEmpty() }
        .singleOrNull { it["type"].asString == "basket" }?.get("id")?.asString?.toLong()

    private fun sortedForTag(tag: Long, found: List<JsonObject>): List<JsonObject> {
        val marks = tagged[tag].orEmpty()
        return when (tagSort[tag]) {
            "date asc" -> found.sortedBy { published(it) }
            "priority desc" -> found.sortedByDescending { marks[it["id"].asLong] ?: 0 }
            "custom" -> customOrder[tag].orEmpty().let { order -> found.sortedBy { order.indexOf(it["id"].asLong).let { i -> if (i < 0) Int.MAX_VALUE else i } } }
            else -> found
        }
    }

    private fun marked(text: String, terms: List<String>): String =
        terms.fold(text) { acc, term -> Regex(Regex.escape(term), RegexOption.IGNORE_CASE).replace(acc) { "<match>${it.value}</match>" } }

    private fun textPart(article: JsonObject, key: String, terms: List<String>): Map<String, Any> {
        val text = marked(article[key].asString, terms)
        return mapOf("text" to text, "matches" to (text != article[key].asString))
    }

    private fun document(user: JsonObject, article: JsonObject, terms: List<String>, identical: List<JsonObject>): Map<String, Any?> {
        val id = article["id"].asLong
        val time = published(article)
        val duration = article["duration"]?.asLong ?: 0
        val matches = article["matches"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val userTags = tags(user).map { it["id"].asLong }
        return mapOf(
            "id_article" to id, "id_site" to article["site"].asLong, "url" to url + "pages/$id", "orig_url" to url + "pages/$id",
            "header" to textPart(article, "header", terms), "summary" to textPart(article, "summary", terms), "body" to textPart(article, "body", terms),
            "quotes" to mapOf("quote" to article["quote"]?.asString?.let { mapOf("text" to marked(it, terms), "matches" to terms.isNotEmpty()) }),
            "hidden" to false, "language" to mapOf("encoding" to "utf-8", "text" to article["lang"].asString), "countrycode" to article["country"].asString,
            "internal_search_reply" to mapOf("id_article" to id, "text" to "match:$id", "id_site" to article["site"].asLong),
            "articleimages" to mapOf("articleimage" to article["images"]?.asJsonArray?.map { mapOf("url" to url + "images/" + it.asString + ".png") }.orEmpty()),
            "mediatype" to mapOf("hastext" to true, "text" to article["media"].asString, "clip" to (duration > 0), "haslogo" to false),
            "matches" to matches.mapIndexed { i, m -> mapOf("text" to m["text"].asString, "color" to i + 1, "type" to "term") },
            "colorbar" to mapOf("item" to matches.mapIndexed { i, m -> mapOf("maxlength" to duration, "from" to "${m["at"].asLong * 100.0 / duration}%",
                "url" to mapOf("unix_timestamp" to time + m["at"].asLong - 10, "link" to url + "pages/$id"), "color" to i + 1) }),
            "first_source" to mapOf("id" to article["site"].asLong, "sitename" to article["site_name"].asString),
            "identical_documents" to mapOf("document" to identical.map { document(user, it, terms, emptyList()) }),
            "stimestamp" to Int.MAX_VALUE - time, "unix_timestamp" to time,
            "tags" to tagged.filterKeys { it in userTags }.mapNotNull { (tag, marks) -> marks[id]?.let { mapOf("weight" to it, "id" to tag, "is_owner" to 1) } })
    }

    private fun page(id: Long): Reply {
        val article = articles.first { it["id"].asLong == id }
        return Reply(200, "<html><body><h1>${article["header"].asString}</h1><p>${article["body"].asString}</p></body></html>", "text/html")
    }

    /** A 16x16 PNG of one colour, taken from the image's name. */
    private fun png(name: String): ByteArray {
        val rgb = name.hashCode()
        val raw = ByteArrayOutputStream()
        repeat(16) { raw.write(0); repeat(16) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val compressed = ByteArray(4096).let { it.copyOf(deflater.deflate(it)) }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            val body = type.toByteArray() + data
            out.write(body)
            out.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
        }
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", compressed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}

/** Runs the stand-in alone: --port N (0: any free port), --clock-offset SECONDS, --token-lifetime SECONDS. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it[1] }
    val server = ApiServer(options["--port"]?.toInt() ?: 8080, options["--clock-offset"]?.toLong() ?: 0,
        options["--token-lifetime"]?.toLong() ?: 7 * 24 * 3600).start()
    println("API stand-in listening on ${server.url}")
}
