/*
 * Groups the client timeouts; each defaults to 30 seconds when omitted.
 */
package prideto.http

import scala.concurrent.duration._

case class TimeoutSettings(
    connecting: FiniteDuration = 30 seconds,
    idle: Duration = 30 seconds,
    receivingBody: FiniteDuration = 30 seconds,
    readingFile: FiniteDuration = 30 seconds
)
