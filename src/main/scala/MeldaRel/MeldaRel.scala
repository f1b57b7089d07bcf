package MeldaRel



/**
 * This class has no members, and nothing uses it.
 */
class MeldaRel {

}
