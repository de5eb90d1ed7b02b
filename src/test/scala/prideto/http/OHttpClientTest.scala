/*
 * Exercises OHttpClient against a local route: status, content type and body reading, settings
 * from config and overrides, host-connection-pool flows over HTTP and HTTPS with and without
 * authorization, Basic and Bearer headers, conversion to Akka types, and a custom client on
 * OHttpClientBase. The route serves fixed text, a 100-byte body, a reply delayed 2 seconds, a flat
 * JSON token and an echo of the request headers. Tests send through the shared TestServer system
 * unless they build their own.
 */
package prideto.http

import java.nio.charset.StandardCharsets

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.stream.Materializer
import akka.stream.scaladsl.{Sink, Source}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import prideto.http.OHttpRequest.GET

import scala.concurrent.Future
import scala.concurrent.duration._

class OHttpClientTest {
  import TestServer._
  import TestServer.ohttp._

  /**
   * text holds é so byte length differs from character count; big exceeds the 10-byte content
   * limit set in settingsTakeEffect; slow outlasts the 300 ms idle timeouts used below.
   */
  val route = path("text")(complete(HttpEntity(ContentTypes.`text/plain(UTF-8)`, "héllo"))) ~
    path("big")(complete("x" * 100)) ~
    path("slow")(complete(akka.pattern.after(2.seconds)(Future.successful("late")))) ~
    path("token")(complete(HttpEntity(ContentTypes.`application/json`, """{"access_token": "abc", "expires_in": 3600}"""))) ~
    path("echo")(echo)
  val port = bind(route)
  def url(path: String) = OHttpUrl(s"http://127.0.0.1:$port/$path")
  /**
   * The echo returns request headers as "name: value" strings, so this keeps only the
   * Authorization lines, an empty Seq when none was sent.
   */
  def authorization(response: OHttpResponse) = requestHeaders(response).filter(_.startsWith("Authorization"))

  @Test def sendsAndReads(): Unit = {
    val client = OHttpClient()
    val response = await(client(GET(url("text"))))
    assertEquals((StatusCodes.OK, true, false), (response.status, response.isSuccess, response.isFailure))
    // The length is 6 bytes for 5 characters because é takes two bytes in UTF-8.
    assertEquals((ContentTypes.`text/plain(UTF-8)`, 6L), (response.contentType, response.contentLength))
    // Read as ISO-8859-1, each of the two UTF-8 bytes of é becomes its own character.
    assertEquals(("héllo", "hÃ©llo"), (response.utf8String, response.decodeString(StandardCharsets.ISO_8859_1)))
    assertTrue(response.headers.exists(_.is("server")))
    // A 404 still completes the future with a response; it shows up only through isFailure.
    val missing = await(GET(url("missing")) >> client)
    assertEquals((StatusCodes.NotFound, false, true), (missing.status, missing.isSuccess, missing.isFailure))
    assertEquals("héllo", await(client.makeRequest(GET(url("text")), Some(ConnectionPoolSettings(actorSystem)))).data.utf8String)
    // The callback gets the raw Akka response; its entity is discarded so unread bytes do not hold
    // the connection.
    val status = await(client.makeRequestWithCallback(GET(url("text"))) { raw => raw.discardEntityBytes(); raw.status })
    assertEquals(StatusCodes.OK, status)
  }

  @Test def settingsTakeEffect(): Unit = {
    // Both config values differ from the defaults so the test can see them read back.
    val configured = ActorSystem("configured", ConfigFactory.parseString(
      "akka.http.host-connection-pool.max-connections = 7\nakka.http.client.connecting-timeout = 3s"))
    val fromConfig = OHttpClientSettings()(configured)
    assertEquals((7, 3.seconds), (fromConfig.maxConnections, fromConfig.timeouts.connecting))
    val custom = fromConfig.copy(maxContentLength = 10, maxToStrictBytes = 20, maxConnections = 3, maxOpenRequests = 8,
      timeouts = fromConfig.timeouts.copy(connecting = 1.second, idle = 300.millis, receivingBody = 2.seconds))
    val system = OHttpSystem(Some(configured)).withSettings(custom)
    // Rendering puts idle into both the connection and the pool idle timeout and receivingBody
    // into the response entity subscription timeout, as the asserts that follow expect.
    val rendered = system.clientSettings.renderConnectionPoolSettings(configured)
    assertEquals((10L, 20L, 3, 8), (rendered.connectionSettings.parserSettings.maxContentLength,
      rendered.connectionSettings.parserSettings.maxToStrictBytes, rendered.maxConnections, rendered.maxOpenRequests))
    assertEquals((1.second, 300.millis, 300.millis, 2.seconds), (rendered.connectionSettings.connectingTimeout,
      rendered.connectionSettings.idleTimeout, rendered.idleTimeout, rendered.responseEntitySubscriptionTimeout))
    val client = OHttpClient()(system.actorSystem, system.materializer, system.clientSettings)
    assertEquals("héllo", await(client(GET(url("text")))).utf8String)
    // The 100-byte body is over maxContentLength 10, so the future fails with a message about the
    // limit being exceeded.
    assertTrue(await(client(GET(url("big"))).failed).getMessage.contains("exceeded"))
    // The 2-second delay outlasts the 300 ms idle timeout, so the request fails.
    assertTrue(await(client(GET(url("slow"))).failed).getMessage.contains("idle"))
    // Shutting down the OHttpSystem is expected to terminate the configured actor system it was
    // built on; the await waits for that.
    system.shutdown()
    await(configured.whenTerminated)
  }

