/*
 * Reads configuration values by name through ParamLoadSQL.getParam, which returns a string or
 * null, and converts them to Int, Boolean, Double or a string list. Each type has a nullable
 * overload and a defaulted overload that wraps it. The nullable overload returns null for an
 * absent value and lets lookup or parse exceptions propagate. The defaulted overload returns the
 * default on null or on any exception. Group lookups by name, host or segment pass straight
 * through to ParamLoadSQL and return Params records.
 */
package ru.daltavex.core.scp.srv

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.stereotype.Component
import ru.daltavex.core.scp.dao.ParamLoadSQL
import ru.daltavex.core.scp.dto.Params

@Component
class ParamLoadSrv(private val paramLoad: ParamLoadSQL) {



    /**
     * Any exception, such as a NumberFormatException from "12.5", yields the default, so a bad
     * value looks the same as a missing one.
     */
    fun getIntParam(name: String, default: Int): Int {
        return try {
            getIntParam(name) ?: default
        } catch (e : Exception) {
            default
        }
    }

    fun getIntParam(name: String): Int? {
        return try {
            val param = paramLoad.getParam(name)
            // "12" gives 12, while an empty or non-numeric string throws to the caller.
            if (param != null) Integer.parseInt(param) else null
        } catch (e: Exception) {
            throw e
        }
    }

    fun getStringParam(name: String, default: String): String {
        return try {
            getStringParam(name) ?: default
        } catch (e : Exception) {
            default
        }
    }

    fun getStringParam(name: String): String? {
        return try {
            paramLoad.getParam(name)
        } catch (e: Exception) {
            throw e
        }
    }

    fun getBooleanParam(name: String, default: Boolean): Boolean {
        return try {
            getBooleanParam(name) ?: default
        } catch (e : Exception) {
            default
        }
    }

    fun getBooleanParam(name: String): Boolean? {
        return try {
            val param = paramLoad.getParam(name)
            // parseBoolean never throws: "TRUE" gives true, but "yes" or "1" give false, not null.
            if (param != null) java.lang.Boolean.parseBoolean(param) else null
        } catch (e: Exception) {
            throw e
        }
    }

    fun getDoubleParam(name: String, default: Double): Double {
        return try {
            getDoubleParam(name) ?: default
        } catch (e : Exception) {
            default
        }
    }

    fun getDoubleParam(name: String): Double? {
        return try {
            val param = paramLoad.getParam(name)
            if (param != null) java.lang.Double.parseDouble(param) else null
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * A missing value gives an empty list rather than the default; the default comes back only
     * when parsing or casting fails.
     */
    fun getArray(name: String, default: List<String>): List<String> {
        return try {
            getArray(name)
        } catch (e : Exception) {
            default
        }
    }

    fun getArray(name: String): List<String> {
        return try {
            val param = paramLoad.getParam(name) ?: return emptyList()
            val mapper = ObjectMapper()
            // The value must be a JSON array: ["a","b"] becomes [a, b], while [1] fails the String
            // cast below with ClassCastException.
            val array = mapper.readValue(param, ArrayList::class.java)
            array!!.map { it as String }
        } catch (e: Exception) {
            throw e
        }
    }

    fun getGroupOfParam(name: String): List<Params> {
        return try {
            paramLoad.getGroupOfParamFromDB(name)
        } catch (e : Exception) {
            throw e
        }
    }

    fun getGroupOfParamByHost(host: String): List<Params> {
        return try {
            paramLoad.getGroupOfParamFromDBByHost(host)
        } catch (e : Exception) {
            throw e
        }
    }

    fun getGroupOfParamBySegment(segment: String): List<Params> {
        return try {
            paramLoad.getGroupOfParamFromDBBySegment(segment)
        } catch (e : Exception) {
            throw e
        }
    }

    fun getGroupOfHostParam(): List<Params> {
         return try {
            paramLoad.getGroupOfHostParamFromDB()
        } catch (e: Exception) {
            throw e
        }
    }


}
