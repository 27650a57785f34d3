/*
 * Declares a thread-safe Maven goal named stack that defaults to the compile phase, resolves
 * test-scope dependencies, and overrides validateParameters to stop the build unless target is
 * set.
 */
package io.github.valnonex.mojo

import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.ResolutionScope

@Mojo(
        name = "stack",
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.TEST,
        defaultPhase = LifecyclePhase.COMPILE
)
class StackMojo extends Script {

    @Override
    boolean validateParameters() {
        // By Groovy truth, a null, empty, zero or false target counts as missing and fails the
        // goal with a MojoExecutionException.
        if (!target) {
            throw new MojoExecutionException("Please run the command with -Dtarget parameter")
        }
        true
    }
}
