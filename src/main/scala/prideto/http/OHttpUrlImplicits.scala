/*
 * Adds implicit conversions from strings and akka Uri values to OHttpUrl, plus url, http and https
 * string interpolators that splice their arguments into the literal text and parse the result.
 */
package prideto.http

import akka.http.scaladsl.model.Uri

trait OHttpUrlImplicits {

  implicit class OHttpUrlFromString(val str: String) {
    def toUrl = OHttpUrl(str)
  }

  implicit class OHttpUrlFromUri(val uri: Uri) {
    def toUrl = OHttpUrl(uri)
  }

  implicit class OHttpUrlSC(val sc: StringContext) {

    /**
     * StringContext always has one more part than args, so each pi.next() has an element.
     */
    private def _construct(scheme: Option[String], args: Seq[Any]): OHttpUrl = {
      val pi = sc.parts.iterator
      val ai = args.iterator
      val sb = new StringBuilder(pi.next())
      while(ai.hasNext) {
        // Each argument is appended as its string form, with no escaping.
        sb.append(ai.next())
        sb.append(pi.next())
      }
      // For example, http"host/$p" with p = 7 builds "host/7" and parses it with the scheme
      // "http".
      scheme match {
        case Some(scheme) => OHttpUrl.parseUrl(scheme, sb.toString())
        case None => OHttpUrl.parseUrl(sb.toString())
      }
    }

    def url(args: Any*): OHttpUrl = _construct(None, args)

    def http(args: Any*): OHttpUrl = _construct(Some("http"), args)

    def https(args: Any*): OHttpUrl = _construct(Some("https"), args)

  }

}
