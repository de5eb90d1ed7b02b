/*
 * Builds an HTTP client on Akka HTTP that sends OHttpRequest values either one at a time through
 * Http().singleRequest or as streams through cached host connection pools. Single requests run
 * makeRequest, then authorize, then akkaHttpRequest, then wrapResponse, which reads the whole
 * entity into memory. OHttpClientSettings holds timeouts and size and connection limits, and
 * renders them into a ConnectionPoolSettings on top of the actor system's configured defaults. Its
 * no-argument factories copy those same defaults back, adding a 30-second toStrict timeout.
 */
package prideto.http

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.Try
import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.stream.Materializer
import akka.stream.scaladsl.Flow

object OHttpClient
    extends BasicAuthClientFactory
    with OAuth1ClientFactory
    with OAuth2ClientFactory {

  /**
   * Needs an implicit OHttpClientSettings in scope, for example one built by
   * OHttpClientSettings().
   */
  def apply()(implicit system: ActorSystem,
              materializer: Materializer,
              settings: OHttpClientSettings): OHttpClient = {
    new OHttpClient(system, materializer, settings)
  }

}

class OHttpClient(val system: ActorSystem,
                  val materializer: Materializer,
                  val settings: OHttpClientSettings) {

  /**
   * The tuple pattern declares system_ and materializer_ as implicits, so Http() and toStrict
   * inside the class find them without explicit arguments.
   */
  implicit val (system_, materializer_) = (system, materializer)
  /**
   * Runs the map and flatMap steps on the Futures returned below.
   */
  implicit val executionContext: ExecutionContextExecutor =
    system.dispatcher

  /*
   * Override this method to provide different ways to send requests to
   * downstream services e.g. a request queue
   */
  protected def akkaHttpRequest(
      request: OHttpRequest,
      rawSettings: Option[ConnectionPoolSettings]): Future[HttpResponse] = {

    // An explicit rawSettings wins. Otherwise connectionPoolSettings renders the pool settings
    // again on every call.
    Http().singleRequest(
      request.httpRequest,
      settings = rawSettings.getOrElse(connectionPoolSettings))

  }

  /*
   * Override this (if required) to implement the authorizing logic
   * for a particular authorizing scheme
   */
  def authorize(request: OHttpRequest) = request

  /**
   * Only the request is rewritten. The context value T passes through unchanged, so each later
   * response can still be matched to its request.
   */
  def authorizationFlow[T] =
    Flow[(OHttpRequest, T)].map { case (req, av) => (authorize(req), av) }

  def makeRequest(request: OHttpRequest,
                  rawSettings: Option[ConnectionPoolSettings] = None)
    : Future[OHttpResponse] = {

    // A failed send fails the returned Future, and wrapResponse is skipped.
    akkaHttpRequest(authorize(request), rawSettings) flatMap wrapResponse
  }

  /**
   * Buffers the full entity. The Future fails if reading takes longer than
   * settings.timeouts.toStrict.
   */
  def wrapResponse(response: HttpResponse): Future[OHttpResponse] = {
    response.entity
      .toStrict(settings.timeouts.toStrict)
      .map(
        e =>
          WrappedHttpResponse(
            httpResponse = response,
            entity = e
        ))(executionContext)
  }

  def makeRequestWithCallback[R](
      request: OHttpRequest,
      rawSettings: Option[ConnectionPoolSettings] = None
  )(callback: (HttpResponse) => R): Future[R] = {
    // The callback gets the raw response with its entity still unread, so it is responsible for
    // consuming or discarding that entity.
    akkaHttpRequest(authorize(request), rawSettings) map { callback }
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////// Flows through cached host connection pools ///////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////

  def cachedHostConnectionPool[T](
      host: String,
      port: Int = 80,
      rawSettings: Option[ConnectionPoolSettings] = None)
    : Flow[(OHttpRequest, T), (Try[HttpResponse], T), NotUsed] = {
    // Strips each OHttpRequest to its Akka request and keeps T. The pool emits Try values, so a
    // failed request arrives as a Failure element rather than failing the stream. Requests are not
    // authorized here.
    val flow =
      Flow[(OHttpRequest, T)].map { case (req, av) => (req.httpRequest, av) }
    flow.via(
      Http().cachedHostConnectionPool(host,
                                      port,
                                      rawSettings.getOrElse(
                                        connectionPoolSettings)))
  }

  /**
   * Same as the plain pool, but over TLS with port 443 by default. No authorization is applied.
   */
  def cachedHostConnectionPoolHttps[T](
      host: String,
      port: Int = 443,
      rawSettings: Option[ConnectionPoolSettings] = None)
    : Flow[(OHttpRequest, T), (Try[HttpResponse], T), NotUsed] = {
    val flow =
      Flow[(OHttpRequest, T)].map { case (req, av) => (req.httpRequest, av) }
    flow.via(
      Http().cachedHostConnectionPoolHttps(host,
                                           port,
                                           settings =
                                             rawSettings.getOrElse(
                                               connectionPoolSettings)))
  }

  def cachedHostConnectionPoolWithAuth[T](
      host: String,
      port: Int = 443,
      rawSettings: Option[ConnectionPoolSettings] = None)
    : Flow[(OHttpRequest, T), (Try[HttpResponse], T), NotUsed] = {
    // Each request passes through authorize before entering the HTTPS pool.
    authorizationFlow[T] via cachedHostConnectionPoolHttps(host,
                                                           port,
                                                           rawSettings)
  }

  /**
   * Because it is final, the shorthand always goes through makeRequest with the default pool
   * settings.
   */
  final def apply(request: OHttpRequest): Future[OHttpResponse] = {
    makeRequest(request)
  }

  /**
   * Declared as a def, so it is recomputed from the actor system's configuration on each access.
   */
  def connectionPoolSettings = settings.renderConnectionPoolSettings

}

case class OHttpClientSettings(
    timeouts: OHttpClientSettings.Timeouts,
    maxContentLength: Long,
    maxToStrictBytes: Long,
    maxConnections: Int,
    maxOpenRequests: Int
) {
  /**
   * The idle timeout is set on both the connection settings and the pool settings. Size limits go
   * into the parser settings.
   */
  def renderConnectionPoolSettings(
      implicit system: ActorSystem): ConnectionPoolSettings = {
    val defaultSettings = ConnectionPoolSettings(system)

    val parserSettings = defaultSettings.connectionSettings.parserSettings
      .withMaxContentLength(maxContentLength)
      .withMaxToStrictBytes(maxToStrictBytes)

    val connectionSettings = defaultSettings.connectionSettings
      .withConnectingTimeout(timeouts.connecting)
      .withIdleTimeout(timeouts.idle)
      .withParserSettings(parserSettings)

    defaultSettings
      .withConnectionSettings(connectionSettings)
      .withIdleTimeout(timeouts.idle)
      .withResponseEntitySubscriptionTimeout(timeouts.receivingBody)
      .withMaxConnections(maxConnections)
      .withMaxOpenRequests(maxOpenRequests)
  }
}

object OHttpClientSettings {

  case class Timeouts(
      /**
        * The time after which an attempt to create a new connection is cancelled.
        */
      connecting: FiniteDuration,
      /**
        * The time after which MasterActors for unused connection pools will be stopped.
        * Set to `infinite` to allow the connection pool MasterActors to stay around forever.
        */
      idle: Duration,
      /**
        * The maximal time between the receiving of the response status line and the subscription
        * of the entity data stream by the application. If this period is exceeded then the respective
        * request is failed and the connection closed.
        */
      receivingBody: Duration,
      /**
        * The time allowed for turning a response entity into a strict one.
        */
      toStrict: FiniteDuration,
      readingFile: FiniteDuration
  )

  object Timeouts {

    /**
     * Copies the connecting, idle and entity-subscription timeouts from the configured pool
     * defaults. toStrict and readingFile are fixed at 30 seconds.
     */
    def apply()(implicit system: ActorSystem): Timeouts = {
      val defaultSettings = ConnectionPoolSettings(system)
      val connectionSettings = defaultSettings.connectionSettings
      OHttpClientSettings.Timeouts(
        connectionSettings.connectingTimeout,
        defaultSettings.idleTimeout,
        defaultSettings.responseEntitySubscriptionTimeout,
        toStrict = 30 seconds,
        readingFile = 30 seconds
      )
    }

  }

  /**
   * Mirrors the configured defaults, so rendering the result gives back the configured pool values
   * apart from the timeouts fixed in Timeouts().
   */
  def apply()(implicit system: ActorSystem): OHttpClientSettings = {
    val defaultSettings = ConnectionPoolSettings(system)

    val parserSettings = defaultSettings.connectionSettings.parserSettings
    OHttpClientSettings(
      Timeouts()(system),
      parserSettings.maxContentLength,
      parserSettings.maxToStrictBytes,
      maxConnections = defaultSettings.maxConnections,
      maxOpenRequests = defaultSettings.maxOpenRequests
    )
  }

}
