package prideto.http

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import scala.collection.immutable.BitSet

/**
 * Percent-encoding of URL parts and OAuth parameters (RFC 3986, as RFC 5849 requires): every UTF-8
 * byte outside a code table is written as %XX in upper case.
 */
object ParameterCodec {

  private[this] val unreserved = ('A' to 'Z') ++ ('a' to 'z') ++ ('0' to '9') ++ "-._~"

  /**
   * The bytes left as they are: the unreserved characters and those in preserved.
   */
  def createCodeTable(preserved: String): BitSet = BitSet((unreserved ++ preserved).map(_.toInt): _*)

  private[this] val unreservedTable = createCodeTable("")

  def encodeString(s: String, table: BitSet = unreservedTable): String = {
    val sb = new StringBuilder
    s.getBytes(StandardCharsets.UTF_8).foreach { b =>
      val i = b & 0xff
      if (table(i)) sb.append(i.toChar) else sb.append("%%%02X".format(i))
    }
    sb.toString
  }

  /**
   * The reverse of encodeString: each %XX becomes its byte, and the bytes are read as UTF-8.
   */
  def decodeString(s: String): String = {
    val bytes = s.getBytes(StandardCharsets.UTF_8)
    val out = new ByteArrayOutputStream
    var i = 0
    while (i < bytes.length) {
      if (bytes(i) == '%' && i + 2 < bytes.length) {
        out.write(Integer.parseInt(new String(bytes, i + 1, 2, StandardCharsets.US_ASCII), 16))
        i += 3
      } else {
        out.write(bytes(i))
        i += 1
      }
    }
    out.toString(StandardCharsets.UTF_8)
  }

  /**
   * Each pair as encoded key=value, in the given order.
   */
  def renderKeyValues(params: Seq[(String, String)], quote: String = ""): Seq[String] =
    params.map { case (k, v) => encodeString(k) + "=" + quote + encodeString(v) + quote }

  def renderParams(params: Seq[(String, String)], delim: String = "&", quote: String = ""): String =
    renderKeyValues(params, quote).mkString(delim)

}
