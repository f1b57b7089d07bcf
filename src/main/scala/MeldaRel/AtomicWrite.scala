package MeldaRel

/**
  * Atomic store or write part of a RMW.
  *
  * @param target target (address)
  * @param value  value
  */

case class AtomicWrite(target: HeapLoc, value: Exp, synchronizes: Boolean) extends Stm
