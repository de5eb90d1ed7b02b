/*
 * Checks OHttpUrl parsing and rendering, its string interpolators, conversion from Akka Uri, and
 * ParameterCodec encoding. Parsed fields hold decoded text, while rendering percent-encodes them
 * and writes the host in punycode.
 */
package prideto.http

import akka.http.scaladsl.model.Uri
import org.junit.Assert._
import org.junit.Test

class OHttpUrlTest {

  @Test def buildsAndRendersUrls(): Unit = {
    // One URL covers user info, a non-ASCII host, a port, spaces, é and a fragment.
    val url = OHttpUrl("https://user:pw@bücher.example:8443/a b/c?x=1 2&y=é#frag ment")
    val rendered = "https://user:pw@xn--bcher-kva.example:8443/a%20b/c?x=1%202&y=%C3%A9#frag%20ment"
    assertEquals(rendered, url.toString)
    // cutoffPostHierpart drops query and fragment; punycode = false keeps the Unicode host, while
    // the path is still encoded.
    assertEquals("https://user:pw@bücher.example:8443/a%20b/c", url.render(cutoffPostHierpart = true, punycode = false))
    assertEquals(Uri(rendered), url.toUri)
    assertEquals(OHttpUrl("https", "bücher.example", "/a b/c", Some(8443), Some("user:pw"),
      Seq("x" -> "1 2", "y" -> "é"), Some("frag ment")), url)
    // withQuery replaces the whole query, and & inside a value is encoded as %26 so it cannot
    // split the pair.
    assertEquals("https://user:pw@xn--bcher-kva.example:8443/a%20b/c?q=a%26b",
      url.withQuery(Seq("q" -> "a&b")).withFragment(None).toString)
    assertEquals(url, OHttpUrl.parseUrl("https", "user:pw@bücher.example:8443/a b/c?x=1 2&y=é#frag ment"))

    val host = "example.com"
    assertEquals(OHttpUrl("http", host, "/p"), url"http://$host/p")
    assertEquals(OHttpUrl("http", host, "/p"), http"$host/p")
    assertEquals(OHttpUrl("https", host, "/p", Some(8443)), https"$host:8443/p")
    // A string with no scheme gets http.
    assertEquals(OHttpUrl("http", host, "/p"), "example.com/p".toUrl)
    assertEquals(OHttpUrl("http", host, "/p", query = Seq("a" -> "1")), Uri("http://example.com/p?a=1").toUrl)
    val encoded = "http://example.com/a%20b?q=x%26y#f%20g"
    // Conversion from Uri decodes path, query and fragment, and rendering that URL gives the
    // encoded string back.
    assertEquals(OHttpUrl("http", host, "/a b", query = Seq("q" -> "x&y"), fragment = Some("f g")), Uri(encoded).toUrl)
    assertEquals(encoded, Uri(encoded).toUrl.toString)
  }

  @Test def codecEncodesUtf8BytesOutsideItsTable(): Unit = {
    val unreserved = "AZaz09-._~"
    assertEquals(unreserved, ParameterCodec.encodeString(unreserved))
    assertEquals("a%20b%2F%3A%2B%25", ParameterCodec.encodeString("a b/:+%"))
    // The slash table keeps / but still encodes the space and the colon.
    assertEquals("a/b%20c%3A", ParameterCodec.encodeString("a/b c:", OHttpUrl.tablePreservingSlash))
    assertEquals("u:p%2F", ParameterCodec.encodeString("u:p/", OHttpUrl.tablePreservingColon))
    // é, € and the emoji take 2, 3 and 4 UTF-8 bytes, each byte written as %XX.
    assertEquals("%C3%A9%E2%82%AC%F0%9F%98%80", ParameterCodec.encodeString("é€😀"))
    val mixed = "a b&c=é€😀%+"
    assertEquals(mixed, ParameterCodec.decodeString(ParameterCodec.encodeString(mixed)))
    assertEquals(Seq("b%20c=1", "a=%26"), ParameterCodec.renderKeyValues(Seq("b c" -> "1", "a" -> "&")))
    // Pair order is kept, not sorted; each value is wrapped in the quote and pairs are joined by
    // the delimiter.
    assertEquals("b%20c=\"1\",a=\"%26\"", ParameterCodec.renderParams(Seq("b c" -> "1", "a" -> "&"), ",", "\""))
  }

  @Test def parseBranches(): Unit = {
    // A bare host defaults to http with an empty path.
    assertEquals(OHttpUrl("http", "host", ""), OHttpUrl("host"))
    assertEquals(OHttpUrl("ftp", "host", "/x", Some(21), Some("u:p")), OHttpUrl("ftp://u:p@host:21/x"))
    // The fragment starts after the last #, so an earlier # stays in the query value.
    assertEquals(OHttpUrl("http", "h", "/p", query = Seq("q" -> "1#a"), fragment = Some("c")), OHttpUrl("http://h/p?q=1#a#c"))
    // Each pair splits at its first =; a key alone gets an empty value.
    assertEquals(Seq("a" -> "b=c", "d" -> ""), OHttpUrl("http://h/?a=b=c&d").query)
    assertEquals(Some("f?x@y"), OHttpUrl("http://h/p#f?x@y").fragment)
    assertEquals(OHttpUrl("http", "h", "/a@b"), OHttpUrl("http://h/a@b"))
    // A scheme not followed by // is rejected with IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => OHttpUrl("http:/x"))
    // An empty pair between two & is rejected too.
    assertThrows(classOf[IllegalArgumentException], () => OHttpUrl("http://h/?a&&b"))
    // A non-numeric port fails while being read as a number.
    assertThrows(classOf[NumberFormatException], () => OHttpUrl("http://h:port/"))
  }

}
