/*
 * These script helpers run a Maven `clean test-compile` on the project. They then add its
 * classpath elements to the binding's class loader and scan the build output folders for compiled
 * classes, found by file name or by a declared annotation. They share state through the script
 * binding: `project`, `log` and `classLoader`. Each class lookup calls `cleanProject` and
 * `reloadClassLoader` first, so the scanned `.class` files are current and loadable.
 * `getTemplateFile` and `printClassPath` stand apart and only read files or loaders.
 */
import groovy.io.FileType
import groovy.transform.Field
import groovy.transform.PackageScope

import io.github.valnonex.mojo.ScriptRepo

import java.util.jar.JarFile
import java.util.regex.Matcher

import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.project.DefaultProjectBuildingRequest
import org.apache.maven.project.ProjectBuilder
import org.apache.maven.shared.invoker.DefaultInvocationRequest
import org.apache.maven.shared.invoker.DefaultInvoker

// `@Field` makes this a script-level field, resolved from where the running script's code was
// loaded.
@Field @PackageScope
def currentFile = new File(getClass().protectionDomain.codeSource.location.path)

// The shell shares this script's binding, so scripts it evaluates see the same `project`, `log`
// and `classLoader`.
@Field @PackageScope
GroovyShell groovyShell = new GroovyShell(binding)

/**
 * Load a compiled class by name.
 *
 * @param clzName the name of the class to load
 * @param test {@code true} if the class to load is test one, {@code false} otherwise
 * @return a list of {@code Class<?>} whose file name matches {@code clzName}
 */
def loadClzByName(String clzName, Boolean test = false) {
    // Compiling first means the output folder holds current classes; a failed build throws before
    // any scan.
    cleanProject()
    reloadClassLoader binding.classLoader
    def mainBuildDir = binding.project.build.outputDirectory
    def testBuildDir = binding.project.build.testOutputDirectory
    def buildDir = test ? testBuildDir : mainBuildDir
    def clzList = []
    // `=~` finds a match anywhere in the file name, so `Foo` also matches `MyFoo.class`; a null or
    // empty `clzName` matches nothing.
    new File(buildDir).eachFileRecurse { f ->
        if (clzName && f.name =~ "${clzName}.class") {
            // Example: buildDir `/w/target/classes` and file `/w/target/classes/com/acme/app/Foo.class`
            // give `com/acme/app/Foo` once `dropRight(6)` strips `.class`, then `com.acme.app.Foo`.
            def clzFName = f.absolutePath.substring(buildDir.length() + 1).dropRight(6).replaceAll(Matcher.quoteReplacement(File.separator), '.')
            try {
                clzList.add(binding.classLoader.loadClass(clzFName, true))
            } catch (Exception e) {
                "Can't find the class ${clzName}".with {
                    binding.log.error(it)
                    throw new MojoExecutionException(it, e)
                }
            }
        }
    }
    // With no match this throws instead of returning an empty list.
    if (!clzList) {
        "Can't find the class ${clzName}".with {
            binding.log.error(it)
            throw new MojoExecutionException(it)
        }
    }
    return clzList
}

/**
 * Find the class with given annotation.
 * @param annotationName name of the Annotation, could be in short name.
 * @param source {@code true} to search the main classes, {@code false} to search the test classes
 * @param first {@code true} to return after the first matched class is found, otherwise return all
 * the matched classes.
 * @return a list of {@code Tuple2} holding the matched class and its source file
 */
def findClassByAnnotation(String annotationName, Boolean source, def first = true) {
    cleanProject()
    reloadClassLoader binding.classLoader
    def mainBuildDir = binding.project.build.outputDirectory
    def testBuildDir = binding.project.build.testOutputDirectory
    def buildDir = source ? mainBuildDir : testBuildDir
    def srcDirs = (source ? binding.project.compileSourceRoots : binding.project.testCompileSourceRoots) as Set
    // also search the 'groovy' directory next to the first source root
    srcDirs.with {
        // Example: first root `/p/src/main/java` adds `/p/src/main/groovy` to the searched
        // folders.
        def groovys = it[0].split(File.separator).dropRight(1).toList()
        groovys.add('groovy')
        add(groovys.join(File.separator))
    }
    // This is true unless `first` is set and a match is already stored, so with `first` at most
    // one `Tuple2` is added.
    def goon = { boolean flag, List rs -> (flag && !rs) || !flag }
    def clzList = []
    new File(buildDir)?.eachFileRecurse(FileType.FILES) { f ->
        // module-info and package-info hold no class to load; no class name has a dash
        if (goon(first, clzList) && f.name.endsWith('.class') && !f.name.contains('-')) {
            // Example: buildDir `/p/target/classes` and file `/p/target/classes/a/B.class` give
            // `a/B`, then `a.B`.
            def pathName = f.absolutePath.substring(buildDir.length() + 1).dropRight(6)
            def clzName = pathName.replaceAll(Matcher.quoteReplacement(File.separator), '.')
            Class clzT = binding.classLoader.loadClass(clzName, true)
            clzT.getDeclaredAnnotations().each { annotation ->
                if (annotation.annotationType().simpleName.equals(annotationName)) {
                    // For an annotated class, the existing source folders are walked for a `.java`
                    // or `.groovy` file whose path ends in `pathName`, and the class is paired
                    // with that file.
                    srcDirs.each { dir ->
                        new File(dir).with { if (exists()) eachFileRecurse { file-> if(goon(first, clzList)) {(file.absolutePath  =~ ".*${pathName}\\.(java|groovy)") ? clzList.add(new Tuple2(clzT, file)):null}} }
                    }
                }
            }
        }
    }
    // Unlike `loadClzByName`, finding nothing only warns and returns an empty list.
    if (!clzList) binding.log.warn "Can't find class with @${annotationName}"
    if (binding.log.debugEnabled && clzList)
        binding.log.debug "Found classes: ${clzList.collect { it.first.simpleName }.join(',')} annotated with @${annotationName}"
    return clzList
}

