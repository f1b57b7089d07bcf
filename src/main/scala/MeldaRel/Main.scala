/*
 * Command-line entry point that picks an action from the first argument: pretty-printing or
 * verifying one input file, or verifying or timing every file in the InputExamples resource
 * directory. Every action goes through doTranslation, which reads the file, parses it with
 * TryParsing, checks it with Checker and translates it with Translator into a Viper program.
 * doTranslation returns null at the first stage that fails, and each caller then skips output or
 * verification. Verification uses Carbon, and its result is reported as success or as a list of
 * errors.
 */
package MeldaRel

import java.io._
import viper.silver.ast.{HasIdentifier}
import viper.silver.verifier.{Success, Failure}
import viper.silver.ast.pretty._
import org.apache.commons.lang3.SystemUtils

object Main extends App {

    //The different things that this project can do
    val helpString = "Try on of these:\n   -prettyprint <outputpath> <inputpath> \n   -verify <inputpath>\n   -runTests\n   -timeTests\n   -timeTests <outputpath>"
    // Exiting here with status 1 keeps args(0) below from throwing on an empty argument array.
    if(args.isEmpty){
        println("You need to specify an option.\n"+helpString)
        sys.exit(1)
    }
    
    val optioninput = args(0)
    optioninput match {
        case "-prettyprint" => {
            //PrettyPrinting
            if(!new java.io.File(args(args.length-1)).exists){
                println("You need to specify a valid input path.\n"+helpString)
                sys.exit(1)
            }
            // The input path is always the last argument, and prettyprint writes to args(1), as in
            // "-prettyprint out.vpr in.rsl". Without an output path args(1) is the input path, which
            // must not be overwritten.
            val inputPath = args(args.length-1)
            // With only an option and an input path, this prints the message and the app ends
            // without calling sys.exit.
            if(args.length < 3){
                println("You need to specify an output path.\n"+helpString)
            }else{
                prettyprint(args(1), inputPath)
            }
        }
        case "-verify" => {
            //Verification
            if(!new java.io.File(args(args.length-1)).exists){
                println("You need to specify a valid input path.\n"+helpString)
                sys.exit(1)
            }
            // Only the first and last arguments are read, so any arguments between them are
            // ignored.
            val inputPath = args(args.length-1)
            verify(inputPath)  
        }
        case "-runTests" => {
            runTests()
        }
        case "-timeTests" => {
            // With no second argument the timings are only printed; otherwise args(1) is the file
            // they are also written to.
            if(args.length==1){
                timeTests(None)
            }else{
                timeTests(Some(args(1)))
            }
        }
        case _ => {println(optioninput + " is not a supported option.\n "+helpString)}
    }

    /**
     * Translation problems are printed; the file at outputpath is created or overwritten only when
     * translation succeeds.
     */
    def prettyprint(outputpath: String, inputPath: String){
        val prog = doTranslation(inputPath, true)

        //Wenn das ein gültiges Programm ist geben wir es ordentlich formattiert aus
        if(prog != null){
            val writer = new PrintWriter(new File(outputpath))
            val pretty = FastPrettyPrinter.pretty(prog)
            writer.write(pretty)
            writer.close()
        }
    }

    def verify(inputPath: String){
        val prog = doTranslation(inputPath, true)

        if(prog != null){
            // A fresh verifier is created for each call; it is started, then configured, then
            // given the program.
            val carb = new viper.carbon.CarbonVerifier()
            carb.start()
            // The tool paths are relative to the working directory. Boogie gets ".exe" everywhere
            // but macOS, and z3 only on Windows, so on Linux they become "Boogie.exe" and "z3".
            // The program itself is passed to verify directly rather than read from a file.
            carb.parseCommandLine(List("--boogieExe", "dependencies/boogie/Binaries/Boogie" + (if (SystemUtils.IS_OS_MAC) "" else ".exe"), "--z3Exe", "dependencies/z3/bin/z3" + (if (SystemUtils.IS_OS_WINDOWS) ".exe" else ""), "dummy_filename"))
            val result = carb.verify(prog)
            
            result match {
                case Success => println(result)
                case Failure(errors) => {
                    println(s"Verification failed with ${errors.size} errors:\n  ")
                    for(e <- errors){
                        // Each error shows its id and message, then the identifier of its position
                        // when that position carries one, else "unknown".
                        print("[" + e.fullId + "]" + e.readableMessage + "\n" + "   The input statement was ")
                        e.pos match {
                            case id: HasIdentifier => print(id.id + "\n")
                            case _ => print("unknown" + "\n")
                        }
                    }
                    print("\n  ")
                }
            }
        }
    }

