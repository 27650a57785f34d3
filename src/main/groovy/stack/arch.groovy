/*
 * Creates a package-per-layer source layout for a Maven-style project. The layer list comes from
 * config/archCfg.groovy and is selected by the session's "arch" user property, which defaults to
 * mvc. The layer folders are created under the groupId package in the main and test roots, and a
 * groovy test root is also made. It then calls the shared app script's initPOM and copies two test
 * templates through the generator script.
 */
import groovy.transform.Field

import java.util.regex.Matcher

@Field def order = 100
// This script's own location, used to find the config and the common scripts next to it.
@Field def currentFile = new File(getClass().protectionDomain.codeSource.location.path)

def info(String index) {
    println("[${index.padRight(2)}] Creates default project archType, default is MVC")
}

GroovyShell groovyShell = new GroovyShell(binding)
def app = groovyShell.parse(new File(currentFile.parentFile, "../common/app.groovy"))
def generator = groovyShell.parse(new File(currentFile.parentFile, "../common/generator.groovy"))

def layout() {
    def archType = binding.session.getUserProperties()["arch"] ?: "mvc"
    def cfgParser = new ConfigSlurper()
    def configFile = new File(currentFile.parentFile, "config/archCfg.groovy")

    cfgParser.parse(configFile.text).with {
        // ConfigSlurper nesting flattens to dotted keys, so arch { mvc { value } } becomes
        // "arch.mvc.value".
        it.flatten()["arch.${archType}.value"]
    }
}

def main = new File(binding.project.compileSourceRoots[0])
if (!main.exists()) main.mkdirs()
def test = new File(binding.project.testCompileSourceRoots[0])
if (!test.exists()) test.mkdirs()
def groovyTestDir = new File(test.parentFile, "groovy")
if (!groovyTestDir.exists()) groovyTestDir.mkdirs()
// For example, groupId com.acme becomes com/acme; quoteReplacement keeps a Windows backslash
// literal in the replacement.
def basePackageDir = binding.project.groupId.replaceAll('\\.', Matcher.quoteReplacement(File.separator))

// main sources get every layer, test sources every layer except entity
[main, test].eachWithIndex {d, idx ->
    new File(d, basePackageDir).with {
        if (!it.exists()) it.mkdirs()
        layout().forEach { layer ->
            new File(it, layer).with {
                if (!it.exists() && (idx == 0 || idx == 1 && layer !in ['entity'])) it.mkdirs()
            }
        }
    }
}
binding.log.info("Create project layout ${layout()} successfully")
app.initPOM(currentFile)
// add test file
return generator.copyByName("ArchLayerTest", "ArchNamingTest")
