/*
 * Wraps an akka-http response whose entity is already strict: status and headers come from the
 * wrapped HttpResponse, while content type, length and bytes come from the separate strict entity,
 * and the string views decode those bytes in memory.
 */
package prideto.http

import java.nio.charset.{Charset, StandardCharsets}

import akka.http.scaladsl.model.{ContentType, HttpEntity, HttpHeader, HttpResponse, StatusCode}
import akka.util.ByteString

import scala.collection.immutable

trait OHttpResponse {
    def httpResponse: HttpResponse
    def entity: HttpEntity.Strict

    def status: StatusCode = httpResponse.status

    def headers: immutable.Seq[HttpHeader] = httpResponse.headers

    def isSuccess: Boolean = status.isSuccess

    def isFailure: Boolean = status.isFailure

    def contentType: ContentType = entity.contentType

    def contentLength: Long = entity.contentLength

    def data: ByteString = entity.data

    def utf8String: String = data.utf8String

    /**
     * Defaults to UTF-8, so decodeString() gives the same result as utf8String.
     */
    def decodeString(charset: Charset = StandardCharsets.UTF_8): String = data.decodeString(charset)
}

case class WrappedHttpResponse(override val httpResponse: HttpResponse,
                               override val entity: HttpEntity.Strict) extends OHttpResponse
