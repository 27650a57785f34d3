/*
 * The builtin goal's layout step: runs ../stack/arch.groovy with this script's binding, in which
 * the goal has set arch=mvc.
 */
import groovy.transform.Field

@Field def order = 100
@Field def stackArch = new GroovyShell(binding).parse(new File(new File(getClass().protectionDomain.codeSource.location.path).parentFile, '../stack/arch.groovy'))

def info(String index) {
    stackArch.info(index)
}

return stackArch.run()
