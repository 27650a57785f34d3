/**
 * setup logback
 */
def info(String index) {
    // Pads the index to two characters so labels align, e.g. "3" prints "[3 ]".
    println "[${index.padRight(2)}] Setup logback for springboot project"
}
// Taken from the script's own location so config paths resolve beside the script, not the working
// directory.
def currentFile = new File(getClass().protectionDomain.codeSource.location.path)
// Sharing this binding lets the parsed app script read the same project.
GroovyShell groovyShell = new GroovyShell(binding)
// App
def app = groovyShell.parse(new File(currentFile.parentFile,'../common/app.groovy'))
// config
def config = {
    // root logback xml
    def cfg = new File(currentFile.parentFile,'config/logback-spring.xml')
    cfg = cfg.text.replaceAll('#groupId#',binding.project.groupId)
    new File(binding.project.build.resources[0].directory,'logback-spring.xml').with{
        // Overwrites any existing file in the first main resources directory.
        it.write cfg
    }
    // test logback
    cfg = new File(currentFile.parentFile,'config/logback-test.xml')
    new File(binding.project.build.testResources[0].directory,'logback-test.xml').newWriter().withWriter{
        it << cfg.text
    }
}
// init pom
app.initPOM currentFile
// init application.yml
app.initApplicationYml currentFile
// Runs only after the pom and application.yml are initialised.
return config.call()
