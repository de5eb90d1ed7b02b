package prideto

/**
  * How to import:
  *
  *   import prideto.http._
  */
package object http extends http.OHttpUrlImplicits
  with OHttpImplicitConversions {

}
