/*
 * Builds an HTTP client that adds a fixed Basic Authorization header to the requests it
 * authorizes.
 */
package prideto.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.stream.Materializer
import prideto.http.BasicAuth.UserAndPassword

object BasicAuth {

  case class UserAndPassword(user: String, password: String) {
    def toAuthorization = Authorization(BasicHttpCredentials(user, password))
  }

}

trait BasicAuthClientFactory {
  /**
   * The actor system, materializer and settings come implicitly from the caller's scope and are
   * passed on explicitly to the client constructor.
   */
  def apply(userAndPassword: UserAndPassword)(implicit system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings): BasicAuthClient =
    new BasicAuthClient(userAndPassword, system, materializer, settings)
}

object BasicAuthClient extends BasicAuthClientFactory

final class BasicAuthClient(userAndPassword: UserAndPassword, system: ActorSystem, materializer: Materializer, settings: OHttpClientSettings)
  extends OHttpClient(system, materializer, settings) {

  /**
   * The header is built once, at construction, and the same value is reused for every request.
   */
  private[this] val auth = userAndPassword.toAuthorization

  override def authorize(request: OHttpRequest): OHttpRequest = request.addHeaders(auth)
}
