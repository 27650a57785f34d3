/*
 * Finds the Groovy scripts of one category in a local clone of the script repository under the
 * user's home, and keeps that clone in step with its remote. Callers run sync first, which pulls
 * master into GIT_DIR; getScript and doneScript then only resolve files under SCRIPT_DIR/<dir>.
 * The paths and URI are static finals, so they are read from the system properties once, when the
 * class is first loaded.
 */
package io.github.valnonex.mojo

import java.nio.file.Files
import java.util.stream.Collectors

import org.eclipse.jgit.api.Git

class ScriptRepo {
    // -Dsbt.repo points the script repository at another address, such as a local git clone
    static final URI = System.getProperty("sbt.repo", "https://git.example/owner/scripts.git")
    static final GREEN_BOLD = "\033[1;32m"
    static final RESET = "\033[0m"
    /**
     * Follows user.home, which JobsIT points at a directory of its own with -Duser.home.
     */
    static final GIT_DIR = new File(System.getProperty("user.home") + File.separator + ".sbt-groovy")
    static final SCRIPT_DIR =
            new File(GIT_DIR, "src" + File.separator + "main" + File.separator + "groovy")

    static doneScript(String dir) {
        def folder = new File(SCRIPT_DIR, dir)
        new File(folder, "done.groovy")
    }

    static getScript(String dir, String name) {
        def scripts = []
        def folder = new File(SCRIPT_DIR, dir)
        // A blank name such as "  " counts as no name and takes the walk branch.
        if (name?.trim()) {
            // a target such as mybatis.mapper names the script mybatis_mapper.groovy
            def script = new File(folder, name.replace('.', '_') + ".groovy")
            scripts.add(script)
        } else {
            // Depth 1 lists the folder itself and its direct children; the folder is dropped by
            // the isRegularFile test. A missing folder throws a NoSuchFileException, reported as
            // "can not find the mojo:null".
            try (def paths = Files.walk(folder.toPath(), 1)) {
                // The "util" test ignores case but the "done" test does not. Example: arch.groovy,
                // cqc.groovy, StackUtil.groovy and done.groovy give [arch.groovy, cqc.groovy], in
                // Path order.
                scripts = paths
                        .filter { path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".groovy")
                                && !path.getFileName().toString().toLowerCase().contains("util")
                                && !path.getFileName().toString().contains("done") }
                        .sorted()
                        .map { it.toFile() }
                        .collect(Collectors.toList())
            } catch (IOException e) {
                throw new RuntimeException("can not find the mojo:" + name, e)
            }
        }
        // Only the walk branch can reach this, since the named branch always adds one file.
        if (scripts.isEmpty()) {
            throw new RuntimeException("can not find the mojo:" + name)
        }
        scripts
    }

    static void sync() {
        try {
            try (def git = Git.init()
                    .setDirectory(GIT_DIR)
                    .call()) {
                def config = git.getRepository().getConfig()
                // The remote is set only when origin has no url, so a clone made elsewhere keeps
                // its own origin.
                if (!config.getString("remote", "origin", "url")) {
                    config.setString("remote", "origin", "url", URI)
                    config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*")
                    config.setString("branch", "master", "remote", "origin")
                    config.save()
                }
                // The timeout is in seconds.
                git.pull()
                        .setRemote("origin")
                        .setRemoteBranchName("master")
                        .setTimeout(60)
                        .call()
            }
        } catch (Exception e) {
            // Only the message is kept; the cause and its stack trace are dropped.
            throw new RuntimeException(e.getMessage())
        }
    }
}
