/*
 * Defines the builtin goal, run by default at test-compile, which stores arch=mvc among the
 * session user properties during parameter validation.
 */
package io.github.valnonex.mojo

import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.ResolutionScope

@Mojo(
        name = "builtin",
        defaultPhase = LifecyclePhase.TEST_COMPILE,
        requiresDependencyResolution = ResolutionScope.TEST,
        threadSafe = true)
class BuiltInMojo extends Script {

    @Override
    boolean validateParameters() {
        // A session user property is shared across the build session, and returning true lets
        // validation succeed.
        session.getUserProperties().setProperty("arch", "mvc")
        true
    }

}
