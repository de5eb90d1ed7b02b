/*
 * Parses URL strings or akka Uri values into an immutable OHttpUrl and renders them back to text.
 * Parsing peels the string apart in a fixed order: scheme, then fragment, query and user info, and
 * finally host, port and path. Rendering joins the parts again, percent-encoding user info, path,
 * query and fragment through ParameterCodec, and can pass the host through IDN.toASCII. Both
 * toString and toUri render with punycode and keep the query and fragment.
 */
package prideto.http

import akka.http.scaladsl.model.Uri

import java.net.IDN

import scala.collection.immutable.ArraySeq

/**
 * Fields hold unencoded text, and encoding happens only in render. afterAuthority is the path with
 * its leading '/', or "" when the URL has no path.
 */
case class OHttpUrl(scheme: String, host: String, afterAuthority : String, portOption : Option[Int] = None,
                    userInfo : Option[String] = None, query: Seq[(String,String)] = Nil, fragment : Option[String] = None) {

  def withQuery(newQuery : Seq[(String,String)]) = copy(query = newQuery)

  def withFragment(newFragment : Option[String]) = copy(fragment = newFragment)

  /**
   * An empty query yields "" even when withDelim is true, so no bare '?' is rendered.
   */
  def renderQuery(withDelim : Boolean) = if(query.isEmpty) "" else (if(withDelim) "?" else "") + ParameterCodec.renderParams(query)
  def renderFragment(withDelim: Boolean) = fragment match {
    case Some(frag) => (if (withDelim) "#" else "") + ParameterCodec.encodeString(frag)
    case None => ""
  }

  def renderUserInfo(withDelim : Boolean) = userInfo match {
    // User info is encoded with the table built from ":", not the default table used for the
    // fragment.
    case Some(ui) => ParameterCodec.encodeString(ui, OHttpUrl.tablePreservingColon) + (if(withDelim) "@" else "")
    case None => ""
  }

  def renderPort(withDelim : Boolean) = portOption match {
    case Some(p) => (if(withDelim) ":" else "") + p.toString
    case None => ""
  }

  def renderHost(punycode : Boolean) = if(punycode) IDN.toASCII(host) else host

  def render(cutoffPostHierpart : Boolean, punycode : Boolean) = {
    // The scheme and the port are never encoded. If cutoffPostHierpart is true, output stops after
    // the path, so the query and fragment are dropped.
    scheme + "://" + renderUserInfo(withDelim = true) + renderHost(punycode) + renderPort(withDelim = true) +
      ParameterCodec.encodeString(afterAuthority, OHttpUrl.tablePreservingSlash) + (
      if(cutoffPostHierpart) "" else renderQuery(withDelim = true) + renderFragment(withDelim = true)
      )
  }

  /** Converts this to Uri. In the process punycode and percent encoding is applied. */
  def toUri : Uri = Uri(render(false, true))

  override def toString: String = render(false, true)

}

object OHttpUrl {

  final val tablePreservingColon = ParameterCodec.createCodeTable(":")
  final val tablePreservingSlash = ParameterCodec.createCodeTable("/")

  final val DefaultScheme = "http"

  def apply(urlStr : String) : OHttpUrl = parseUrl(urlStr)

  /**
   * A Uri is already percent-encoded, so each part is decoded after the split, as render encodes
   * it again.
   */
  def apply(uri : Uri) : OHttpUrl = {
    import ParameterCodec.decodeString
    val url = parseUrl(uri.toString())
    url.copy(afterAuthority = decodeString(url.afterAuthority), userInfo = url.userInfo.map(decodeString),
      query = url.query.map { case (k, v) => (decodeString(k), decodeString(v)) }, fragment = url.fragment.map(decodeString))
  }

  def parseUrl(urlStr : String) : OHttpUrl = {
    val (scheme, afterScheme) = extractScheme(urlStr)
    parseUrl(scheme, afterScheme)
  }

