/*
 * Turns source text into a positioned Program with regex-based combinators, where parseInput
 * succeeds only if the whole text is consumed. The grammar is layered: a program is macros then at
 * least one method, a method body is statements, and statements draw on two parallel expression
 * ladders, one building Exp for code and one building AssertExp for assertions, each running from
 * or down through and, one comparison, sums and products to unary terms. Alternatives separated by
 * | are tried in the order written and the first success wins, so their order decides ambiguous
 * prefixes such as alloc() versus alloc(..)_AR, or Acq with and without a value list. Whitespace
 * between tokens is skipped by RegexParsers.
 */
package MeldaRel

import scala.util.parsing.combinator.RegexParsers

/**
 * Parses a whole input text into a Program. Every node built here is positioned. Heap locations
 * get their flags from the access that names them: [x]_NA and alloc() are non-atomic, the other
 * accesses and alloc(..)_AR are atomic, CAS and alloc(..)_RMW are RMW, and a location named in an
 * assertion is (false, true), which the checker reads as "mode taken from the allocation".
 */
object TryParsing extends RegexParsers {

  /**
   * Words listed here can never be identifiers, local variables or location names, because ident
   * filters them out.
   */
  val keywords = Set("define", "method", "requires", "ensures", "skip", "var", "FenceAcq", "FenceRel",
    "if", "then", "else", "while", "invariant", "alloc", "fork", "join", "CAS", "not", "and", "or",
    "True", "False", "acc", "Init", "Uninit", "Rel", "Acq", "RMWAcq", "Up", "Down")

  def parseInput(text: String): ParseResult[Program] = parseAll(program, text)

  /** A keyword matches only as a whole word, so "iffy" stays an identifier. */
  def kw(word: String): Parser[String] = (word + "(?![A-Za-z0-9_])").r

  def ident: Parser[String] =
    """[A-Za-z_][A-Za-z0-9_]*""".r.filter(!keywords.contains(_)).withFailureMessage("identifier expected")

  /**
   * The optional minus makes "-3" a single literal. A digit string outside the Int range makes
   * toInt throw NumberFormatException instead of failing the parse.
   */
  def int: Parser[Int] = """-?[0-9]+""".r ^^ (_.toInt)

  def localVar: Parser[LocalVar] = positioned(ident ^^ (LocalVar(_)))

  def heapLoc(isAtomic: Boolean, isRMW: Boolean): Parser[HeapLoc] =
    // The flags are fixed by the caller's context, not by anything in the text.
    positioned(ident ^^ (HeapLoc(_, isAtomic, isRMW)))

  /** Binary nodes start where their left operand starts. */
  def chain[T <: Node](operand: Parser[T], ops: (String, (T, T) => T)*): Parser[T] = {
    val build = ops.toMap
    // Word operators such as "or" go through kw, symbols through literal. The fold is
    // left-associative, so "a - b - c" gives Sub(Sub(a, b), c), positioned where a starts.
    operand ~ rep(ops.map(o => if (o._1.head.isLetter) kw(o._1) else literal(o._1)).reduce(_ | _) ~ operand) ^^ {
      case first ~ rest => rest.foldLeft(first) { case (l, op ~ r) => build(op)(l, r).setPos(l.pos) }
    }
  }

  /** At most one comparison; the operators are tried in the order given, so "<=" before "<". */
  def compare[T <: Node](operand: Parser[T], ops: (String, (T, T) => T)*): Parser[T] = {
    val build = ops.toMap
    // A second comparison, as in "a < b < c", is left unconsumed, which makes parseAll fail on
    // that text.
    operand ~ opt(ops.map(o => literal(o._1)).reduce(_ | _) ~ operand) ^^ {
      case l ~ None => l
      case l ~ Some(op ~ r) => build(op)(l, r).setPos(l.pos)
    }
  }

  // Program and methods

  def program: Parser[Program] = positioned(rep(makro) ~ rep1(method) ^^ { case ms ~ ns => Program(ms, ns) })

  def makro: Parser[Macro] = positioned(kw("define") ~> ident ~ assertion ^^ { case n ~ b => Macro(n, b) })

  def method: Parser[Method] = positioned(
    kw("method") ~> ident ~ ("(" ~> repsep(ident, ",") <~ ")") ~ (kw("requires") ~> assertion) ~
      (kw("ensures") ~> assertion) ~ ("{" ~> stms <~ "}") ^^ {
      case n ~ args ~ pre ~ post ~ body => Method(n, args, body, pre, post)
    })

  // Statements

