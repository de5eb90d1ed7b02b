/*
 * Bundles the actor system, materializer and client settings needed for requests and exposes them
 * as implicits. The companion creates whatever is missing, and withSettings reuses the existing
 * system and materializer. Shutdown closes connection pools first, then stops the materializer and
 * actor system.
 */
package prideto.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer

object OHttpSystem {
  /**
    * Builds an [[prideto.http.OHttpSystem]], creating whatever is not given.
    */
  def apply(system: Option[ActorSystem] = None,
            materializer: Option[ActorMaterializer] = None,
            clientSettings: Option[OHttpClientSettings] = None)
  : OHttpSystem = {
    val _system = system.getOrElse(ActorSystem("prideto-http"))
    // Both defaults are built from _system, so they share the same actor system.
    val _materializer = materializer.getOrElse(ActorMaterializer()(_system))
    val _settings = clientSettings.getOrElse(OHttpClientSettings()(_system))

    new OHttpSystem()(_system, _materializer, _settings)
  }
}

/**
  * Provides everything needed in order to do the http requests.
  */
final class OHttpSystem()(implicit val actorSystem: ActorSystem,
                          implicit val materializer: ActorMaterializer,
                          implicit val clientSettings: OHttpClientSettings) {
  implicit val executionContext = materializer.executionContext

  /**
    * Copies the current [[prideto.http.OHttpSystem]] with different/new settings.
    */
  def withSettings(newSettings: OHttpClientSettings): OHttpSystem = {
    OHttpSystem(Some(actorSystem), Some(materializer), Some(newSettings))
  }

  def shutdown(): Unit = {
    Http(actorSystem).shutdownAllConnectionPools()
      .onComplete { _ =>
        materializer.shutdown()
        actorSystem.terminate()
      }
  }
}
