/*
 * Exercises the parameter HTTP endpoints under /api/param, the generated API docs, and the lookup
 * methods of ParamLoadSQL and ParamLoadSrv against the params table. Every test starts from an
 * emptied table, seeds rows straight through JdbcTemplate, then reads them back over MockMvc or by
 * calling the beans directly. The helper body fails on any non-200 reply and returns the response
 * text. The helper names pulls the param_name values out of a JSON reply. Rows written with this
 * machine's host name form the host level that the precedence tests rely on.
 */
package ru.daltavex.core.scp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.ResultActionsDsl
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import ru.daltavex.core.scp.dao.ParamLoadSQL
import ru.daltavex.core.scp.srv.ParamLoadSrv

/** Runs against the PostgreSQL of application.properties (segment PROD) and empties its params table. */
@SpringBootTest
@AutoConfigureMockMvc
class ParamsServiceTest {

    @Autowired lateinit var mvc: MockMvc
    @Autowired lateinit var jdbc: JdbcTemplate
    @Autowired lateinit var paramLoadSQL: ParamLoadSQL
    @Autowired lateinit var paramLoadSrv: ParamLoadSrv

    private val host = ParamLoadSQL.hostName

    @BeforeEach
    fun clean() {
        // Runs before each test, so no test sees rows left by another and the order of tests
        // doesn't matter.
        jdbc.update("DELETE FROM params")
    }

    /**
     * The "any" defaults make a row the least specific level, which matches every host and
     * segment.
     */
    private fun row(name: String, value: String, hostName: String = "any", segment: String = "any") {
        jdbc.update(
            "INSERT INTO params (param_name, param_value, host_name, segment) VALUES (?, ?, ?, ?)",
            name, value, hostName, segment
        )
    }

    private fun body(result: ResultActionsDsl) =
        result.andExpect { status { isOk() } }.andReturn().response.contentAsString

    /**
     * Scans the raw JSON text with a regex rather than parsing it, then sorts, so a reply listing
     * b then a still compares equal to [a, b].
     */
    private fun names(result: ResultActionsDsl) =
        body(result).let { Regex("\"param_name\":\"([^\"]*)\"").findAll(it).map { m -> m.groupValues[1] }.sorted().toList() }

    /**
     * The name goes as a request parameter rather than JSON, and the body is the bare value.
     */
    private fun getByName(name: String) =
        body(mvc.post("/api/param/get-by-name") { param("name", name) })

    @Test
    fun `create with default host and segment, then read back`() {
        // The body leaves out host_name and segment, so the read-back below passes only if the
        // stored row is visible to this host and segment.
        mvc.post("/api/param/create") {
            contentType = MediaType.APPLICATION_JSON
            content = """{"param_name":"created","param_value":"1"}"""
        }.andExpect { status { isOk() } }
        assertEquals("1", getByName("created"))
    }

    @Test
    fun `update rewrites its own level only, then read back`() {
        row("updated", "old")
        // This host/PROD row outranks the any/any row, so right after the update the read still
        // shows "host".
        row("updated", "host", host, "PROD")
        mvc.post("/api/param/update") {
            contentType = MediaType.APPLICATION_JSON
            content = """{"param_name":"updated","param_value":"new","segment":"any","host_name":"any"}"""
        }.andExpect { status { isOk() } }
        assertEquals("host", getByName("updated"))
        // Deleting the more specific row exposes the any/any row, which proves the update rewrote
        // that row to "new".
        jdbc.update("DELETE FROM params WHERE host_name = ?", host)
        assertEquals("new", getByName("updated"))
    }

    @Test
    fun `get-by-name answers the value, empty for an unknown name, 400 without a name`() {
        row("known", "v", host, "PROD")
        assertEquals("v", getByName("known"))
        // An unknown name still answers 200, with an empty body.
        assertEquals("", getByName("unknown"))
        mvc.post("/api/param/get-by-name").andExpect { status { isBadRequest() } }
    }

    @Test
    fun `get-by-group returns the names with the prefix`() {
        row("grp.a", "1")
        row("grp.b", "2", host, "PROD")
        row("other", "3")
        // The group is matched as a name prefix whatever the row's level, so "other" is left out.
        assertEquals(listOf("grp.a", "grp.b"), names(mvc.post("/api/param/get-by-group") { param("group", "grp.") }))
    }

    @Test
    fun `get-by-segment and get-by-host return exact matches only`() {
        row("seg", "1", segment = "TEST")
        row("host", "2", hostName = "h1")
        row("neither", "3")
        // "any" is no wildcard here: "neither" is absent from both replies, and "seg" is absent
        // from the host reply.
        assertEquals(listOf("seg"), names(mvc.get("/api/param/get-by-segment/TEST")))
        assertEquals(listOf("host"), names(mvc.get("/api/param/get-by-host/h1")))
    }

