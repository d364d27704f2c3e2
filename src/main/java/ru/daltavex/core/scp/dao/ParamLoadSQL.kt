/*
 * Stores and reads named configuration values in a params table through Spring's JdbcTemplate.
 * Each row is keyed by name, segment and host name, and the segment or host may be the literal
 * 'any'. The instance's own segment (from app.segment) and host (the local machine name) decide
 * which rows apply. Single-value lookups rank the matching rows from most to least specific,
 * either in memory or by trying exact queries one after another. Other methods list rows by name
 * prefix, segment or host, or insert and rewrite single rows.
 */
package ru.daltavex.core.scp.dao

import java.net.InetAddress
import java.sql.ResultSet
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import ru.daltavex.core.scp.dto.Params

@Component
class ParamLoadSQL(private val jdbcTemplate: JdbcTemplate) {

    private val log: Logger = LoggerFactory.getLogger(ParamLoadSQL::class.java)

    /**
     * Spring fills this field after the constructor runs, so it is still null while host is being
     * set but set before any method here is called.
     */
    @Value("\${app.segment}")
    private var segment: String? = null

    /**
     * Resolved once when the bean is built; the companion getter asks InetAddress again on every
     * read, but this class only uses this stored copy.
     */
    val host: String = hostName

    /**
     * Returns every row for the exact name that fits this segment and host, or fits them through
     * 'any', without ranking them.
     */
    fun getParamFromDB(name: String): List<Params> {
        var params: List<Params> = emptyList()
        try {
            // The row mapper appends each row to params, so the result comes from the closure and
            // not from the call's return value. Any exception, including Spring's empty-result
            // exception when nothing matches, is caught and logged, and whatever was collected so
            // far is returned.
            jdbcTemplate.queryForObject(
                "SELECT param_value, segment, host_name, param_type, description FROM params WHERE param_name = ? AND (segment = ? OR segment = 'any') AND (host_name = ? OR host_name = 'any')",
                { rs: ResultSet, _: Int ->
                    val par = Params()
                    par.param_value = rs.getString("param_value")
                    par.param_name = name
                    par.segment = rs.getString("segment")
                    par.host_name = rs.getString("host_name")
                    par.param_type = rs.getString("param_type")
                    par.description = rs.getString("description")
                    params += par
                },
                name, segment, host
            )
        } catch (e: Exception) {
            log.warn("Параметр $name не найден!!!")
        }
        return params
    }

    fun getParam(name: String): String? {
        // An empty list from the loader gives null here, as does a list where no row fits any of
        // the four levels.
        return this.getFilteredParam(this.getParamFromDB(name))
    }

    // Most specific match wins: host+segment, host+any, any+segment, any+any.
    private fun getFilteredParam(params: List<Params>): String? {
        // result is empty again before each later += because any non-empty step has already
        // returned. Example: for host h1 and rows (any, any, "1") and (h1, any, "2"), this step
        // finds nothing and the next one returns "2".
        var result = params.filter { p -> p.host_name == host && p.segment == segment }
        if (result.isNotEmpty()) return result.first().param_value
        result += params.filter { p -> p.host_name == host && p.segment == "any" }
        if (result.isNotEmpty()) return result.first().param_value
        result += params.filter { p -> p.host_name == "any" && p.segment == segment }
        if (result.isNotEmpty()) return result.first().param_value
        result += params.filter { p -> p.host_name == "any" && p.segment == "any" }
        if (result.isNotEmpty()) return result.first().param_value
        return null
    }

    /**
     * Gives the same ranking as getParam, but with one exact query per level, tried in order until
     * one succeeds.
     */
    fun getParamFromDB4sql(name: String): String? {
        var result: String? = null
        try {
            // queryForObject throws when there is no row or more than one row, and !! throws when
            // the value is null. Each such case falls through to the next, less specific level.
            result = jdbcTemplate.queryForObject(
                "SELECT param_value FROM params WHERE param_name = ? AND host_name = ? AND segment = ?",
                String::class.java,
                name, this.host, this.segment
            )!!
        } catch (e1: Exception) {
            try {
                result = jdbcTemplate.queryForObject(
                    "SELECT param_value FROM params WHERE param_name = ? AND host_name = ? AND segment = ?",
                    String::class.java,
                    name, this.host, "any"
                )!!
            } catch (e2: Exception) {
                try {
                    result = jdbcTemplate.queryForObject(
                        "SELECT param_value FROM params WHERE param_name = ? AND host_name = ? AND segment = ?",
                        String::class.java,
                        name, "any", this.segment
                    )!!
                } catch (e3: Exception) {
                    try {
                        result = jdbcTemplate.queryForObject(
                            "SELECT param_value FROM params WHERE param_name = ? AND host_name = ? AND segment = ?",
                            String::class.java,
                            name, "any", "any"
                        )!!
                    } catch (e4: Exception) {
                        // Once all four levels have failed, only the last level's exception
                        // reaches the caller; the earlier ones are dropped.
                        throw e4
                    }

                }

            }

        }

        return result
    }


