/*
 * Runs each goal end to end through the Maven Invoker and checks both its output and the files it
 * writes. Once per class, scriptRepository copies this project's pom.xml and src into a fresh git
 * repository committed on master. It then clones that repository into HOME/.sbt-groovy, so goals
 * run with -Duser.home=HOME find their scripts already synced. Each test copies the sample project
 * anew with sample, then drives it with mvn and, for git, with run. Both helpers assert the exit
 * code and pass the captured output as the failure message.
 */
package io.github.valnonex.mojo

import org.apache.maven.shared.invoker.DefaultInvocationRequest
import org.apache.maven.shared.invoker.DefaultInvoker
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

/**
 * Runs each goal as its users do: mvn sbt:... inside a copy of the sample Spring Boot project, with
 * the plugin installed from this build and the script repository at a local git repository made
 * from this working tree (-Dsbt.repo), synced into a home of its own (-Duser.home).
 */
class JobsIT {

    static final File TARGET = new File('target').absoluteFile
    static final File REPO = new File(TARGET, 'script-repo')
    static final File HOME = new File(TARGET, 'it-home')
    /**
     * The -c options give each commit an identity, so commits work without any global git
     * configuration.
     */
    static final List GIT_COMMIT = ['git', '-c', 'user.name=it', '-c', 'user.email=it@localhost', 'commit', '-q', '-m']

    /**
     * Reading all output before waitFor keeps the child from blocking on a full pipe. stderr is
     * merged, so one read gets everything.
     */
    static String run(File dir, List command, int exitCode = 0) {
        def process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        def out = process.inputStream.text
        assertEquals(out, exitCode, process.waitFor())
        out
    }

    /**
     * The goals must be separated by single spaces, since args is split on ' '. Setting fails
     * means a build failure (exit code 1) is expected.
     */
    static String mvn(File dir, String args, File home = HOME, boolean fails = false) {
        def out = new StringBuffer()
        def request = new DefaultInvocationRequest()
                .setBaseDirectory(dir)
                .setGoals(args.split(' ') as List)
                .setBatchMode(true)
                .setMavenOpts("-Duser.home=${home}")
                .setLocalRepositoryDirectory(new File(System.getProperty('user.home'), '.m2/repository'))
                .setOutputHandler { out.append(it).append('\n') }
                .setErrorHandler { out.append(it).append('\n') }
        assertEquals(out.toString(), fails ? 1 : 0, new DefaultInvoker().execute(request).exitCode)
        out.toString()
    }

    static File sample(String name) {
        // Deleting first means each test starts from an unchanged sample. mkdirs creates
        // target/it, which cp needs as the parent of its destination.
        def dir = new File(TARGET, "it/${name}")
        dir.deleteDir()
        dir.parentFile.mkdirs()
        run(TARGET, ['cp', '-r', new File('src/test/resources/sample').absolutePath, dir.path])
        dir
    }

    @BeforeClass
    static void scriptRepository() {
        // Clears both directories so a rerun never sees an earlier repository or clone.
        [REPO, HOME].each { it.deleteDir() }
        REPO.mkdirs()
        run(TARGET.parentFile, ['cp', '-r', 'pom.xml', 'src', REPO.path])
        // The branch is named master because ScriptRepo.sync pulls master.
        run(REPO, ['git', 'init', '-q', '-b', 'master'])
        run(REPO, ['git', 'add', '.'])
        run(REPO, GIT_COMMIT + 'scripts')
        // what sbt:info syncs, read by the stack and builtin goals
        run(TARGET, ['git', 'clone', '-q', REPO.path, new File(HOME, '.sbt-groovy').path])
    }

    @Test
    void infoSyncsTheScriptRepositoryAndListsCategories() {
        // This home has no clone, so sbt:info must clone from the file URL given by -Dsbt.repo;
        // the app.groovy check shows it did.
        def home = new File(TARGET, 'it-home-info')
        home.deleteDir()
        def out = mvn(sample('info'), "sbt:info -Dsbt.repo=file://${REPO}", home)
        assertTrue(new File(home, '.sbt-groovy/src/main/groovy/common/app.groovy').exists())
        assertTrue(out, out.contains('[1] mvn sbt:builtin') && out.contains('[2] mvn sbt:stack'))
    }