  def stms: Parser[Stm] = positioned(rep1sep(stm, ";") <~ opt(";") ^^ {
    // A lone statement is returned unwrapped, more than one becomes a SeqStm, and a trailing
    // semicolon is accepted.
    case Seq(s) => s
    case ss => SeqStm(ss)
  })

  def stm: Parser[Stm] = positioned(
    kw("skip") ^^^ Skip()
      | kw("var") ~> localVar ^^ (LocDecl(_))
      | kw("FenceAcq") ^^^ FenceAcq()
      | kw("FenceRel") ~> "(" ~> assertion <~ ")" ^^ (FenceRel(_))
      | kw("if") ~> exp ~ (kw("then") ~> block) ~ opt(kw("else") ~> block) ^^ {
      // A missing else branch becomes Skip().
      case c ~ t ~ e => If(c, t, e.getOrElse(Skip()))
    }
      | kw("while") ~> exp ~ (kw("invariant") ~> assertion) ~ block ^^ { case c ~ i ~ b => While(c, b, i) }
      | heapLoc(false, false) <~ (":=" ~ kw("alloc") ~ "(" ~ ")") ^^ (NAAlloc(_))
      | allocAtomic
      | ident ~ (":=" ~> kw("fork") ~> "(" ~> ident) ~ rep("," ~> exp) <~ ")" ^^ {
      case t ~ m ~ args => Fork(t, m, args)
    }
      | localVar ~ (":=" ~> kw("join") ~> "(" ~> ident <~ ")") ^^ { case r ~ t => Join(t, r) }
      | memStm
      | localVar ~ (":=" ~> exp) ^^ { case l ~ e => LocAssign(l, e) })

  def block: Parser[Stm] = "{" ~> stms <~ "}"

  def allocAtomic: Parser[Stm] =
    heapLoc(false, false) ~ (":=" ~> kw("alloc") ~> "(" ~> assertion) ~ (")_AR" | ")_RMW") ^^ {
      // The flags of the location are known only once the suffix is read.
      case x ~ inv ~ mode =>
        // The ")_RMW" suffix sets both the AtomicAlloc flag and the HeapLoc's RMW flag, and the
        // location is rebuilt with its original position.
        val isRMW = mode == ")_RMW"
        AtomicAlloc(HeapLoc(x.name, true, isRMW).setPos(x.pos), isRMW, inv)
    }

  def memStm: Parser[Stm] =
    // Each access mode is a separate alternative; "]_NA" read and write locations get (false,
    // false), all others are atomic.
    localVar ~ (":=" ~> "[" ~> heapLoc(false, false) <~ "]_NA") ^^ { case t ~ x => NARead(x, t) } |
      localVar ~ (":=" ~> "[" ~> heapLoc(true, false)) ~ ("]_Acq" | "]_Rlx") ^^ {
        case t ~ x ~ m => AtomicRead(x, t, m == "]_Acq")
      } |
      ("[" ~> heapLoc(false, false) <~ "]_NA") ~ (":=" ~> exp) ^^ { case x ~ e => NAWrite(x, e) } |
      ("[" ~> heapLoc(true, false)) ~ ("]_Rel" | "]_Rlx") ~ (":=" ~> exp) ^^ {
        case x ~ m ~ e => AtomicWrite(x, e, m == "]_Rel")
      } |
      localVar ~ cas ^^ { case t ~ ((x, o, n, r, w)) => CAS(x, o, n, t, r, w) }

  def cas: Parser[(HeapLoc, Exp, Exp, Boolean, Boolean)] =
    (":=" ~> kw("CAS") ~> "(" ~> heapLoc(true, true)) ~ ("," ~> exp) ~ ("," ~> exp) ~
      (")_" ~> ("AcqRel" | "AcqRlx" | "RlxRel" | "RlxRlx")) ^^ {
      // The first half of the mode gives the read sync and the second the write sync, so "AcqRlx"
      // yields (true, false) and "RlxRel" yields (false, true).
      case x ~ o ~ n ~ mode => (x, o, n, mode.startsWith("Acq"), mode.endsWith("Rel"))
    }

  /** A memory access inside an expression, e.g. (r := [f]_Acq). */
  def memExp: Parser[Exp] = positioned(memStm ^^ {
    case NARead(x, t) => NAReadExp(x, t)
    case AtomicRead(x, t, s) => AtomicReadExp(x, t, s)
    case NAWrite(x, e) => NAWriteExp(x, e)
    case AtomicWrite(x, e, s) => AtomicWriteExp(x, e, s)
    case CAS(x, o, n, t, r, w) => CASExp(x, o, n, t, r, w)
  })

  // Expressions