    fun getGroupOfParamFromDB(name: String): List<Params> {
        try {
            // The name becomes a prefix pattern, so "db." matches "db.url" and "db.user". Any % or
            // _ inside the name also acts as a LIKE wildcard.
            val selector = "$name%"
            var params = emptyList<Params>()
            // Rows from every matching level are returned unranked, so the same parameter name can
            // appear more than once.
            jdbcTemplate.query(
                "SELECT param_name, param_value, segment, host_name, param_type, description FROM params WHERE param_name like ? AND (segment = ? OR segment = 'any') AND (host_name = ? OR host_name = 'any')",
                { rs: ResultSet, _: Int ->
                    val par = Params()
                    par.param_value = rs.getString("param_value")
                    par.param_name = rs.getString("param_name")
                    par.segment = rs.getString("segment")
                    par.host_name = rs.getString("host_name")
                    par.param_type = rs.getString("param_type")
                    par.description = rs.getString("description")
                    params += par
                },
                selector, this.segment, this.host
            )
            return params
        } catch (e: Exception) {
            throw e
        }

    }

    fun getGroupOfParamFromDBBySegment(segment: String): List<Params> {
        try {
            var params = emptyList<Params>()
            jdbcTemplate.query(
                "SELECT param_name, param_value, host_name, param_type, description FROM params WHERE segment = ?",
                { rs: ResultSet, _: Int ->
                    val par = Params()
                    par.param_value = rs.getString("param_value")
                    par.param_name = rs.getString("param_name")
                    // The query does not select the segment column, so the row takes it from the
                    // argument, which the WHERE clause guarantees is equal.
                    par.segment = segment
                    par.host_name = rs.getString("host_name")
                    par.param_type = rs.getString("param_type")
                    par.description = rs.getString("description")
                    params += par
                },
                segment
            )
            return params
        } catch (e: Exception) {
            throw e
        }

    }

    fun getGroupOfParamFromDBByHost(host: String): List<Params> {
        try {
            var params = emptyList<Params>()
            jdbcTemplate.query(
                "SELECT param_name, param_value, segment, param_type, description FROM params WHERE host_name = ?",

                { rs: ResultSet, _: Int ->
                    val par = Params()
                    par.param_value = rs.getString("param_value")
                    par.param_name = rs.getString("param_name")
                    par.segment = rs.getString("segment")
                    par.param_type = rs.getString("param_type")
                    // The host comes from the argument for the same reason: the query filters on
                    // host_name and does not select it.
                    par.host_name = host
                    par.description = rs.getString("description")
                    params += par
                },
                host
            )
            return params
        } catch (e: Exception) {
            throw e
        }

    }

    fun getGroupOfHostParamFromDB(): List<Params> {
        try {
            var params = emptyList<Params>()
            // Returns every row that applies to this instance at any specificity level, for any
            // parameter name, without ranking.
            jdbcTemplate.query(
                """SELECT 
                    param_name, 
                    param_value, 
                    description,
                    segment,
                    host_name,
                    param_type, 
                    description
                    FROM params WHERE (host_name = ? OR host_name = 'any') AND (segment = 'any' OR segment = ?)""",
                { rs: ResultSet, _: Int ->
                    val par = Params()
                    par.param_value = rs.getString("param_value")
                    par.param_name = rs.getString("param_name")
                    par.description = rs.getString("description")
                    par.segment = rs.getString("segment")
                    par.host_name = rs.getString("host_name")
                    par.param_type = rs.getString("param_type")
                    par.description = rs.getString("description")
                    params += par
                },
                this.host, this.segment
            )
            return params
        } catch (e: Exception) {
            throw e
        }

    }

    fun writeParam(param: Params) {
        // Inserts exactly one row with the key given in param. Column order in the SQL must match
        // the order of the arguments below.
        val insSql = "INSERT INTO params (param_name, param_type, param_value,segment, host_name, description) " +
                "VALUES  (?, ?, ?, ?, ?, ?)"
        try {
            jdbcTemplate.update(
                insSql,
                param.param_name,
                param.param_type,
                param.param_value,
                param.segment,
                param.host_name,
                param.description
            )
        } catch (err: Error) {
            throw err
        }

    }

    /**
     * Rewrites only the row of the given name, segment and host; other levels keep their values.
     */
    fun updateParam(param: Params) {
        // The WHERE clause uses the same segment and host_name that the SET clause writes, so
        // those key columns keep their values. In effect only param_type, param_value and
        // description change, and no row is updated when the key does not exist.
        val updSql =
            "UPDATE params SET param_type = ?, param_value = ?,segment = ?, host_name = ?, description = ? WHERE param_name = ? AND segment = ? AND host_name = ?"
        try {
            jdbcTemplate.update(
                updSql,
                param.param_type,
                param.param_value,
                param.segment,
                param.host_name,
                param.description,
                param.param_name,
                param.segment,
                param.host_name
            )
        } catch (err: Error) {
            throw err
        }

    }

    companion object {
        /**
         * A computed property: every read performs a fresh local host-name lookup.
         */
        val hostName: String
            get() = InetAddress.getLocalHost().hostName
    }


}
