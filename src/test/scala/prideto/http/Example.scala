package prideto.http

import prideto.http.OHttpRequest.GET

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Gets the URL given as the argument and prints the status, the content type and the body.
 */
object Example {

  def main(args: Array[String]): Unit = args match {
    case Array(url) =>
      val ohttp = OHttpSystem()
      import ohttp._
      try {
        val response = Await.result(GET(OHttpUrl(url)) >> OHttpClient(), 30.seconds)
        println(response.status)
        println(response.contentType)
        println(response.utf8String)
      } finally shutdown()
    case _ => println("usage: Example URL")
  }

}
