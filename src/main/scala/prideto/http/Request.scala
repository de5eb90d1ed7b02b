/*
 * Builds immutable akka-http requests paired with an OHttpUrl, with factories for GET and for POST
 * bodies taken from form fields, files, byte strings, strings, streams and multipart uploads.
 * Every factory ends in the first apply, which converts the url with toUri and wraps both in
 * WrappedHttpRequest, so the trait's accessors read straight from the wrapped HttpRequest.
 * getContentType is the shared step that turns a media type, or else a probed file type, into the
 * entity's content type, and it throws when neither yields one. Modifiers build a new request
 * instead of changing this one, and >> passes the request to a client's makeRequest.
 */
package prideto.http

import java.io.InputStream
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, Path}

import akka.http.scaladsl.model.Multipart.FormData.BodyPart
import akka.http.scaladsl.model.{ContentType, FormData, HttpCharset, HttpHeader, HttpMethod, HttpMethods, HttpProtocol, HttpProtocols, HttpRequest, MediaType, RequestEntity, HttpEntity}
import akka.stream.scaladsl.{Source, StreamConverters}
import akka.util.ByteString

import scala.concurrent.Future

object OHttpRequest {

  /**
   * Keeps the caller's OHttpUrl next to the built request, so url later returns this same value
   * rather than one rebuilt from the uri.
   */
  def apply(method: HttpMethod,
            url: OHttpUrl,
            headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
            entity: RequestEntity = HttpEntity.Empty,
            protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
    WrappedHttpRequest(HttpRequest(method, url.toUri, headers, entity, protocol), url)

  /**
   * Because it is implicit, a plain HttpRequest can be used wherever an OHttpRequest is expected;
   * its OHttpUrl is rebuilt from the request's uri.
   */
  implicit def apply(request: HttpRequest): OHttpRequest = WrappedHttpRequest(request, OHttpUrl(request.uri))

  // Uses the given media type if present, otherwise probes the file's content type.
  def getContentType(mediaType: Option[MediaType] = None, file: Option[Path] = None): ContentType =
    // When both arguments are given, the file is never probed; Some(application/json) together
    // with a file gives the JSON content type.
    mediaType match {
      case Some(mtype) => mtype match {
        // Checks go from Binary to fixed charset to open charset. An open-charset type becomes a
        // content type with no charset parameter.
        case m: MediaType.Binary => ContentType.Binary(m)
        case m: MediaType.WithFixedCharset => ContentType.WithFixedCharset(m)
        case m: MediaType.WithOpenCharset => ContentType.WithMissingCharset(m)
        case _ => throw new NoSuchElementException("Unknown media type.")
      }
      case None => file match {
        // A probed type that the parser rejects becomes a NoSuchElementException carrying the
        // parse errors instead of a Left returned to the caller.
        case Some(f) => ContentType.parse(Files.probeContentType(f)) match {
          case Right(m) => m
          case Left(e) => throw new NoSuchElementException(s"Unknown media type: $e")
        }
        case None => throw new IllegalArgumentException("Either `mediaType` or `file` must be specified.")
      }
    }

  /**
   * Fixes only the method; an entity can still be passed for servers that accept a body on GET.
   */
  object GET {
    def apply(url: OHttpUrl,
              headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
              entity: RequestEntity = HttpEntity.Empty,
              protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
      OHttpRequest(HttpMethods.GET, url, headers, entity, protocol)
  }

  object POST {

    type KeyValuePair = (String, String)

    def apply(url: OHttpUrl,
              headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
              entity: RequestEntity = HttpEntity.Empty,
              protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
      OHttpRequest(HttpMethods.POST, url, headers, entity, protocol)

    object Form {
      def apply(url: OHttpUrl,
                query: Seq[KeyValuePair],
                headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
        // The pairs become a url-encoded form entity through Uri.Query, which keeps duplicate keys
        // in their given order.
        OHttpRequest(HttpMethods.POST, url, headers, FormData(akka.http.scaladsl.model.Uri.Query(query: _*)).toEntity, protocol)
    }

    def fromFile(url: OHttpUrl,
                 file: Path,
                 mediaType: Option[MediaType] = None,
                 headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                 protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
      // The entity streams from the path when it is sent instead of loading the file first; its
      // type comes from mediaType, or else from probing the file.
      OHttpRequest(HttpMethods.POST, url, headers, HttpEntity.fromPath(getContentType(mediaType, Some(file)), file), protocol)

    def fromData(url: OHttpUrl,
                 bytes: ByteString,
                 mediaType: MediaType,
                 headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                 protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
      // An open-charset media type such as text/plain gets no charset parameter here, because the
      // bytes are already encoded.
      OHttpRequest(HttpMethods.POST, url, headers, HttpEntity(getContentType(Some(mediaType)), bytes), protocol)

    def fromString(url: OHttpUrl,
                   string: String,
                   mediaType: MediaType,
                   charset: Charset = StandardCharsets.UTF_8,
                   headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                   protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest = {
      // An open-charset type names the charset that encodes the string.
      val contentType = mediaType match {
        // Only open-charset types carry the charset, so text/plain with ISO-8859-1 gives
        // text/plain; charset=ISO-8859-1, matching the encoding below; other types keep their own
        // charset rules.
        case m: MediaType.WithOpenCharset => ContentType(m, HttpCharset.custom(charset.name))
        case m => getContentType(Some(m))
      }
      // The string is always encoded with charset, even when the content type names no charset or
      // names a fixed one.
      OHttpRequest(HttpMethods.POST, url, headers, HttpEntity(contentType, ByteString(string, charset)), protocol)
    }

    def fromSource(url: OHttpUrl,
                   source: Source[ByteString, Any],
                   mediaType: MediaType,
                   headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                   protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
      // Builds a chunked entity, since the length of the source is unknown before it runs.
      OHttpRequest(HttpMethods.POST, url, headers, HttpEntity(getContentType(Some(mediaType)), source), protocol)

    object Multipart {
      def fromFile(url: OHttpUrl,
                   fieldName: String,
                   file: Path,
                   mediaType: Option[MediaType] = None,
                   headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                   protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
        OHttpRequest(HttpMethods.POST, url, headers, akka.http.scaladsl.model.Multipart.FormData.fromPath(fieldName, getContentType(mediaType, Some(file)), file).toEntity(), protocol)

      def fromSource(url: OHttpUrl,
                     fieldName: String,
                     source: Source[ByteString, Any],
                     mediaType: MediaType,
                     headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                     protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest = {
        // No file is passed, so the media type alone decides the content type and a type that
        // matches none of the cases throws.
        val contentType = getContentType(Some(mediaType), None)
        // The part has no declared length, so its bytes are sent as the source emits them.
        val bodyPartEntity = HttpEntity.IndefiniteLength(contentType, source)
        OHttpRequest(HttpMethods.POST, url, headers, akka.http.scaladsl.model.Multipart.FormData(BodyPart(fieldName, bodyPartEntity)).toEntity(), protocol)
      }

      def fromInputStream(url: OHttpUrl,
                          fieldName: String,
                          ins: InputStream,
                          mediaType: MediaType,
                          headers: scala.collection.immutable.Seq[HttpHeader] = Nil,
                          protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): OHttpRequest =
        // The factory hands back the same ins on every call, so that stream supplies its data only
        // once, when the entity is first consumed.
        fromSource(url, fieldName, StreamConverters.fromInputStream(() => ins), mediaType, headers, protocol)
    }

  }

}

/**
 * Read-only view over an HttpRequest plus the OHttpUrl it was built from; the method, headers,
 * entity and protocol are all taken from httpRequest.
 */
trait OHttpRequest {

  def httpRequest: HttpRequest

  def url: OHttpUrl

  def method: HttpMethod = httpRequest.method

  def headers: scala.collection.immutable.Seq[HttpHeader] = httpRequest.headers

  def entity: RequestEntity = httpRequest.entity

  def protocol: HttpProtocol = httpRequest.protocol

  /**
   * Appends after the existing headers without merging, so a header name already present ends up
   * twice.
   */
  def addHeaders(hs: HttpHeader*): OHttpRequest = replaceHeaders(headers ++ hs)

  def replaceHeaders(newHeaders: scala.collection.immutable.Seq[HttpHeader]): OHttpRequest =
    // Goes back through the factory, keeping the same url and every other part of the request.
    OHttpRequest(method, url, newHeaders, entity, protocol)

  def replaceEntity(newEntity: RequestEntity): OHttpRequest =
    OHttpRequest(method, url, headers, newEntity, protocol)

  /**
   * Final, so every request type is sent through the client's makeRequest in the same way.
   */
  final def >>(client: OHttpClient): Future[OHttpResponse] = client.makeRequest(this)

}

/**
 * Default implementation produced by every factory above.
 */
case class WrappedHttpRequest(httpRequest: HttpRequest, url: OHttpUrl) extends OHttpRequest
