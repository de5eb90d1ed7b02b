package prideto.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import akka.stream.Materializer

object OAuth2 {
  /**
    * An OAuth2 bearer token
    *
    * @param token the token
    */
  case class BearerToken(token: String) {
    def toAuthorization = Authorization(OAuth2BearerToken(token))
  }

  /**
    * Finds the value of the given key in a flat JSON object using regular expressions,
    * trying a quoted string value first and any other value second.
    */
  def extractValueFromFlatJson(jsonStr: String, key: String): Option[String] = {
    // Group 1 is the raw text between the quotes; escape sequences such as \" are returned
    // undecoded.
    val KeyAndStringValuePat = ("\"" + key + "\"" + """\s*:\s*"((?:[^"\\]|\\.)*)"""").r
    KeyAndStringValuePat.findFirstMatchIn(jsonStr) match {
      case Some(stringMatch) => Some(stringMatch.group(1))
      case None => {
        // For unquoted values it takes text up to whitespace, comma, brace or bracket, so
        // "expires_in": 3600} gives "3600".
        val KeyAndOtherValuePat = ("\"" + key + "\"" + """\s*:\s*([^\s,}\]]+)""").r
        KeyAndOtherValuePat.findFirstMatchIn(jsonStr) match {
          case Some(otherMatch) => Some(otherMatch.group(1))
          case None => None
        }
      }
    }
  }
}

trait OAuth2ClientFactory {
  def apply(token: OAuth2.BearerToken)(implicit system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings): OAuth2BearerClient =
    new OAuth2BearerClient(token, system, materializer, settings)
}

object OAuth2Client extends OAuth2ClientFactory

final class OAuth2BearerClient(token: OAuth2.BearerToken, system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings)
  extends OHttpClient(system, materializer, settings) {
  /**
   * The header is built once per client and then added unchanged to every request.
   */
  private[this] val auth = token.toAuthorization

  override def authorize(request: OHttpRequest): OHttpRequest = request.addHeaders(auth)
}