    @Test
    fun `get-host-params returns this host's and this segment's rows and the any ones`() {
        row("a", "1", host, "PROD")
        row("b", "2", "any", "any")
        row("c", "3", "other-host", "PROD")
        row("d", "4", host, "TEST")
        // Row c is left out for its host and row d for its segment, which differs from the current
        // one.
        assertEquals(listOf("a", "b"), names(mvc.get("/api/param/get-host-params")))
    }

    @Test
    fun `api-docs lists each operation's summary`() {
        val docs = body(mvc.get("/v3/api-docs"))
        listOf(
            "Получение параметров", "Получение всех параметров сегмента", "Получение всех параметров для хоста",
            "Получение параметров для хоста", "Получение параметра по имени",
            "Получение параметра группы параметров", "Создание параметра", "Изменение параметра"
        ).forEach { assertTrue(docs.contains("\"$it\""), it) }
    }

    @Test
    fun `the most specific level wins, in getParam and getParamFromDB4sql`() {
        // The levels are ordered from most to least specific, so a host match beats a segment
        // match.
        val levels = listOf(host to "PROD", host to "any", "any" to "PROD", "any" to "any")
        levels.forEach { (h, s) -> row("p", "$h/$s", h, s) }
        // These rows are decoys that match neither this host nor this segment, and they must never
        // be chosen.
        row("p", "other host", "other-host", "PROD")
        row("p", "other segment", "any", "TEST")
        // Each pass expects the most specific remaining level and then deletes it. For example,
        // pass one reads host/PROD, and pass two reads host/any.
        for ((h, s) in levels) {
            assertEquals("$h/$s", paramLoadSQL.getParam("p"))
            assertEquals("$h/$s", paramLoadSQL.getParamFromDB4sql("p"))
            jdbc.update("DELETE FROM params WHERE host_name = ? AND segment = ?", h, s)
        }
        // With no matching row left, getParam gives null, while getParamFromDB4sql throws.
        assertNull(paramLoadSQL.getParam("p"))
        assertThrows<Exception> { paramLoadSQL.getParamFromDB4sql("p") }
    }

    @Test
    fun `typed reads parse the stored text`() {
        row("int", "5")
        row("bool", "true")
        row("double", "1.5")
        row("string", "s")
        row("array", """["a","b"]""")
        assertEquals(5, paramLoadSrv.getIntParam("int"))
        assertEquals(5, paramLoadSrv.getIntParam("int", 0))
        assertEquals(true, paramLoadSrv.getBooleanParam("bool"))
        assertEquals(true, paramLoadSrv.getBooleanParam("bool", false))
        assertEquals(1.5, paramLoadSrv.getDoubleParam("double"))
        assertEquals(1.5, paramLoadSrv.getDoubleParam("double", 0.0))
        assertEquals("s", paramLoadSrv.getStringParam("string"))
        assertEquals("s", paramLoadSrv.getStringParam("string", "d"))
        assertEquals(listOf("a", "b"), paramLoadSrv.getArray("array"))
        assertEquals(listOf("a", "b"), paramLoadSrv.getArray("array", listOf("d")))
    }

    @Test
    fun `a missing value gives the default, unparsable text the default or a throw`() {
        // Without a default, a missing int reads as null.
        assertNull(paramLoadSrv.getIntParam("missing"))
        assertEquals(7, paramLoadSrv.getIntParam("missing", 7))
        assertEquals(true, paramLoadSrv.getBooleanParam("missing", true))
        assertEquals("d", paramLoadSrv.getStringParam("missing", "d"))
        // A missing array gives an empty list rather than the default, unlike the unparsable case
        // below.
        assertEquals(emptyList<String>(), paramLoadSrv.getArray("missing", listOf("d")))
        row("bad", "12a")
        // Text that fails to parse ("12a") yields the supplied default.
        assertEquals(7, paramLoadSrv.getIntParam("bad", 7))
        assertEquals(2.5, paramLoadSrv.getDoubleParam("bad", 2.5))
        assertEquals(listOf("d"), paramLoadSrv.getArray("bad", listOf("d")))
        // Without a default, the parse failure propagates to the caller.
        assertThrows<NumberFormatException> { paramLoadSrv.getIntParam("bad") }
        assertThrows<NumberFormatException> { paramLoadSrv.getDoubleParam("bad") }
        assertThrows<Exception> { paramLoadSrv.getArray("bad") }
    }
}
