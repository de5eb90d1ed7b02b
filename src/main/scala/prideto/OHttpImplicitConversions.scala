package prideto

import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import prideto.http.{OHttpRequest, OHttpResponse}

import scala.language.implicitConversions

/**
 * Mix in where OHttpRequest and OHttpResponse should pass directly to Akka HTTP APIs expecting the
 * Akka types.
 */
trait OHttpImplicitConversions {
  /**
   * Allows OHttpRequest to be used wherever Akka's HttpRequest can be used.
   */
  implicit def httpRequest(request: OHttpRequest): HttpRequest = request.httpRequest

  /**
   * Allows OHttpResponse to be used wherever Akka's HttpResponse can be used.
   */
  implicit def httpResponse(response: OHttpResponse): HttpResponse = response.httpResponse
}
