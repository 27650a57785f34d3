/*
 * Generates Java or Groovy sources from Groovy templates into a Maven project, setting each
 * output's package to the project groupId plus the template's subdirectories. copy writes one
 * template out, and generate merges a template into an existing class found by annotation, falling
 * back to copy when no class is found. Both use the helper scripts transformer.groovy and
 * pro.groovy, which are parsed from this script's directory and share its binding.
 */
import groovy.text.GStringTemplateEngine
import groovy.transform.Field
import io.github.valnonex.mojo.ScriptRepo
import java.util.regex.Matcher
import java.util.regex.Pattern

@Field
GroovyShell groovyShell = new GroovyShell(binding)

@Field
def currentFile = new File(getClass().protectionDomain.codeSource.location.path)
@Field
def transformer = groovyShell.parse(new File(currentFile.parentFile, 'transformer.groovy'))
@Field
def pro = groovyShell.parse(new File(currentFile.parentFile, 'pro.groovy'))

def copyByName(String... tmpls){
    tmpls.each {
        copy(pro.getTemplateFile(it))
    }
}

def copy(File template){
    // Turns the default package into a path fragment, e.g. com.acme becomes com/acme on Unix, used
    // to cut the template path.
    def defaultPkgPath = defaultPkg().replaceAll(Pattern.quote("."), Matcher.quoteReplacement(File.separator))
    List basePackage = project.groupId.split(Pattern.quote(".")) as List
    //ignore empty string
    template.absolutePath.split(Pattern.quote(defaultPkgPath))[1].split(Pattern.quote(File.separator)).dropRight(1).each {
        if (it) {
            basePackage.add(it)
        }
    }
    if(binding.log.debugEnabled){
        binding.log.debug("Target package is ${basePackage.join('.')}")
    }
    // Test templates go to the first test source root and others to the first main source root.
    def test = template.absolutePath.indexOf("src${File.separator}test")>-1
    def base = !test?
            binding.project.compileSourceRoots[0]:
            binding.project.testCompileSourceRoots[0]
    if(template.name.endsWith(".groovy")){
        base = base.replace("${File.separator}java", "${File.separator}groovy")
    }
    /***
     * create package if it does not exist.
     */
    def d = new File(base, basePackage.join(File.separator))
    if(!d.exists()) {
        d.mkdirs()
    }
    def engine = new GStringTemplateEngine()
    if(test) {
        // Test templates keep their name, and each line is expanded as a GString template against
        // the binding variables.
        return new File(d, template.name).withWriter { w ->
            template.eachLine{ line ->
                def nl = engine.createTemplate(line).make(binding.variables)
                if(!line.trim().startsWith("package")) {
                    w.writeLine(nl.toString())
                }else{
                    w.writeLine("package ${basePackage.join('.')};")
                }
            }
        }
    }else{
        // Main templates are copied without expansion, and the name is changed from Foo.groovy to
        // Foo.java.
        return new File(d, template.name.dropRight(6) + "java").withWriter{w ->
            template.eachLine{line ->
                if(!line.trim().startsWith("package")){
                    def nl = line
                    // annotation array values: Groovy [] becomes Java {}
                    if(line =~ '\\s*@\\.*(.*=\\s*\\[\\S*\\].*)\\s*'){
                        nl = line.replaceAll(Pattern.quote("["), "{").replaceAll(Pattern.quote("]"), "}")
                    }
                    w.writeLine(nl)
                }else{
                    w.writeLine("package ${basePackage.join('.')};")
                }
            }
        }
    }
}

def defaultPkg(){
    // Reads pom.xml at the repository root with external entities disabled and returns the first
    // top-level groupId text, or null if there is none.
    def pom = new File(ScriptRepo.GIT_DIR, "pom.xml")
    def parser = new XmlSlurper(false,false)
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    def root = parser.parseText(pom.text)
    def pkgs = root.children().findAll{it.name() == "groupId"}.collect(){it.text()}
    pkgs[0]
}

def generate(String by, Object tmpl){
    if(log.debugEnabled){
        log.debug("Generate source code by criteria @${by}:${tmpl}")
    }
    File tf = pro.getTemplateFile(tmpl)
    // Searches main sources when the template lives under src/main, otherwise test sources.
    def source = tf.absolutePath.indexOf("src${File.separator}main")>-1
    List srcClzList = pro.findClassByAnnotation(by, source)
    if(!srcClzList){
        return copy(tf)
    }
    def clz = binding.classLoader.parseClass(tf)
    // Only the first matching class is used, and its annotation map values are written just before
    // its class line.
    Map classAnnotationMap = transformer.processClassAnnotation(clz, srcClzList[0].first)
    def sb = new StringBuffer()
    def header = true
    def firstMethod = true
    // where the annotations right above the next method begin, or -1
    def memberAt = -1
    def methodPattern = /(public|protected|private|static|\s) +[\w\<\>\[\]]+\s+(\w+) *\([^\)]*\) *(\{?|[^;])/
    def propertyPattern = /(public|protected|private|static|\s) +(\w+)[^{}]*;$/
    srcClzList[0].second.eachLine{ line ->
        if(line =~ /package|import/){
            sb.append(line).append("\n")
        }else if(header && (line =~ /.*\bclass\s+${srcClzList[0].first.simpleName}\b.*/)){
            // After the class declaration, array-valued annotation lines are no longer skipped.
            header = false
            classAnnotationMap.each {
                sb.append(it.value).append("\n")
            }
            sb.append(line).append("\n")
        }else if(( line =~ /\s*@\.*(.*=\s*\[\S*\].*)\s*/) && header){
            //skip annotations with array values before the class declaration
        }else if(line =~ methodPattern){
            // before the first method, insert the template's properties and the rest of its body
            if(firstMethod) {
                // Drops the template's last line, its closing brace, and copies every line from
                // the first property-like line on, so template members precede the target's first
                // method.
                def at = memberAt < 0 ? sb.length() : memberAt
                tf.readLines().with {
                    removeLast()
                    def found = false
                    it.each { l ->
                        found = found || (l =~ propertyPattern)
                        if(found) {
                            sb.insert(at, l + "\n")
                            at += l.length() + 1
                        }
                    }
                }
                firstMethod = false
            }
            sb.append(line).append("\n")
        }else if(!header || !classAnnotationMap.keySet().any{ line.trim().startsWith(it) }){
            // the target's own annotations before the class line give way to the merged ones
            if(!header) memberAt = line.trim().startsWith('@') ? (memberAt < 0 ? sb.length() : memberAt) : -1
            sb.append(line).append("\n")
        }
    }
    srcClzList[0].second.text = sb.toString()
    def f = /.*${tf.name.dropRight(6) + 'java'}/
    // Hands pro a name pattern such as .*Foo.java, which it uses to clean matching files.
    pro.cleanProject([filesNamePattern: f.toString()])
}