    @Test
    void stackInfoPrintsTheHelpOfEachScript() {
        def dir = sample('stack-info')
        // Each target runs without -Daction and must print its own help text.
        ['arch': 'Creates default project archType', 'cqc': '* JaCoCo: test coverage', 'githook': '* pre-commit hook',
         'logback': 'Setup logback', 'mybatis': '-Dtarget=mybatis ', 'mybatis.mapper': '-Dtarget=mybatis.mapper -Dentity'].each { target, help ->
            def out = mvn(dir, "sbt:stack -Dtarget=${target}")
            assertTrue(out, out.contains(help))
        }
        // Without -Dtarget the build fails; an unknown action only prints an error and still exits
        // with 0.
        assertTrue(mvn(dir, 'sbt:stack', HOME, true).contains('Please run the command with -Dtarget parameter'))
        assertTrue(mvn(dir, 'sbt:stack -Dtarget=arch -Daction=run').contains('Invalid action run'))
    }

    @Test
    void builtinRunsItsScriptsAtTestCompile() {
        def dir = sample('builtin')
        def help = mvn(dir, 'sbt:builtin')
        assertTrue(help, help.contains('[1 ] Creates default project archType, default is MVC'))
        def pom = new File(dir, 'pom.xml')
        // Adds an execution of the builtin goal with action exec after each version line that
        // matches.
        pom.text = pom.text.replace('<version>1.0.0-SNAPSHOT</version>', '''<version>1.0.0-SNAPSHOT</version>
                <executions><execution><goals><goal>builtin</goal></goals>
                <configuration><action>exec</action></configuration></execution></executions>''')
        // Running the lifecycle up to test-compile triggers the bound goal, with no direct
        // sbt:builtin call.
        def out = mvn(dir, 'test-compile')
        assertTrue(out, out.contains('Create project layout [entity, repository, service, controller, config]'))
        assertTrue(new File(dir, 'src/test/groovy/com/example/ArchLayerTest.groovy').exists())
    }

    @Test
    void archLaysOutTheLayersAndAddsPassingArchitectureTests() {
        def dir = sample('arch')
        mvn(dir, 'sbt:stack -Dtarget=arch -Daction=exec')
        ['main/java/com/example/entity', 'main/java/com/example/controller', 'test/java/com/example/service'].each {
            assertTrue(it, new File(dir, "src/${it}").isDirectory())
        }
        assertTrue(new File(dir, 'pom.xml').text.contains('<artifactId>archunit-junit5</artifactId>'))
        // The copied template's package line is rewritten to the project's package.
        assertEquals('package com.example;', new File(dir, 'src/test/groovy/com/example/ArchNamingTest.groovy').readLines()[0])
        def out = mvn(dir, 'test')
        ['ArchLayerTest', 'ArchNamingTest'].each {
            // Each architecture test class must report one test with no failure or error.
            assertTrue(out, (out =~ /Tests run: 1, Failures: 0, Errors: 0, Skipped: 0, .* in com\.example\.${it}/).find())
        }
    }

    @Test
    void cqcAddsThePluginsAndMergesApplicationTest() {
        def dir = sample('cqc')
        def tests = new File(dir, 'src/test/java/com/example/demo/DemoApplicationTests.java')
        // Narrows the sample's test so its context starts from DemoApplication alone, without a
        // web environment.
        tests.text = tests.text.replace('@SpringBootTest', '@SpringBootTest(classes = DemoApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)')
        mvn(dir, 'sbt:stack -Dtarget=cqc -Daction=exec')
        def pom = new File(dir, 'pom.xml').text
        assertTrue(pom, pom.contains('jacoco-maven-plugin') && pom.contains('maven-pmd-plugin'))
        def test = tests.text
        assertTrue(test, test.contains('void applicationContextStarts()') && test.contains('void contextLoads()'))
        def out = mvn(dir, 'test')
        // The count is 2: the merged applicationContextStarts and the sample's own contextLoads.
        assertTrue(out, out.contains('Tests run: 2, Failures: 0, Errors: 0') && out.contains('jacoco-maven-plugin'))
    }

