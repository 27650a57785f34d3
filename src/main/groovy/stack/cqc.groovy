/*
 * Loads shared app and generator scripts through one shell, calls initPOM with this script,
 * generates a SpringBootTest ApplicationTest template and logs success; info prints comments from
 * matching config XML files.
 */
import groovy.transform.Field

//prepare target

@Field def currentFile = new File(getClass().protectionDomain.codeSource.location.path)
// Parsed scripts share this script's binding variables.
@Field GroovyShell groovyShell = new GroovyShell(this.binding)
@Field def app = groovyShell.parse(new File(currentFile.parentFile, '../common/app.groovy'))
@Field def order = -1

//generate template
def generator = groovyShell.parse(new File(currentFile.parentFile, '../common/generator.groovy'))

app.initPOM(currentFile, 'CQC(code quality framework)')
generator.generate('SpringBootTest', 'ApplicationTest')

binding.log.info('Generate code template successfully')

def info(String index) {
    def filter = new FilenameFilter() {
        @Override
        boolean accept(File path, String name) {
            // dropRight(7) strips '.groovy', so cqc.groovy matches cqc*.xml files.
            return name.startsWith(currentFile.name.dropRight(7)) && name.endsWith('xml')
        }
    }
    println "[${index.padRight(2)}] Setup code quality checker:"
    // Prints each XML comment as an indented starred bullet.
    new File(currentFile.parentFile, 'config').listFiles(filter).each { f ->
        app.getXmlComment(f).each {
            println "${"*".padLeft(4)} ${it} "
        }
    }
}
