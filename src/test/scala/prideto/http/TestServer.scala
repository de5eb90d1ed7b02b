package prideto.http

import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import akka.http.scaladsl.{ConnectionContext, Http}
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * The tests' own Akka HTTP servers, bound on 127.0.0.1, and the system that the tests' clients use.
 */
object TestServer {

  val ohttp = OHttpSystem()
  import ohttp._

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  /**
   * Answers with the request's entity, and with its method, uri and headers as X-Method, X-Uri and
   * X-Req headers.
   */
  val echo: Route = extractRequest { req =>
    complete(req.entity.toStrict(5.seconds).map { e =>
      HttpResponse(headers = RawHeader("X-Method", req.method.value) :: RawHeader("X-Uri", req.uri.toString) ::
        req.headers.map(h => RawHeader("X-Req", s"${h.name}: ${h.value}")).toList, entity = e)
    })
  }

  def requestHeaders(response: OHttpResponse): Seq[String] = response.headers.filter(_.is("x-req")).map(_.value)

  def bind(route: Route): Int =
    await(Http().newServerAt("127.0.0.1", 0).bind(route)).localAddress.getPort

  /** Binds with src/test/resources/localhost.jks, which Surefire also names as the trust store. */
  def bindHttps(route: Route): Int = {
    val keyStore = KeyStore.getInstance("JKS")
    keyStore.load(getClass.getResourceAsStream("/localhost.jks"), "changeit".toCharArray)
    val keyManagers = KeyManagerFactory.getInstance("SunX509")
    keyManagers.init(keyStore, "changeit".toCharArray)
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(keyManagers.getKeyManagers, null, null)
    await(Http().newServerAt("127.0.0.1", 0).enableHttps(ConnectionContext.httpsServer(sslContext)).bind(route))
      .localAddress.getPort
  }

}
