package ru.daltavex.core.scp.dto

import java.util.Calendar
import java.util.Date

/**
 * Each new instance stamps param_changed with its creation time; segment defaults "PROD", host
 * "any".
 */
data class Params(
        var param_name: String = "",
        var param_type: String? = null,
        var param_value: String? = null,
        var param_changed: Date = Calendar.getInstance().time,
        var segment: String = "PROD",
        var host_name: String = "any",
        var description: String? = null
)
