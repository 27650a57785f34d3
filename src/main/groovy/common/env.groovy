/**
 * develop environment
 */
return new GroovyShell(binding)

/**
 * return if is windows platform
 */
def isWindowsPlatform() {
    // Case-insensitive substring match on the os.name system property.
    System.getProperty("os.name").toLowerCase().contains("windows")
}

/**
 * execute system command
 * @param commandLine command with a single string,for example,'java -version', or its argument list
 * @param nixOnly run as a command only for nix
 */
def exec(def commandLine, boolean nixOnly = false) {
    // split() breaks a single string on whitespace, so a quoted argument containing spaces becomes
    // several arguments; an argument list is taken as it is.
    def commands = (commandLine instanceof List ? commandLine : commandLine.split()) as List
    if (!nixOnly && isWindowsPlatform()) {
        // Unless nixOnly, Windows runs the command through "cmd /c" so that .cmd scripts such as
        // mvn resolve.
        commands = ["cmd", "/c"] + commands
    }
    def processBuilder = new ProcessBuilder(commands),
        rt = [],
        code = -1
    try {
        def process = processBuilder
            .redirectErrorStream(true)
            .start()
        // Stderr is merged into stdout; blank lines are dropped and the rest trimmed, and all
        // output is read before waitFor.
        process.inputStream.eachLine { if (it) rt << it.trim() }
        process.waitFor()
        code = process.exitValue()
    } catch (Exception e) {
        rt = e.localizedMessage
        def msg = rt.split("error=")
        // The code is the number after "error=", so "error=13, Permission denied" yields "13".
        if (msg.length > 1) code = msg[1].split(",")[0].trim()
        binding.log.warn(rt)
    }
    // The code is stringified so callers compare it with "0".
    [code: code.toString(), rt: rt]
}

/**
 * java version
 */
def checkJavaVersion() {
    // java prints its version on the error stream, which exec merges; the code is "0" when java runs
    exec("java -version")
}