/**
 * Find the given annotation properties value from class
 *
 * @param annotationName the annotation name
 * @param source {@code true} to search the main classes, {@code false} to search the test classes
 * @param propName the property name
 * @return the property values
 */
def findAnnotationProperties(String annotationName,  Boolean source, String propName) {
    // This uses the default `first = true`, so at most one match comes back.
    def clzList = findClassByAnnotation annotationName,source
    def valueList = []
    clzList.each { clazz ->
        clazz.first.getAnnotations().each { annotation ->
            if (annotation.toString().indexOf(annotationName) > -1) {
                // Collection and array values are flattened into `valueList`; any other value is
                // appended as one element.
                def v = annotation."${propName}"()
                if (v instanceof Collection) {
                    valueList.addAll(v)
                } else if (v.getClass().isArray()){
                    valueList.addAll(v as List)
                }else {
                    valueList << v
                }
            }
        }
    }
    valueList
}
/**
 * Find the given annotation properties value from the main classes
 *
 * @param annotationName the annotation name
 * @param propName the property name
 * @return the property values
 */
def findAnnotationProperties(String annotationName, String propName) {
    // This searches main classes only.
    findAnnotationProperties(annotationName, true, propName)
}

/**
 * Add an annotation, with its import, to the source of the first class annotated by another one.
 *
 * @param annotatedBy the annotation marking the class, in short name
 * @param annotation the annotation to add, in short name; its class is found in the dependencies
 * that pom.xml lists now, so entries added to it in this run count
 * @param test {@code true} for a test class, {@code false} for a main class
 * @param props the annotation properties, e.g. {@code value={com.acme.repository}}; names in braces
 * become strings
 * @return {@code true} when the source was changed
 */
def addAnnotationToClass(String annotatedBy, String annotation, Boolean test, String props) {
    def clzList = findClassByAnnotation(annotatedBy, !test)
    if (!clzList) return false
    File src = clzList[0].second
    if (src.text =~ /@${annotation}\b/) {
        binding.log.warn "@${annotation} is already on ${src.name}"
        return false
    }
    def request = new DefaultProjectBuildingRequest(binding.session.projectBuildingRequest).setResolveDependencies(true)
    def built = binding.session.container.lookup(ProjectBuilder).build(new File(binding.project.basedir, "pom.xml"), request).project
    def entry = built.artifacts*.file.findResult { f ->
        f?.name?.endsWith('.jar') ? new JarFile(f).withCloseable { jar -> jar.entries().find { it.name.endsWith("/${annotation}.class") }?.name } : null
    }
    if (!entry) throw new MojoExecutionException("Can't find the annotation ${annotation}")
    def value = props.replaceAll(/\{([^}"]*)\}/) { all, v -> '{' + v.split(',').collect { '"' + it.trim() + '"' }.join(',') + '}' }
    def lines = src.readLines()
    lines.add(lines.findIndexOf { it.trim().startsWith('package') } + 1, "import ${entry.dropRight(6).replace('/', '.')};")
    lines.add(lines.findIndexOf { it =~ /\bclass\s+${clzList[0].first.simpleName}\b/ }, "@${annotation}(${value})")
    src.text = lines.join('\n') + '\n'
    binding.log.info "Add @${annotation}(${value}) to ${src.name}"
    true
}

/**
 * Get the file at first match for template name
 *
 * @param name the template name
 * @return the template file
 */
def getTemplateFile(String name){
    def found = []
    ['src/test', 'src/main'].forEach{
        // `src/test` is searched before `src/main`, and the first file matching `name.groovy`
        // wins.
        if(!found) new File(ScriptRepo.GIT_DIR, it).eachFileRecurse(FileType.FILES) { file -> if (found.isEmpty() && (file.name =~ "${name}\\.groovy")) found.add(file) }
    }
    if(!found) throw new MojoExecutionException("Can't find the template ${name}")
    return found[0]
}

/**
 * Clean the projects and compile test code
 * @return true when the build succeeds
 */
def cleanProject(def props = ['fmt.skip':'true'] as Properties) {
    def request = new DefaultInvocationRequest()
    request.setPomFile(new File(binding.project.basedir, "pom.xml"))
    def goals = ["clean", "test-compile"]
    request.setGoals(goals)
    // Caller properties are applied after this default, so they can override `jacoco.skip`.
    def defaultProps = ['jacoco.skip' : 'true'] as Properties
    defaultProps.putAll props
    request.setProperties(defaultProps)
    def invoker = new DefaultInvoker()
    def rs = invoker.execute(request)
    // A non-zero exit code is truthy in Groovy, so any failed build throws, with a fallback
    // message when no exception is given.
    if (rs.getExitCode()) {
        throw new MojoExecutionException(rs.getExecutionException()?.message ?: "runs into error")
    }
    true
}

/**
 * Adds the project's test and compile classpath elements to the classLoader.
 *
 * @param classLoader class loader
 */
def reloadClassLoader(def classLoader) {
    // `collect` is used only for its side effect; test classpath entries are added before compile
    // entries.
    binding.project.testClasspathElements.collect {
        classLoader.addURL(new File(it).toURI().toURL())
    }
    binding.project.compileClasspathElements.collect {
        classLoader.addURL(new File(it).toURI().toURL())
    }
}

// This recurses up the parent chain and stops at a loader without a parent.
def printClassPath(def classLoader) {
    classLoader.getURLs().each {
        println("- ${it.toString()}")
    }
    if (classLoader.parent) {
        printClassPath(classLoader.parent)
    }
}
