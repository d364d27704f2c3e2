/*
 * Starts the Spring Boot application, whose auto-configuration and component scan begin at this
 * package.
 */
package ru.daltavex.core.scp

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class ScpApplication

fun main(args: Array<String>) {
    runApplication<ScpApplication>(*args)
}
