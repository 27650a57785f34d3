/*
 * Lists the script categories that can be run as goals. It syncs the script repository, walks one
 * level under the script directory, drops excluded names and prints each remaining folder as a
 * numbered, bold green mvn sbt:<name> line. Any exception is rethrown as a MojoExecutionException.
 */
package io.github.valnonex.mojo

import static io.github.valnonex.mojo.ScriptRepo.*

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.ResolutionScope

@Mojo(name = "info", threadSafe = true, requiresDependencyResolution = ResolutionScope.TEST)
class InfoMojo extends AbstractMojo {

    @Override
    void execute() throws MojoExecutionException, MojoFailureException {
        try {
            ScriptRepo.sync()
            log.info("Available categories(mojos) are :")
            // A local variable cannot be reassigned inside the closure, so the counter is an
            // AtomicInteger; it starts at 1.
            AtomicInteger index = new AtomicInteger(1)
            // list the category directories directly under the script directory, skipping shared and non-category folders
            Files.walk(SCRIPT_DIR.toPath(), 1).withCloseable { paths -> paths
                    .filter(Files.&isDirectory)
                    .filter({
                        String name = it.toFile().getName()
                        // Skips common and groovy in any letter case, and any name containing a
                        // dot.
                        return !(name.equalsIgnoreCase("common") || name.contains(".") || name.equalsIgnoreCase("groovy"))
                    })
                    .forEach({
                        // Names ending in util.groovy, in any case, are skipped without using up a
                        // number.
                        if (!(it.toFile().getName().toLowerCase().endsWith("util.groovy"))) {
                            System.out.println(
                                    GREEN_BOLD + "[" + String.valueOf(index.get()) + "] mvn sbt:" + it.toFile().getName() + RESET)
                            // Increments only after printing, so the third printed category shows
                            // [3].
                            return index.getAndIncrement()
                        }
                    })
            }
        } catch (Exception e) {
            throw new MojoExecutionException(e.getMessage(), e)
        }
    }
}