    @Test
    void githookRunsBothHooksOnCommit() {
        def dir = sample('githook')
        // The hooks need a .git directory to be installed into.
        run(dir, ['git', 'init', '-q'])
        mvn(dir, 'sbt:stack -Dtarget=githook -Daction=exec')
        assertTrue(new File(dir, '.git/hooks/commit-msg').canExecute())
        run(dir, ['git', 'add', '.'])
        // Exit code 1: the commit-msg hook rejects a message not in its format; the next commit's
        // message is accepted.
        assertTrue(run(dir, GIT_COMMIT + 'added hooks', 1).contains("commit-msg: 'added hooks' must look like"))
        run(dir, GIT_COMMIT + 'chore: add git hooks')
    }

    @Test
    void logbackWritesItsFilesAndKeepsTheExistingYml() {
        def dir = sample('logback')
        def yml = new File(dir, 'src/main/resources/application.yml')
        yml.parentFile.mkdirs()
        yml.text = 'server:\n  port: 9090\n'
        mvn(dir, 'sbt:stack -Dtarget=logback -Daction=exec')
        assertTrue(yml.text, yml.text.contains('port: 9090') && yml.text.contains('name: demo'))
        assertTrue(new File(dir, 'src/main/resources/logback-spring.xml').text.contains('<logger name="com.example"'))
        assertTrue(new File(dir, 'src/test/resources/logback-test.xml').exists())
        assertFalse(new File(dir, 'src/test/resources/application-test.yml').exists())
        mvn(dir, 'test')
        // a project without Spring Boot
        def plain = sample('logback-plain')
        def pom = new File(plain, 'pom.xml')
        // With (?s), .* spans lines, which strips the parent and every dependency, leaving a
        // project without Spring Boot.
        pom.text = pom.text.replaceAll(/(?s)<parent>.*<\/parent>|<dependencies>.*<\/dependencies>/, '')
        mvn(plain, 'sbt:stack -Dtarget=logback -Daction=exec')
        assertTrue(new File(plain, 'src/main/resources/application.yml').text.contains('name: demo'))
    }

    @Test
    void mybatisSetsUpThenTheMapperTargetWritesTheMapper() {
        def dir = sample('mybatis')
        def mapper = 'sbt:stack -Dtarget=mybatis.mapper -Dentity=Dog -Daction=exec'
        // Before the mybatis target has run, the mapper target fails with the command to run
        // first.
        assertTrue(mvn(dir, mapper, HOME, true).contains('please run mvn sbt:stack -Dtarget=mybatis -Daction=exec'))
        mvn(dir, 'sbt:stack -Dtarget=mybatis -Daction=exec')
        assertTrue(new File(dir, 'pom.xml').text.contains('mybatis-spring-boot-starter'))
        assertTrue(new File(dir, 'src/test/resources/application-test.yml').text.contains('jdbc:h2:mem:test'))
        def app = new File(dir, 'src/main/java/com/example/demo/DemoApplication.java').text
        assertTrue(app, app.contains('@MapperScan(value={"com.example.repository"})'))
        mvn(dir, mapper)
        assertTrue(new File(dir, 'src/main/java/com/example/repository/DogMapper.java').text.contains('Dog findDogById(Long id);'))
        def xml = new File(dir, 'src/main/resources/com/example/repository/DogMapper.xml').text
        assertTrue(xml, xml.contains('INSERT INTO DOG(NAME)') && xml.contains('NAME = #{name},'))
        // Running the same command again prints the mapper's select entry.
        def printed = mvn(dir, mapper)
        assertTrue(printed, printed.contains('select(id:findDogById'))
        // a groupId that is not the entities' package
        def pom = new File(dir, 'pom.xml')
        // The entities' package stays com.example, so the mapper must still land under
        // com.example.repository, with Pet's own columns.
        pom.text = pom.text.replace('<groupId>com.example</groupId>', '<groupId>org.acme</groupId>')
        mvn(dir, 'sbt:stack -Dtarget=mybatis.mapper -Dentity=Pet -Daction=exec')
        xml = new File(dir, 'src/main/resources/com/example/repository/PetMapper.xml').text
        assertTrue(xml, xml.contains('INSERT INTO PET(KIND)') && xml.contains('values (#{kind})'))
    }
}