    def runTests() {
        // If the resource is absent, url is null and File("") does not exist, so the else branch
        // reports it. URI.getPath decodes escapes such as %20 in the resource path.
        val url = getClass.getResource("/InputExamples")
        val dir = new File(if (url == null) "" else new java.net.URI(url.getPath).getPath)
        if (dir.exists && dir.isDirectory) {
            // Subdirectories are skipped, and files are processed in whatever order listFiles
            // returns them.
            for(file <- dir.listFiles.toIterator if file.isFile){
                println("\n=== Verifying input file " + file.getName + " ===")
                verify(file.getAbsolutePath)
            }
        } else {
            println("Couldn't find InputExamples directory.")
        }
    }

    def timeTests(outputPath: Option[String]) {
        val url = getClass.getResource("/InputExamples")
        val dir = new File(if (url == null) "" else new java.net.URI(url.getPath).getPath)
        if (dir.exists && dir.isDirectory) {
            // Collects the same text that is printed so that it can be written to the output file
            // after all files are done.
            val outputBuilder = StringBuilder.newBuilder
            for(file <- dir.listFiles.toIterator if file.isFile){
                val fileString = "\n===\nFile: " + file.getName
                outputBuilder.append(fileString + "\n")
                println(fileString)
                val inputPath = file.getAbsolutePath

                // Wall-clock milliseconds are converted to seconds, e.g. 1500 ms gives 1.5s. This
                // span includes reading, parsing and checking, since doTranslation does all of
                // them.
                var starttime = System.currentTimeMillis()
                // Passing false keeps problem reports out of the timing output.
                val prog = doTranslation(inputPath, false)
                var stoptime = System.currentTimeMillis()
                val translationTime: Double = (stoptime-starttime)/1000d
                val ttString = "Translation Time: " + translationTime + "s"
                outputBuilder.append(ttString+"\n")
                println(ttString)

                if(prog == null){
                    val trFailed = "Translation failed."
                    outputBuilder.append(trFailed+"\n")
                    println(trFailed)
                }else{ 
                    // Unlike verify(), no command-line options are passed to this verifier before
                    // it runs.
                    val carb = new viper.carbon.CarbonVerifier()
                    carb.start()
                    // Only the verify call is timed; creating and starting the verifier is
                    // excluded.
                    starttime = System.currentTimeMillis()
                    val result = carb.verify(prog)
                    stoptime = System.currentTimeMillis()
                    val verifTime: Double = (stoptime-starttime)/1000d
                    val vtString = "Verification Time: " + verifTime + "s"
                    outputBuilder.append(vtString + "\n")
                    println(vtString)

                    val verRes = result match {
                        case Success => {
                            "Verification succeeded."
                        }
                        case Failure(_) => {
                            "Verification failed."
                        }
                    }
                    outputBuilder.append(verRes+"\n")
                    println(verRes)
                }
            }
            // The file is written once, after every input has been processed.
            outputPath match {
                case Some(x) => {
                    val writer = new PrintWriter(new File(x))
                    writer.write(outputBuilder.toString)
                    writer.close()
                }
                case None => //Do Nothing
            }
        } else {
            println("Couldn't find InputExamples directory.")
        }
    }

    /**
     * Returns the translated program, or null when parsing, checking or translation fails;
     * outputProblems decides whether the failure is printed.
     */
    private def doTranslation(inputPath: String, outputProblems: Boolean) : viper.silver.ast.Program = {
        val source = scala.io.Source.fromFile(inputPath)
        // The finally clause closes the source even if reading fails.
        val actualTestInput = try source.mkString finally source.close()
        val parseres = TryParsing.parseInput(actualTestInput)
        if(parseres.successful){ //If we can parse the input
            val ast = parseres.get
            val checker = new MeldaRel.Checker()
            val successfulCheck = checker.checkAST(ast)
            if(successfulCheck){ //If it passes all checks
                val translator = new MeldaRel.Translator()
                // The translator takes root, ThreadTokens and MethodDecls from the checker, so
                // checkAST must run first to fill them.
                val successfulTranslation = translator.translateProgram(checker.root, checker.ThreadTokens, checker.MethodDecls, inputPath)
                if(successfulTranslation){ //If we can translate it we return the result
                    translator.resultRoot
                }else{  
                    //We couldn't translate the program successfully       
                    if(outputProblems){
                        println("A problem was found while attempting to translate:")
                        println(translator.problemOutput)
                    }
                    null
                }
            }else{
                //We couldn't check the program successfully
                if(outputProblems){
                    println("A problem was found during checking:\n" + checker.problemOutput+"\n")
                }   
                null
            }
        }else{ 
            //We couldn't parse the program successfully
            if(outputProblems){
                println("Parsing failed:\n")
                println(parseres)
            }
            null
        }
    }
}
