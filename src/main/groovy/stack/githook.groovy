/*
 * Installs git hooks into the current Maven project. It first checks that java, git, sh and mvn
 * can run, then copies each ".hook" template from the config directory beside this script into the
 * project's githook directory. For each template it also writes a .git/hooks script that runs that
 * copy with Groovy from the jar named by the groovyJar session property. Shared state is the
 * Groovy shell, this script's own file, and env, the parsed ../common/env.groovy whose exec and
 * isWindowsPlatform methods do the process work. The binding supplies project, session and log.
 */
import groovy.transform.Field

@Field GroovyShell groovyShell = new GroovyShell(binding)
// Resolving from the code source location makes the config and ../common paths relative to this
// script.
@Field def currentFile = new File(getClass().protectionDomain.codeSource.location.path),
    env = groovyShell.parse(new File(currentFile.parentFile, "../common/env.groovy"))

def shebang = "#!/bin/sh",
    command = "java -cp \"${binding.session.userProperties["groovyJar"]}\" groovy.ui.GroovyMain "

//validate environment
validate()

//deploy git hook
new File("${binding.project.basedir}${File.separator}.git").with {
    // Without .git no hooks are written, although validation has already run.
    if (!it.exists()) {
        binding.log.warn("Current project is an invalid git repository")
        return
    }

    def hookDir = new File(it, "hooks")
    if (!hookDir.exists()) hookDir.mkdirs()

    //mkdir project githook
    def projectHook = new File("${binding.project.basedir}${File.separator}githook")
    if (!projectHook.exists()) projectHook.mkdirs()

    //copy hook file to project root/githook,and create hook for git
    new File(currentFile.parentFile, "config").eachFile { src ->
        if (!src.name.endsWith(".hook")) return

        // For example, "pre-commit.hook" becomes "pre-commit".
        def target = new File(projectHook, src.name.dropRight(5)) //remove .hook
        // An existing project copy is kept, so local edits survive reruns, while the .git hook
        // below is rewritten every time.
        if (!target.exists()) target.text = src.text

        def hook = new File(hookDir, src.name.dropRight(5)) //remove .hook
        hook.withWriter {
            it.writeLine(shebang)
            it.write(command)
            it.write("\"${target.absolutePath}\" ")
            // Forwards git's first hook argument in the platform's own syntax.
            it.write(env.isWindowsPlatform() ? "%1" : '$1')
        }

        // nixOnly skips the cmd wrapper; on Windows a chmod failure is only logged as a warning by
        // exec.
        env.exec(["chmod", "+x", hook.absolutePath], true)
    }
}

//print command description
def info(String index) {
    println("[${index.padRight(2)}] Setup git hook")
    println("${"*".padLeft(4)} message hook")
    println("${"*".padLeft(4)} pre-commit hook")
}

//validate java git sh mvn
def validate() {
    def rs = env.checkJavaVersion()
    // A failed check only logs an error and execution continues, so the success message is logged
    // either way.
    if (rs.code != "0") binding.log.error("error=${rs.code}, java is not at the path")

    rs = env.exec("git --version")
    if (rs.code != "0") binding.log.error("error=${rs.code}, git/git.exe is not at the path")

    rs = env.exec("sh -c true")
    if (rs.code != "0") binding.log.error("error=${rs.code}, sh/sh.exe is not at the path")

    rs = env.exec("mvn -version")
    if (rs.code != "0") binding.log.error("error=${rs.code}, mvn/mvn.cmd is not at the path")

    binding.log.info("Check development environment successfully")
}
