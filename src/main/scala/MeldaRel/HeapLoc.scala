/*
 * Node for a named heap location; both flags are mutable, and case-class equality and hashing
 * include them.
 */
package MeldaRel

case class HeapLoc(name:String, var isAtomic:Boolean, var isRMW:Boolean) extends Node
