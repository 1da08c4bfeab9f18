/*
 * Converts apptest files, whose names end in .ducx-test, -seq, -case or -param, using Converter,
 * and takes the flags postfix, h and preferfile. If the first argument names such a file, only
 * that file is converted. Otherwise the first argument is walked as a directory, and each matching
 * file is converted as a task on a pool of 20 threads. One FunctionNames instance is shared by
 * every Converter.
 */
package com.evnetia.apptest

import groovy.cli.picocli.CliBuilder
import groovy.io.FileType
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class Main {
  static void main(String... args) {
    try {
      convert(args)
    } catch (Exception e) {
      println("conversion failed: ${e.message}")
    }
  }

  static convert(String ... args) {
    def cli = new CliBuilder(name:'apptest-converter')
    cli.postfix(type:boolean, 'postfix sequences and usecases')
    cli.h(type:boolean, 'generate html')
    cli.preferfile(type:boolean, 'prefer filename for function names')
    def options = cli.parse(args)
    args = options.arguments()
    // With no positional arguments, usage is printed and nothing is converted.
    if (args.length < 1) {
      cli.usage()
      return
    }

    def allLongLines = new AtomicInteger()
    def functionNames = new FunctionNames(options.preferfile)
    def firstArg = args.first()
    def apptestFileRegex = ".*\\.ducx-((test)|(seq)|(case)|(param))\$"
    // a single apptest file is converted directly, otherwise the argument is a project directory
    if(firstArg ==~ apptestFileRegex){
      def convertOut
      if( args.length >= 2 ){
        convertOut = args[1]
      } else {
        convertOut = new File(args.first()).parent ?: new File('').absolutePath
      }
      def f = new File( firstArg )
      // Groovy's String minus removes the first occurrence of the output path, so with input
      // "proj/x.ducx-test" and no second argument the output path is "proj" and subPath is
      // "/x.ducx-test".
      def subPath = firstArg - convertOut
      def converter = new Converter(f, "${convertOut}${File.separator}${subPath}", options.h, options.postfix, functionNames)
      converter.convert()
      converter.close()
      return print("converted ${firstArg}")
    }

    def convertOut
    if( args.length >= 2 ){
      convertOut = args[1]
    }else{
      convertOut = args.first()
    }
    def threadPool = Executors.newFixedThreadPool(20)

    def failedConversionCount = new AtomicInteger()

    def projectDir = args.first()
    def files = []
    new File(projectDir).eachFileRecurse (FileType.FILES) { file ->
      files << file
    }
    List futures = []
    files.each {
      if (it.name ==~ apptestFileRegex) {
        def fileName = it.toString()
        futures += threadPool.submit {
          def f = new File( fileName )
          def subPath = fileName - args.first()
          try {
            // Any exception thrown by reading, converting or closing is counted and printed, and
            // the remaining files still convert.
            Converter.readXml(f)
            def c = new Converter(f, "${convertOut}${File.separator}${subPath}", options.h, options.postfix, functionNames)
            c.convert()
            allLongLines.addAndGet(c.longLines)
            return c.close()

          } catch (Exception e){
            failedConversionCount.incrementAndGet()
            return println("failed to convert ${convertOut}${subPath} ${e}")
          }
        }
      }
    }
    // Each get blocks until its task ends, so the summary is printed only after all conversions
    // finish.
    futures.forEach {future ->
        future.get()
    }

    threadPool.shutdown()
    if(failedConversionCount.get() > 0){
      println("${failedConversionCount} failed to convert")
    }else{
      println("Successfully converted ${futures.size()} tests.")
    }

  }
}
