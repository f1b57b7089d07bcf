package MeldaRel

/**
  * Atomic load or the read part of a RMW.
  *
  * @param source source (address)
  * @param target target (read value)
  */
case class AtomicRead(source: HeapLoc, target: LocalVar, synchronizes: Boolean) extends Stm
