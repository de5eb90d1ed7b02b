/*
 * Builds requests with OHttpRequest and its POST helpers and sends them to TestServer.echo, which
 * returns the body and reports the method, URI and headers it received. Tests cover adding and
 * replacing headers, entity replacement, conversion from an Akka HttpRequest, form, string, byte,
 * file and streamed bodies, multipart uploads, and each branch of getContentType.
 */
package prideto.http

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, HttpEntity, HttpMethods, HttpRequest, MediaTypes}
import akka.http.scaladsl.model.headers.RawHeader
import akka.stream.scaladsl.Source
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test
import prideto.http.OHttpRequest.{GET, POST}
import prideto.http.TestServer._
import prideto.http.TestServer.ohttp._

class OHttpRequestTest {

  val client = OHttpClient()
  /**
   * The echo server binds once per test-class instance; the URL carries a=1 in its query.
   */
  val url = OHttpUrl(s"http://127.0.0.1:${bind(echo)}/echo?a=1")

  /**
   * The .get throws NoSuchElementException when the echo lacks the named header.
   */
  def header(response: OHttpResponse, name: String) = response.headers.find(_.is(name)).get.value

  @Test def buildsRequests(): Unit = {
    // addHeaders appends rather than replaces, so both X-A values are sent, in order.
    val put = OHttpRequest(HttpMethods.PUT, url, List(RawHeader("X-A", "1")))
      .addHeaders(RawHeader("X-A", "2")).replaceEntity(HttpEntity("hi"))
    val echoed = await(client(put))
    assertEquals("PUT", header(echoed, "x-method"))
    assertEquals(Seq("X-A: 1", "X-A: 2"), requestHeaders(echoed).filter(_.startsWith("X-")))
    assertEquals("hi", echoed.utf8String)

    // replaceHeaders discards the earlier X-A entirely.
    val replaced = await(GET(url, List(RawHeader("X-A", "1"))).replaceHeaders(List(RawHeader("X-B", "2"))) >> client)
    assertEquals(Seq("X-B: 2"), requestHeaders(replaced).filter(_.startsWith("X-")))
    assertEquals("POST", header(await(client(POST(url))), "x-method"))

    // An Akka HttpRequest converts implicitly; its URL must equal the original and echo back as
    // the same string.
    val fromAkka: OHttpRequest = HttpRequest(uri = url.toUri)
    assertEquals(url, fromAkka.url)
    assertEquals(url.toString, header(await(client(fromAkka)), "x-uri"))
  }

  @Test def postsBodies(): Unit = {
    // Repeated keys stay as separate pairs, and a space is form-encoded as +.
    val form = await(client(POST.Form(url, Seq("a" -> "1", "a" -> "2 3"))))
    assertEquals(ContentTypes.`application/x-www-form-urlencoded`, form.contentType)
    assertEquals("a=1&a=2+3", form.utf8String)

    // Under ISO-8859-1, é is the single byte 0xe9, and that charset is named in the content type.
    val latin = await(client(POST.fromString(url, "é", MediaTypes.`text/plain`, StandardCharsets.ISO_8859_1)))
    assertEquals(ByteString(0xe9.toByte), latin.data)
    assertEquals(MediaTypes.`text/plain` withCharset HttpCharsets.`ISO-8859-1`, latin.contentType)

    val data = await(client(POST.fromData(url, ByteString(1, 2), MediaTypes.`application/octet-stream`)))
    assertEquals((ContentTypes.`application/octet-stream`, ByteString(1, 2)), (data.contentType, data.data))

    val file = Files.createTempFile("body", ".txt")
    Files.write(file, "from file".getBytes)
    // With no media type given, the .txt extension yields text/plain.
    val probed = await(client(POST.fromFile(url, file)))
    assertEquals(("text/plain", "from file"), (probed.contentType.mediaType.toString, probed.utf8String))
    assertEquals(MediaTypes.`application/json`, await(client(POST.fromFile(url, file, Some(MediaTypes.`application/json`)))).contentType.mediaType)

    // The chunks a and b arrive as the single body ab.
    val streamed = await(client(POST.fromSource(url, Source(List(ByteString("a"), ByteString("b"))), MediaTypes.`application/json`)))
    assertEquals((ContentTypes.`application/json`, "ab"), (streamed.contentType, streamed.utf8String))
  }

  @Test def uploadsMultipart(): Unit = {
    val file = Files.createTempFile("upload", ".txt")
    Files.write(file, "file part".getBytes)
    val uploads = Seq(
      ("doc", "file part", POST.Multipart.fromFile(url, "doc", file)),
      ("src", "source part", POST.Multipart.fromSource(url, "src", Source.single(ByteString("source part")), MediaTypes.`application/json`)),
      ("ins", "stream part", POST.Multipart.fromInputStream(url, "ins", new ByteArrayInputStream("stream part".getBytes), MediaTypes.`text/csv`)))
    for ((field, content, upload) <- uploads) {
      val echoed = await(client(upload))
      assertTrue(echoed.contentType.mediaType.isMultipart)
      // The echoed body is the failure message, so a mismatch shows what was uploaded.
      assertTrue(echoed.utf8String, echoed.utf8String.contains(s"""name="$field"""") && echoed.utf8String.contains(content))
    }
  }

  @Test def contentTypeBranches(): Unit = {
    import OHttpRequest.getContentType
    assertEquals(ContentTypes.`application/octet-stream`, getContentType(Some(MediaTypes.`application/octet-stream`)))
    assertEquals(ContentTypes.`application/json`, getContentType(Some(MediaTypes.`application/json`)))
    // A text type given without a charset stays WithMissingCharset instead of getting one added.
    assertEquals(ContentType.WithMissingCharset(MediaTypes.`text/html`), getContentType(Some(MediaTypes.`text/html`)))
    val png = Files.createTempFile("image", ".png")
    // A given media type wins over the file's .png extension.
    assertEquals(ContentTypes.`application/json`, getContentType(Some(MediaTypes.`application/json`), Some(png)))
    // With neither a media type nor a file there is nothing to go on, so an
    // IllegalArgumentException is expected.
    assertThrows(classOf[IllegalArgumentException], () => getContentType())
    // An extension with no known media type ends in NoSuchElementException.
    assertThrows(classOf[NoSuchElementException], () => getContentType(file = Some(Files.createTempFile("odd", ".unknownext"))))
  }
}
