package MeldaRel

import java.io.{ByteArrayOutputStream, File, PrintWriter}
import org.junit.Assert._

/** Builds test programs and runs them through the parser, the checker, the translator and Main. */
object TestPrograms {

  def method(body: String, pre: String = "True", post: String = "True", name: String = "main", args: String = ""): String =
    s"method $name($args) requires $pre ensures $post { $body }\n"

  def parse(text: String): Program = {
    val result = TryParsing.parseInput(text)
    assertTrue(result.toString, result.successful)
    result.get
  }

  def check(text: String): Checker = {
    val checker = new Checker()
    checker.checkAST(parse(text))
    checker
  }

  /** The translator after a translation of text, which must pass the checker. */
  def translate(text: String): Translator = {
    val checker = check(text)
    assertEquals("", checker.problemOutput)
    val translator = new Translator()
    val translated = translator.translateProgram(checker.root, checker.ThreadTokens, checker.MethodDecls, "test.rsl")
    assertEquals(translator.problemOutput, translated, translator.problemOutput.isEmpty)
    translator
  }

  /** The Viper text of a program that translates. */
  def viper(text: String): String = {
    val translator = translate(text)
    assertEquals("", translator.problemOutput)
    _root_.viper.silver.ast.pretty.FastPrettyPrinter.pretty(translator.resultRoot)
  }

  def file(text: String): String = {
    val f = File.createTempFile("meldarel", ".rsl")
    f.deleteOnExit()
    val writer = new PrintWriter(f)
    writer.write(text)
    writer.close()
    f.getAbsolutePath
  }

  /** What Main prints for the given options. */
  def run(args: String*): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { Main.main(args.toArray) }
    out.toString
  }

  def assertContains(text: String, parts: String*): Unit =
    for (p <- parts) assertTrue("missing <" + p + "> in\n" + text, text.contains(p))
}
