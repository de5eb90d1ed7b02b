/*
 * Runs the OAuth1 client against a local provider that recomputes each HMAC-SHA1 signature with
 * its own encoding, so signing, body hashes and the token exchange are checked against a separate
 * implementation. Provider.route first checks the header with verified, then answers by path and
 * token: request_token, then access_token with a verifier, then resource. Each test binds that
 * route and drives the client against it: signed GETs, POSTs with body hashes, pooled flows, the
 * request-token and access-token steps, and parsing of token responses.
 */
package prideto.http

import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import akka.http.scaladsl.model.{HttpEntity, HttpRequest, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test
import prideto.http.OAuth1.{KeyPair, TokenPair}
import prideto.http.OHttpRequest.{GET, POST}
import prideto.http.TestServer._
import prideto.http.TestServer.ohttp._

import scala.concurrent.duration._

/**
 * An OAuth1 provider that checks each request's signature by RFC 5849, with its own encoding and
 * javax.crypto.
 */
object Provider {
  /**
   * Secrets by consumer key or token name; an unknown name makes the lookup throw inside the
   * future, so the request fails rather than getting None.
   */
  val secrets = Map("ck" -> "cs", "rt" -> "rts", "at" -> "ats")

  /**
   * URLEncoder writes form encoding, so space, * and ~ are rewritten to reach RFC 3986: "a b*~"
   * becomes "a%20b%2A~".
   */
  def encode(s: String) = URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

  def base64(bytes: Array[Byte]) = Base64.getEncoder.encodeToString(bytes)

  /** The OAuth parameters of a request with exactly one Authorization header that verifies. */
  def verified(req: HttpRequest, body: ByteString): Option[Map[String, String]] = {
    val headers = req.headers.filter(_.is("authorization")).map(_.value)
    // The regex takes every name="value" pair, with optional quotes and a value ending at a quote
    // or comma, so pairs from several headers merge into one map and a repeated name keeps its
    // last value; the header count is checked separately.
    val oauth = headers.flatMap("""(\w+)="?([^",]*)""".r.findAllMatchIn(_))
      .map(m => m.group(1) -> URLDecoder.decode(m.group(2), UTF_8)).toMap
    // The signature base uses the OAuth parameters without the signature plus the query
    // parameters, each pair encoded, sorted as k=v text and joined with &; the base URL is the URI
    // with its query removed.
    val params = (oauth - "oauth_signature").toSeq ++ req.uri.query()
    val base = Seq(req.method.value, encode(req.uri.copy(rawQueryString = None).toString),
      encode(params.map { case (k, v) => encode(k) + "=" + encode(v) }.sorted.mkString("&"))).mkString("&")
    // Key is the encoded consumer secret, &, then the encoded token secret, or nothing when there
    // is no token: consumer ck alone gives "cs&".
    val key = encode(secrets(oauth("oauth_consumer_key"))) + "&" + oauth.get("oauth_token").map(t => encode(secrets(t))).getOrElse("")
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"))
    val bodyHash = base64(MessageDigest.getInstance("SHA-1").digest(body.toArray))
    // Accepts only with exactly one Authorization header, a matching signature, and an
    // oauth_body_hash equal to the Base64 SHA-1 of the body when one is present; a missing body
    // hash passes.
    Some(oauth).filter(_ => headers.size == 1 && oauth.get("oauth_signature").contains(base64(mac.doFinal(base.getBytes(UTF_8)))) &&
      oauth.get("oauth_body_hash").forall(_ == bodyHash))
  }

  val route = extractRequest { req =>
    // The entity is read in full first because the body hash is computed over all its bytes.
    complete(req.entity.toStrict(5.seconds).map { e =>
      verified(req, e.data).flatMap { oauth =>
        (req.uri.path.toString, oauth.get("oauth_token")) match {
          // A request token is given only to a request that carries no token and does name a
          // callback.
          case ("/request_token", None) if oauth.contains("oauth_callback") =>
            Some("oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true")
          // The verifier is read from the query string, so this case needs oauth_verifier there
          // and the value v1; any other verifier falls through to 401.
          case ("/access_token", Some("rt")) if req.uri.query().get("oauth_verifier").contains("v1") =>
            Some("oauth_token=at&oauth_token_secret=ats")
          // The answer tells the test whether the request carried a body hash.
          case ("/resource", Some("at")) => Some("ok, body hash: " + oauth.contains("oauth_body_hash"))
          case _ => None
        }
      }.map(answer => HttpResponse(entity = answer)).getOrElse(HttpResponse(StatusCodes.Unauthorized))
    })
  }
}

class OAuth1Test {

  /**
   * Binds a fresh provider on a free port for this test-class instance.
   */
  val port = bind(Provider.route)
  def url(path: String) = OHttpUrl(s"http://127.0.0.1:$port/$path")

  @Test def signsRequests(): Unit = {
    val client = OHttpClient(KeyPair("ck", "cs"), TokenPair("at", "ats"))
    // The query holds a space, a percent sign, a slash and é, so client and provider must encode
    // query parameters the same way; a GET carries no body hash.
    assertEquals("ok, body hash: false", await(GET(url("resource?q=a b&r=%/é")) >> client).utf8String)
    // A wrong consumer secret changes the signing key, so verification fails and the provider
    // returns 401.
    assertEquals(StatusCodes.Unauthorized, await(GET(url("resource")) >> OAuth1Client(KeyPair("ck", "x"), TokenPair("at", "ats"))).status)

    val post = POST.fromString(url("resource"), "payload", MediaTypes.`application/json`)
    assertEquals("ok, body hash: true", await(client.makeRequestWithBodyHash(post)).utf8String)
    assertEquals(StatusCodes.OK, await(client.makeRequestWithCallbackWithBodyHash(post) { r => r.discardEntityBytes(); r.status }))
    // authorizeWithBodyHash only signs; the signed request is then sent by a plain client and
    // still verifies.
    assertEquals(StatusCodes.OK, await(await(client.authorizeWithBodyHash(post)) >> OHttpClient()).status)
    // The flow signs each request, keeping its Int context, before the pool sends it; both must
    // come back 200.
    val pooled = Source(List(post -> 1, post -> 2)).via(client.authorizerFlowWithBodyHash[Int])
      .via(client.cachedHostConnectionPool("127.0.0.1", port)).map(_._1.get.status).runWith(Sink.seq)
    assertEquals(Seq(StatusCodes.OK, StatusCodes.OK), await(pooled))
  }

  @Test def obtainsTokens(): Unit = {
    val unauthorized = OHttpClient.createUnauthorizedClient(KeyPair("ck", "cs"))
    val requestToken = OAuth1.extractToken(await(unauthorized.makeRequestForRequestToken(url("request_token"),
      callbackUrl = Some("http://cb.example/done"))))
    assertEquals(Some(TokenPair("rt", "rts")), requestToken)
    val oob = unauthorized.composeRequestForRequestToken(url("request_token"))
    // With no callback URL the composed request carries oauth_callback="oob", which still meets
    // the provider's callback requirement.
    assertTrue(oob.headers.exists(_.value.contains("oauth_callback=\"oob\"")))
    assertEquals(requestToken, OAuth1.extractToken(await(oob >> OHttpClient())))

    val accessToken = OAuth1.extractToken(await(unauthorized.makeRequestForAccessToken(url("access_token"), requestToken.get, "v1")))
    assertEquals(Some(TokenPair("at", "ats")), accessToken)
    val composed = unauthorized.composeRequestForAccessToken(url("access_token"), requestToken.get, "v1")
    assertEquals(accessToken, OAuth1.extractToken(await(composed >> OHttpClient())))
    assertEquals(StatusCodes.OK, await(GET(url("resource")) >> OAuth1Client(KeyPair("ck", "cs"), accessToken.get)).status)
  }

  @Test def readsTokenResponses(): Unit = {
    val unauthorized = OHttpClient.createUnauthorizedClient(KeyPair("ck", "cs"))
    // Verifier v2 does not match, so the provider answers 401 and extractToken gives None.
    assertEquals(None, OAuth1.extractToken(await(unauthorized.makeRequestForAccessToken(url("access_token"), TokenPair("rt", "rts"), "v2"))))
    // A body without oauth_token_secret yields None.
    assertEquals(None, OAuth1.extractToken(WrappedHttpResponse(HttpResponse(), HttpEntity("oauth_token=t&oauth_callback_confirmed=true"))))
    // formToMap splits each pair at its first =, keeps an empty value, drops a pair with no = or
    // with an empty key, and decodes %20.
    assertEquals(Map("b" -> "1=2", "c" -> "", "d" -> "x y"), OAuth1.formToMap("a&b=1=2&c=&=x&d=x%20y"))
  }

}
