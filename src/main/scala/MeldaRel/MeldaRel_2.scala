package MeldaRel



/**
 * This class has no members, and nothing shown uses it.
 */
class MeldaRel_2 {

}