  /**
   * Order matters. The fragment is cut first and the query second, so a '?' or '@' inside them is
   * never read as part of the authority. '@' is then searched only in what is left before the first '/'.
   */
  def parseUrl(scheme : String, afterScheme : String) : OHttpUrl = {
    val (fragment, beforeFrag) = extractFragment(afterScheme)
    val (query, hierpart) = extractQuery(beforeFrag)
    val (userInfo, afterUserInfo) = extractUserInfo(hierpart)
    val (host, portOption, afterAuthority) = extractHostAndPort(afterUserInfo)
    OHttpUrl(scheme, host, afterAuthority, portOption, userInfo, query, fragment)
  }

  /**
   * With no ':' at all, or with a port number after the first ':', the whole string stays and the
   * scheme becomes "http". After the ':', a leading "//" is stripped, while a single '/' is rejected.
   */
  def extractScheme(us : String) : (String, String) = {
    val (scheme, afterSchemeWithDelim) = us.indexOf(':') match {
      case -1 => return (DefaultScheme, us) //early return
      // For example, "localhost:8080/x" has a digit after ':', so the whole string is kept as the
      // remainder with scheme "http".
      case  n if us.lift(n + 1).exists(_.isDigit) => return (DefaultScheme, us) // a port, not a scheme
      case  n => us.splitAt(n)
    }

    val afterScheme = afterSchemeWithDelim.tail
    val strippedStr = afterScheme(0) match {
      case '/' if afterScheme(1) == '/' => afterScheme.substring(2)
      case '/' => throw new IllegalArgumentException("Invalid URL format.")
      case _   => afterScheme
    }
    (scheme, strippedStr)
  }

  /**
   * The last '#' is used, so "a#b#c" yields the fragment "c" and leaves "a#b".
   */
  def extractFragment(us : String) : (Option[String], String) = us.lastIndexOf('#') match {
    case -1 => (None, us)
    case  n =>
      val (beforeFrag, fragWithDelim) = us.splitAt(n)
      (Some(fragWithDelim.tail), beforeFrag)
  }

  /**
   * The first '?' is used, so any later '?' stays inside the query text.
   */
  def extractQuery(us : String) : (Seq[(String, String)], String) = us.indexOf('?') match {
    case -1 => (Nil, us)
    case  n =>
      val (hierpart, queryWithDelim) = us.splitAt(n)
      (parseQuery(queryWithDelim.tail), hierpart)
  }

  /**
   * Only the text before the first '/' is searched. For "u:p@h/a@b", the '@' at index 3 gives user
   * info "u:p" and the remainder "h/a@b".
   */
  def extractUserInfo(us : String) : (Option[String], String)  = us.takeWhile(_ != '/').indexOf('@') match {
    case -1  => (None, us)
    case end =>
      val (userInfo, afterUserInfoWithDelim) = us.splitAt(end)
      (Some(userInfo), afterUserInfoWithDelim.tail)
  }

  def extractHostAndPort(us : String) : (String, Option[Int], String)  = {
    val (hostAndPort, afterAuthority) = us.indexOf('/') match {
      case -1  => (us, "")
      case end => us.splitAt(end)
    }
    // The port is whatever follows the last ':'. For "h:81/p", this gives host "h", port Some(81)
    // and path "/p". A non-numeric or empty port makes toInt throw NumberFormatException.
    val (host, portOption) = hostAndPort.lastIndexOf(':') match {
      case -1 => (hostAndPort, None)
      case startOfPort =>
        val (host, portWithDelim) = hostAndPort.splitAt(startOfPort)
        (host, Some(portWithDelim.tail.toInt))
    }
    (host, portOption, afterAuthority)
  }

  def parseKeyValue(keyValue : String) : (String, String) = {
    // An empty pair, as in "a=1&&b", is rejected. String.split drops trailing empty pieces, so
    // "a=1&" passes.
    if(keyValue.isEmpty) throw new IllegalArgumentException("Invalid URL format.")
    keyValue.indexOf('=') match {
      // A key with no '=' gets the value "". Only the first '=' splits, so "a=b=c" becomes ("a",
      // "b=c").
      case -1 => (keyValue, "")
      case n =>
        val (k, v) = keyValue.splitAt(n)
        (k, v.tail)
    }
  }

  def parseQuery(query : String) : Seq[(String, String)] = {
    if(query.isEmpty) Nil
    else ArraySeq.unsafeWrapArray(query.split('&').map(parseKeyValue))
  }

}
