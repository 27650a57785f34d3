/*
 * Base Maven goal that loads Groovy scripts from ScriptRepo for a category and target, then either
 * runs each script or calls an action method on it. execute first checks the action and derives
 * the category from the concrete class name. It then stores groovyJar, action and category in the
 * session user properties and builds one shared GroovyShell binding holding the project, session,
 * artifacts, log, a class loader and the shell itself. Subclasses supply validateParameters, which
 * runs after that setup and can stop the goal. Parsed scripts run from highest to lowest order.
 */
package io.github.valnonex.mojo

import org.apache.maven.artifact.Artifact
import org.apache.maven.execution.MavenSession
import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugin.MojoExecution
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.plugins.annotations.Parameter
import org.apache.maven.project.MavenProject

abstract class Script extends AbstractMojo {

    @Parameter(readonly = true, property = 'project', required = true)
    protected MavenProject project
    @Parameter(readonly = true, property = 'session', required = true)
    protected MavenSession session
    @Parameter(readonly = true, property = 'plugin.artifacts', required = true)
    protected List<Artifact> pluginArtifacts
    @Parameter(readonly = true, property = 'mojoExecution', required = true)
    protected MojoExecution mojoExecution

    @Parameter(property = 'target')
    protected String target

    @Parameter(defaultValue = 'info', property = 'action')
    protected String action

    /**
     * execute only warns and returns when action is not one of these.
     */
    def supportedActions = ['info', 'exec']

    /**
     * One shell is shared by every parsed script, so setupShell must assign its binding before any
     * parse for scripts to see the bound variables.
     */
    def shell = new GroovyShell()

    private static final def DEPENDENCIES = 'dependencies'

    /**
     * groovyJar is the filesystem path of the jar or directory that holds the GroovyShell class.
     */
    def setupShell = {
        if (log.debugEnabled) {
            log.debug("Set up the shell")
        }
        // the libraries the scripts @Grab are on this plugin's class path, so nothing is downloaded
        System.setProperty('groovy.grape.enable', 'false')
        def groovyJar = shell.class.protectionDomain.codeSource.location.toURI().path
        session.userProperties.setProperty('groovyJar', groovyJar)
        session.userProperties.setProperty('action', action)
        new Binding().with {
            if (project) {
                it.setProperty('project', project)
            }
            if (session) {
                it.setProperty('session', session)
            }
            if (pluginArtifacts) {
                it.setProperty('pluginArtifacts', pluginArtifacts)
            }
            if (log) {
                it.setProperty('log', log)
            }
            it.setProperty('classLoader', new GroovyClassLoader(getClass().classLoader))
            it.setProperty('shell', shell)
            // a GroovyShell takes no binding property: setting one only stores a variable of that name
            shell.getContext().getVariables().putAll(it.getVariables())
        }
    }

    /**
     * Validates the script through the common/app script only when it declares a dependencies
     * property, and returns true either way.
     */
    def checkDependencies = {
        if (it.hasProperty(DEPENDENCIES)) {
            log.info("Check dependencies for ${it.class.name}")
            def app = shell.parse(ScriptRepo.getScript('common', 'app')?.get(0))
            app.validate(target, it)
        }
        true
    }

    /**
     * Runs the common/pro script's cleanProject only when the script has a CLEAN_PROJECT property,
     * and returns true.
     */
    def cleanProject = {
        if (it.hasProperty('CLEAN_PROJECT')) {
            if (log.debugEnabled) {
                log.debug("Clean project")
            }
            def pro = shell.parse(ScriptRepo.getScript('common', 'pro')?.get(0))
            pro.cleanProject()
        }
        true
    }

    abstract boolean validateParameters()

    @Override
    void execute() throws MojoExecutionException, MojoFailureException {
        if (!supportedActions.contains(action)) {
            log.warn("Invalid action ${action}, support actions are ${supportedActions}")
            return
        }
        // For example, a class named BuildMojo gives buildmojo, then build.
        def category = this.class.simpleName.toLowerCase().dropRight(4)// drop the four-character class name suffix
        session.userProperties.setProperty('category', category)
        setupShell()
        if (!validateParameters()) {
            return
        }
        // The comparator compares b to a, so order runs descending and a missing order counts as
        // 0; orders 5, none and -1 run as 5, 0, -1.
        def scripts = ScriptRepo.getScript(category, target).collect {
            shell.parse(it)
        }.sort { a, b ->
            def ob = b.hasProperty('order') ? b.getProperty('order') : 0
            def oa = a.hasProperty('order') ? a.getProperty('order') : 0
            ob <=> oa
        }

        if (log.debugEnabled) {
            log.debug("Sorted:")
            scripts.eachWithIndex { groovy.lang.Script entry, int i -> log.debug("${entry.class.name.padRight(10)}:${i}") }
        }
        scripts.eachWithIndex { it, index ->
            if (log.debugEnabled) {
                log.debug("Executing mojo ${category}:${this.target ?: it.class.name} ${action}")
            }
            if(action.equals('exec') && checkDependencies(it)) {
                it.run()
                cleanProject(it)
            }else {
                // For info, the method named by action gets the 1-based position as a string, so
                // the third script receives "3".
                it."${action}"(String.valueOf(index + 1))
            }
        }
    }
}
