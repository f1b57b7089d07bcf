/*
 * Named local variable, usable both as Exp and SimpleExp.
 */
package MeldaRel

case class LocalVar(name:String) extends Exp with SimpleExp
