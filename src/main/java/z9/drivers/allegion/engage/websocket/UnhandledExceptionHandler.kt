/*
 * Javalin fallback for any route exception that has no more specific handler: it logs a warning
 * with the path and answers 500.
 */
package z9.drivers.allegion.engage.websocket

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler

/**
 * Catches any uncaught exceptions and returns 500.
 */
internal object UnhandledExceptionHandler : ExceptionHandler<Exception> {
  override fun handle(e: Exception, ctx: Context) {
    logger.warn("Unhandled exception at ${ctx.path()}: $e")
    ctx.status(500).result("An unexpected error occurred")
  }
}
