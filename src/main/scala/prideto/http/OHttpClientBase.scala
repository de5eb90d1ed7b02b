/*
 * Sends one HTTP request through Akka HTTP's pooled client, using the caller's pool settings when
 * given and otherwise the system defaults with timeouts taken from the implicit TimeoutSettings.
 */
package prideto.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.settings.{ConnectionPoolSettings}
import akka.stream.Materializer
import scala.concurrent.{ExecutionContextExecutor, Future}

class OHttpClientBase(implicit system: ActorSystem, materializer: Materializer, timeout: TimeoutSettings) {

  /**
   * Futures built here and in subclasses run on the actor system's default dispatcher.
   */
  implicit val executionContext: ExecutionContextExecutor = system.dispatcher

  protected def akkaHttpRequest(request: OHttpRequest, settings: Option[ConnectionPoolSettings]): Future[HttpResponse] =
    Http(system).singleRequest(request.httpRequest, settings = settings match {
      case Some(cf) => cf

      // We intervene to change some of the default values
      // (mainly the timeouts)
      case None =>
        val defaultSettings = ConnectionPoolSettings(system)
        val connectionSettings = defaultSettings.connectionSettings
          .withConnectingTimeout(timeout.connecting)
          .withIdleTimeout(timeout.idle)
        // The idle timeout is set on both the connection and the pool, so the two limits match.
        defaultSettings
          .withConnectionSettings(connectionSettings)
          .withIdleTimeout(timeout.idle)
          .withResponseEntitySubscriptionTimeout(timeout.receivingBody)
    })

}