  def exp: Parser[Exp] = positioned(orExp ~ opt("?" ~> exp ~ (":" ~> exp)) ^^ {
    case c ~ Some(t ~ e) => CondExp(c, t, e)
    case c ~ None => c
  })

  def orExp: Parser[Exp] = chain[Exp](andExp, ("or", Or(_, _)))

  def andExp: Parser[Exp] = chain[Exp](cmpExp, ("and", And(_, _)))

  def cmpExp: Parser[Exp] = compare[Exp](sumExp, ("==", EqCmp(_, _)), ("!=", NEqCmp(_, _)), ("<=", LeCmp(_, _)),
    ("<", LtCmp(_, _)), (">=", GeCmp(_, _)), (">", GtCmp(_, _)))

  def sumExp: Parser[Exp] = chain[Exp](prodExp, ("+", Add(_, _)), ("-", Sub(_, _)))

  def prodExp: Parser[Exp] = chain[Exp](unaryExp, ("*", Mul(_, _)))

  def unaryExp: Parser[Exp] = positioned(
    kw("not") ~> unaryExp ^^ (Not(_))
      | int ^^ (IntLiteral(_))
      | kw("True") ^^^ TrueLit()
      | kw("False") ^^^ FalseLit()
      | localVar
      | "(" ~> memExp <~ ")"
      | "(" ~> exp <~ ")")

  // Assertions

  def assertion: Parser[Assert] = positioned(
    aExp ~ ("=>" ~> assertion) ^^ { case l ~ r => Implication(l, r) }
      | aExp ~ ("?" ~> assertion) ~ (":" ~> assertion) ^^ { case c ~ t ~ e => Conditional(c, t, e) }
      | chain[Assert](atom, ("&&", SepConj(_, _))))

  def assertLoc: Parser[HeapLoc] = heapLoc(false, true)

  def atom: Parser[Assert] = positioned(
    kw("acc") ~> "(" ~> assertLoc <~ ")" ^^ (Access(_))
      | kw("Init") ~> "(" ~> assertLoc <~ ")" ^^ (Init(_))
      | kw("Uninit") ~> "(" ~> assertLoc <~ ")" ^^ (Uninit(_))
      | kw("Rel") ~> "(" ~> assertLoc ~ ("," ~> assertion) <~ ")" ^^ { case x ~ q => Release(x, q) }
      | kw("RMWAcq") ~> "(" ~> assertLoc ~ ("," ~> assertion) <~ ")" ^^ { case x ~ q => RMWAcquire(x, q) }
      | kw("Acq") ~> "(" ~> assertLoc ~ ("," ~> assertion) <~ ")" ^^ { case x ~ q => Acquire(x, q) }
      | kw("Acq") ~> "(" ~> assertLoc ~ ("," ~> assertion) ~
      ("[" ~> rep1sep(positioned(int <~ ":=emp" ^^ (AIntLiteral(_))), ",") <~ opt(",") <~ "]" <~ ")") ^^ {
      case x ~ q ~ vals => AcqWithEmp(x, q, vals)
    }
      | kw("Up") ~> "(" ~> assertion <~ ")" ^^ (Up(_))
      | kw("Down") ~> "(" ~> assertion <~ ")" ^^ (Down(_))
      | aExp
      | "(" ~> assertion <~ ")")

  def aExp: Parser[AssertExp] = chain[AssertExp](aAndExp, ("or", AOr(_, _)))

  def aAndExp: Parser[AssertExp] = chain[AssertExp](aCmpExp, ("and", AAnd(_, _)))

  def aCmpExp: Parser[AssertExp] = compare[AssertExp](aSumExp, ("==", AEqCmp(_, _)), ("!=", ANEqCmp(_, _)),
    ("<=", ALeCmp(_, _)), ("<", ALtCmp(_, _)), (">=", AGeCmp(_, _)), (">", AGtCmp(_, _)))

  def aSumExp: Parser[AssertExp] = chain[AssertExp](aProdExp, ("+", AAdd(_, _)), ("-", ASub(_, _)))

  def aProdExp: Parser[AssertExp] = chain[AssertExp](aUnaryExp, ("*", AMul(_, _)))

  def aUnaryExp: Parser[AssertExp] = positioned(
    kw("not") ~> aUnaryExp ^^ (ANot(_))
      | int ^^ (AIntLiteral(_))
      | kw("True") ^^^ ATrueLiteral()
      | kw("False") ^^^ AFalseLiteral()
      | "*" ~> assertLoc ^^ (Star(_))
      | ident ^^ (ALocalVar(_))
      | "(" ~> aExp <~ ")")
}