  @Test def poolsFlows(): Unit = {
    val httpsPort = bindHttps(route)
    val https = OHttpUrl(s"https://localhost:$httpsPort/echo")
    val client = OHttpClient(BasicAuth.UserAndPassword("u", "p"))
    // Sends two GETs tagged 1 and 2 through a pool flow, wraps each response and returns their
    // echoed Authorization headers ordered by tag, since a host pool may return responses out of
    // order.
    def run(flow: akka.stream.scaladsl.Flow[(OHttpRequest, Int), (scala.util.Try[HttpResponse], Int), _], u: OHttpUrl) =
      await(Source(List(GET(u) -> 1, GET(u) -> 2)).via(flow).mapAsync(1) { case (r, n) => Future.fromTry(r)
        .flatMap(client.wrapResponse).map(authorization(_) -> n) }.runWith(Sink.seq))
        .sortBy(_._2).map(_._1)
    // Plain pools send no Authorization header even though the client holds Basic credentials.
    assertEquals(Seq(Nil, Nil), run(client.cachedHostConnectionPool("127.0.0.1", port), url("echo")))
    assertEquals(Seq(Nil, Nil), run(client.cachedHostConnectionPoolHttps("localhost", httpsPort), https))
    val basic = Seq("Authorization: Basic dTpw")
    // The WithAuth pool adds the client's Basic header to each request.
    assertEquals(Seq(basic, basic), run(client.cachedHostConnectionPoolWithAuth("localhost", httpsPort), https))
    // authorizationFlow adds the header in front of a plain pool, with the same result.
    assertEquals(Seq(basic, basic), run(client.authorizationFlow[Int] via client.cachedHostConnectionPool("127.0.0.1", port), url("echo")))
  }

  @Test def authorizesWithBasicAndBearer(): Unit = {
    val basic = Seq("Authorization: Basic dTpw")
    assertEquals(basic, authorization(await(GET(url("echo")) >> OHttpClient(BasicAuth.UserAndPassword("u", "p")))))
    assertEquals(basic, authorization(await(GET(url("echo")) >> BasicAuthClient(BasicAuth.UserAndPassword("u", "p")))))

    val json = await(GET(url("token")) >> OHttpClient()).utf8String
    val token = OAuth2.extractValueFromFlatJson(json, "access_token").get
    // The number comes back as the text "3600", and an absent key gives None.
    assertEquals(("abc", Some("3600"), None), (token, OAuth2.extractValueFromFlatJson(json, "expires_in"),
      OAuth2.extractValueFromFlatJson(json, "scope")))
    val bearer = Seq("Authorization: Bearer abc")
    assertEquals(bearer, authorization(await(GET(url("echo")) >> OHttpClient(OAuth2.BearerToken(token)))))
    assertEquals(bearer, authorization(await(GET(url("echo")) >> OAuth2Client(OAuth2.BearerToken(token)))))
  }

  @Test def passesToAkka(): Unit = {
    // The OHttpRequest goes straight to Akka's singleRequest through an implicit conversion.
    val raw: Future[HttpResponse] = Http().singleRequest(GET(url("text")))
    val wrapped = await(GET(url("text")) >> OHttpClient())
    // The wrapped response converts back to an Akka HttpResponse by assignment alone.
    val response: HttpResponse = wrapped
    assertEquals(await(raw).status, response.status)
  }

  @Test def ownClientOnBase(): Unit = {
    // OwnClient takes its timeouts from this implicit, so its plain sends use a 300 ms idle
    // timeout.
    implicit val timeouts: TimeoutSettings = TimeoutSettings(idle = 300.millis)
    val own = new OwnClient
    assertEquals(StatusCodes.OK, await(own.send(GET(url("text")))).status)
    assertTrue(await(own.send(GET(url("slow"))).failed).getMessage.contains("idle"))
    // Pool settings built from the system's config replace those from the implicit timeouts, so
    // the 2-second reply arrives.
    assertEquals(StatusCodes.OK, await(own.send(GET(url("slow")), Some(ConnectionPoolSettings(actorSystem)))).status)
  }

}

/** A caller's own client on OHttpClientBase. */
class OwnClient(implicit system: ActorSystem, materializer: Materializer, timeout: TimeoutSettings) extends OHttpClientBase {
  def send(request: OHttpRequest, settings: Option[ConnectionPoolSettings] = None) = akkaHttpRequest(request, settings)
}
