/*
 * Checks rules of common/app.groovy by calling its methods directly. Before each test the script
 * is parsed from this working tree with a binding whose project and session are plain maps. The
 * project's basedir is a fresh temporary folder, and its artifact lists start empty. A test adds
 * entries to those lists to change what app.groovy sees in the project.
 */
package io.github.valnonex.mojo

import org.apache.maven.plugin.logging.SystemStreamLog
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue
import static org.junit.Assert.fail

/**
 * The rules of common/app.groovy that the goals rest on, run on this repository's scripts.
 */
class AppScriptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    def project
    def app

    @Before
    void parse() {
        // Turns Grape off for scripts parsed in this JVM.
        System.setProperty('groovy.grape.enable', 'false')
        // The three artifact lists start empty so each test decides which artifacts the project
        // has.
        project = [basedir: folder.root, artifacts: [], pluginArtifacts: [], reportArtifacts: []]
        def binding = new Binding(project: project, log: new SystemStreamLog(), session: [userProperties: [category: 'stack']])
        app = new GroovyShell(binding).parse(new File('src/main/groovy/common/app.groovy'))
    }

    @Test
    void versionedArtifactKeepsOnlyTheVariantForThisProject() {
        assertTrue(app.versionedArtifact(new File('x-plugin.xml')))
        // The expected value follows the JDK the test runs on: the jdk11 variant is accepted only
        // when javaVersion() answers 'jdk11'.
        assertEquals(app.javaVersion() == 'jdk11', app.versionedArtifact(new File('x-plugin-jdk11.xml')))
        assertFalse(app.versionedArtifact(new File('x-dependencies-junit5.xml')))
        // Once junit-jupiter-api is present, the junit5 variant passes and the junit4 variant
        // still fails.
        project.artifacts << [groupId: 'org.junit.jupiter', artifactId: 'junit-jupiter-api']
        assertTrue(app.versionedArtifact(new File('x-dependencies-junit5.xml')))
        assertFalse(app.versionedArtifact(new File('x-dependencies-junit4.xml')))
    }

    @Test
    void initPOMAddsMissingEntriesWithVersionProperties() {
        def pomFile = new File(folder.root, 'pom.xml')
        pomFile.text = '<project><modelVersion>4.0.0</modelVersion><dependencies/></project>'
        // The plugin is listed as present, so initPOM must not add it again.
        project.pluginArtifacts << [groupId: 'org.codehaus.gmavenplus', artifactId: 'gmavenplus-plugin']
        app.initPOM(new File('src/main/groovy/stack/arch.groovy'))
        def pom = new XmlSlurper().parse(pomFile)
        // The dependency's version is written as a property reference, and the property holds the
        // value.
        assertEquals('${archunit.junit5.version}', pom.dependencies.dependency.find { it.artifactId == 'archunit-junit5' }.version.text())
        assertEquals('1.4.1', pom.properties.'archunit.junit5.version'.text())
        // the project has the plugin already
        assertTrue(pom.build.plugins.plugin.isEmpty())
    }

    @Test
    void mergeYamlKeepsExistingValuesAndJoinsLists() {
        // On a clash the second map's value wins (b: 1 becomes 3). Keys found only in the first
        // map are kept (c), and new keys are added (d). Lists are joined into a set, so the shared
        // 2 appears only once.
        def merged = app.mergeYaml([a: [b: 1, c: 2], l: [1, 2]], [a: [b: 3], l: [2, 3], d: 4])
        assertEquals([a: [b: 3, c: 2], l: [1, 2, 3] as Set, d: 4], merged)
    }

    @Test
    void initApplicationYmlWritesOnlyTheFilesItsConfigHolds() {
        project.artifactId = 'demo'
        project.artifacts << [groupId: 'org.springframework.boot', artifactId: 'spring-boot', version: '3.5.16']
        project.build = [resources: [[directory: "${folder.root}/main"]], testResources: [[directory: "${folder.root}/test"]]]
        def yml = new File(folder.root, 'main/application.yml')
        yml.parentFile.mkdirs()
        yml.text = 'logging:\n  file:\n    name: mine\n'
        app.initApplicationYml(new File('src/main/groovy/stack/logback.groovy'))
        // The existing file is merged, not replaced: its own logging name stays and the project's
        // artifactId is added.
        assertTrue(yml.text, yml.text.contains('name: mine') && yml.text.contains('name: demo'))
        assertFalse(new File(folder.root, 'test/application-test.yml').exists())
    }

    @Test
    void validateStopsUntilTheScriptsDependenciesAreInTheProject() {
        // The script's dependencies field maps a dependency file to the command that installs it,
        // and that command ends up in the error message.
        def script = new GroovyShell().parse('@groovy.transform.Field def dependencies = ["mybatis-dependencies.xml": "mvn sbt:stack -Dtarget=mybatis -Daction=exec"]')
        try {
            app.validate('mybatis.mapper', script)
            fail('validated without the dependencies')
        } catch (Exception e) {
            // The check reads the innermost cause, so any wrapping of the error does not matter.
            while (e.cause) e = e.cause
            assertEquals('Missing :org.mybatis.spring.boot:mybatis-spring-boot-starter please run mvn sbt:stack -Dtarget=mybatis -Daction=exec', e.message)
        }
        project.artifacts << [groupId: 'org.mybatis.spring.boot', artifactId: 'mybatis-spring-boot-starter'] << [groupId: 'com.h2database', artifactId: 'h2']
        // Passes without an exception once both artifacts are in the project.
        app.validate('mybatis.mapper', script)
    }

    @Test
    void aDottedTargetNamesItsUnderscoredScript() {
        // The named branch of getScript never reads the disk, so this passes without a synced
        // repository.
        assertEquals('mybatis_mapper.groovy', ScriptRepo.getScript('stack', 'mybatis.mapper')[0].name)
    }
}
