/*
 * Signs HTTP requests with OAuth 1.0 HMAC-SHA1 Authorization headers and drives the request-token
 * and access-token exchange. OAuth1Client is an OHttpClient whose authorize hook hands each
 * request to an OAuth1Authorizer built from the consumer key and optional access token. The
 * body-hash variants first buffer and hash the entity, then sign with an extra oauth_body_hash
 * parameter. The token-exchange helpers build their own authorizers, with no token or with the
 * request token. extractToken parses the form-encoded reply of either step.
 */
package prideto.http

import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.settings.ConnectionPoolSettings
import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.digest.HmacUtils
import org.apache.commons.codec.digest.DigestUtils
import java.time.Instant

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import akka.http.scaladsl.model.headers.Authorization
import akka.http.scaladsl.model.headers.GenericHttpCredentials
import akka.stream.Materializer
import akka.stream.scaladsl.Flow

object OAuth1 {
  case class KeyPair(key: String, secret: String)
  case class TokenPair(token: String, secret: String)

  /**
   * For example a 200 body of "oauth_token=a&oauth_token_secret=b" yields TokenPair(a, b); any
   * other status, or either key missing, yields None.
   */
  def extractToken(response: OHttpResponse): Option[TokenPair] = {
    if (response.status != StatusCodes.OK) {
      None
    } else {
      val m = formToMap(response.utf8String)
      (m.get("oauth_token"), m.get("oauth_token_secret")) match {
        case (Some(t), Some(s)) => Some(TokenPair(t, s))
        case _ => None
      }
    }
  }

  /**
   * Each piece splits at its first '=', so "a=b=c" becomes a -> "b=c"; pieces with no '=' or an
   * empty key fall to the second case, and on duplicate keys toMap keeps the last.
   */
  def formToMap(formStr: String): Map[String, String] = {
    val KeyValuePat = """([^=]+)=(.*)""".r
    formStr.split('&').map {
      case KeyValuePat(k, v) => ParameterCodec.decodeString(k) -> ParameterCodec.decodeString(v)
      // pairs without a key are dropped below
      case _ => "" -> ""
    }.filterNot(_._1.isEmpty).toMap
  }

}

trait OAuth1ClientFactory {
  def apply(consumerKey: OAuth1.KeyPair, accessToken: OAuth1.TokenPair)(implicit system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings): OAuth1Client =
    new OAuth1Client(consumerKey, Some(accessToken), system, materializer, settings)

  def createUnauthorizedClient(consumerKey: OAuth1.KeyPair)
    (implicit system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings): OAuth1Client =
    new OAuth1Client(consumerKey, None, system, materializer, settings)
}

object OAuth1Client extends OAuth1ClientFactory

final class OAuth1Client(consumerKey: OAuth1.KeyPair, accessToken: Option[OAuth1.TokenPair],
  system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings)
  extends OHttpClient(system, materializer, settings) {
  private[this] val authorizer = new OAuth1Authorizer(consumerKey, accessToken)

  /**
   * The whole entity is loaded into memory within the timeout, and the result is the Base64 of its
   * SHA-1 digest.
   */
  def calculateBodyHash_sha1(entity: HttpEntity, timeout: FiniteDuration): Future[String] =
    entity.toStrict(timeout).map(e => Base64.encodeBase64String(DigestUtils.sha1(e.data.toArray[Byte])))

  override def authorize(request: OHttpRequest): OHttpRequest =
    authorizer.authorize(request)

  /**
   * The hash goes in as an additional OAuth parameter, so it is both covered by the signature and
   * sent in the header.
   */
  def authorizeWithBodyHash(request: OHttpRequest): Future[OHttpRequest] = {
    calculateBodyHash_sha1(request.entity, settings.timeouts.readingFile).map { bh =>
      authorizer.authorize(request, Seq("oauth_body_hash" -> bh))
    }
  }

  /**
   * mapAsync with parallelism 1 signs one request at a time, keeping pairs in order and passing
   * the T value through untouched.
   */
  def authorizerFlowWithBodyHash[T]: Flow[(OHttpRequest, T), (OHttpRequest, T), NotUsed] =
    Flow[(OHttpRequest, T)].mapAsync(1) { case (req, av) =>
      authorizeWithBodyHash(req).map(areq => (areq, av))
    }

  def makeRequestWithBodyHash(request: OHttpRequest, rawSettings: Option[ConnectionPoolSettings]=None): Future[OHttpResponse] =
    authorizeWithBodyHash(request).flatMap(req => akkaHttpRequest(req, rawSettings) flatMap wrapResponse)

  def makeRequestWithCallbackWithBodyHash[R](request: OHttpRequest, rawSettings: Option[ConnectionPoolSettings] = None)(callback: HttpResponse => R): Future[R] =
    authorizeWithBodyHash(request).flatMap(req => akkaHttpRequest(req, rawSettings) map callback)

  /**
   * With no token the signing key ends in an empty secret; oauth_callback falls back to "oob". The
   * default method here is GET, unlike makeRequestForRequestToken's POST.
   */
  def composeRequestForRequestToken(url: OHttpUrl, method: HttpMethod = HttpMethods.GET, callbackUrl: Option[String] = None): OHttpRequest = {
    val unauth = new OAuth1Authorizer(consumerKey, None)
    unauth.authorize(OHttpRequest(method, url), Seq("oauth_callback" -> callbackUrl.getOrElse("oob")))
  }

  def makeRequestForRequestToken(url: OHttpUrl, method: HttpMethod = HttpMethods.POST, callbackUrl: Option[String] = None, rawSettings: Option[ConnectionPoolSettings] = None): Future[OHttpResponse] =
    akkaHttpRequest(composeRequestForRequestToken(url, method, callbackUrl), rawSettings) flatMap wrapResponse

  /**
   * The verifier goes into the URL query, so it enters the signature base string through
   * request.url.query, and the key uses the request token's secret.
   */
  def composeRequestForAccessToken(url: OHttpUrl, requestToken: OAuth1.TokenPair, verifier: String, method: HttpMethod = HttpMethods.POST): OHttpRequest = {
    val reqauth = new OAuth1Authorizer(consumerKey, Some(requestToken))
    reqauth.authorize(OHttpRequest(method, url.withQuery(Seq("oauth_verifier" -> verifier))))
  }

  def makeRequestForAccessToken(url: OHttpUrl, requestToken: OAuth1.TokenPair, verifier: String, method: HttpMethod = HttpMethods.POST, rawSettings: Option[ConnectionPoolSettings] = None): Future[OHttpResponse] =
    akkaHttpRequest(composeRequestForAccessToken(url, requestToken, verifier, method), rawSettings) flatMap wrapResponse
}

final class OAuth1Authorizer(consumerKey: OAuth1.KeyPair, token: Option[OAuth1.TokenPair]) {
  /**
   * Parameters are rendered to key=value strings before sorting, so the order follows those
   * rendered strings. The header carries the signature plus only the OAuth parameters, not the
   * request's own ones.
   */
  def composeAuthorization(method: HttpMethod, url: String, params: Seq[(String, String)],
    hmacKey: String, paramsOfOAuth: Seq[(String, String)]): headers.Authorization = {
    val sortedParams = ParameterCodec.renderKeyValues(paramsOfOAuth ++ params).sorted
    val baseStr = Seq(method.name, ParameterCodec.encodeString(url),
      ParameterCodec.encodeString(sortedParams.mkString("&"))).mkString("&")
    val hmac = new HmacUtils("HmacSHA1", hmacKey)
    val signature = Base64.encodeBase64String(hmac.hmac(baseStr))
    val authStr = ParameterCodec.renderParams(Seq("oauth_signature" -> signature) ++ paramsOfOAuth, delim = ",",
      quote = "\"")
    Authorization(GenericHttpCredentials("OAuth", authStr))
  }

  /**
   * The URL's query is passed separately as params, so query values are signed alongside the OAuth
   * ones.
   */
  def authorize(request: OHttpRequest, additionalParams: Seq[(String, String)] = Nil): OHttpRequest = {
    val tokenSecret = token match {
      case Some(t) => t.secret
      case None => ""
    }
    // For example consumer secret "cs" with no token gives the key "cs&".
    val hmacKey = consumerKey.secret + "&" + tokenSecret
    val timestamp = Instant.now().getEpochSecond
    val paramOfToken = token match {
      case Some(t) => Seq("oauth_token" -> t.token)
      case None => Nil
    }
    // Each call draws a fresh 20-character alphanumeric nonce and a timestamp in epoch seconds, so
    // the same request signed twice gets different headers.
    val paramsOfOAuth = Seq("oauth_consumer_key" -> consumerKey.key,
      "oauth_signature_method" -> "HMAC-SHA1",
      "oauth_timestamp" -> timestamp.toString,
      "oauth_nonce" -> scala.util.Random.alphanumeric.take(20).mkString,
      "oauth_version" -> "1.0"
      ) ++ paramOfToken ++ additionalParams
    request.addHeaders(
      composeAuthorization(request.method, request.url.render(cutoffPostHierpart = true, punycode = true), request.url.query,
        hmacKey, paramsOfOAuth))
  }
}
