// Generates a MyBatis mapper for one entity class named by -Dentity: a Java interface and an XML
// mapper, each placed under the package taken from the first @MapperScan value. The three closures
// turn the entity's metaClass properties into SQL bodies for insert, update-by-id and
// select-by-id. They share the linebreak and indentSpace settings and the util table-name helper.
// A missing interface or XML file is written fresh. An existing interface is left alone with a
// warning, and for an existing XML file the statements are only printed to the console.
@Grapes([
    @Grab(group = 'com.google.guava', module = 'guava', version = '30.0-jre'),
    @Grab(group = 'jaxen', module = 'jaxen', version = '1.1.4')
])
import com.google.common.base.CaseFormat
import groovy.transform.Field
import groovy.xml.MarkupBuilder
import groovy.xml.MarkupBuilderHelper
import groovy.xml.XmlUtil

import java.text.SimpleDateFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.apache.maven.plugin.MojoExecutionException

// Prints one help line, with the caller's index padded to two characters and the command padded to
// thirty.
def info(String index) {
    println("${index.padRight(2)}> ${'mvn sbt:stack -Dtarget=mybatis.mapper -Dentity={Entity Class} -Daction=info|exec'.padRight(30)}: Use this command to generate default mapper for the entity")
}

// Maps a file this generator relies on to the command that produces it.
@Field def dependencies = ['mybatis-dependencies.xml' : 'mvn sbt:stack -Dtarget=mybatis -Daction=exec']
@Field def CLEAN_PROJECT = true

//Load the util groovy class
def currentPath = new File(getClass().protectionDomain.codeSource.location.path).parent
// The shell shares this script's binding, so the parsed helper scripts see the same project,
// session and log objects.
GroovyShell groovyShell = new GroovyShell(binding)
groovyShell.parse(new File(currentPath, '../common/app.groovy'))
def pro = groovyShell.parse(new File(currentPath, '../common/pro.groovy'))
def util = groovyShell.parse(new File(currentPath, 'mybatisUtil.groovy'))

def linebreak = System.getProperty("line.separator")
def indentSpace = ' ' * 2

def genInsert = { clz ->
    def tableName = util.tableName(clz.simpleName)
    def insertBuffer = new StringBuffer(linebreak)
    def valueBuffer = new StringBuffer("${indentSpace * 2}values (")

    insertBuffer.append("${indentSpace * 2}INSERT INTO ${tableName}(")

    def written = 0

    clz.metaClass.properties.each {prop ->
        // The id column is skipped because the insert uses generated keys. The class property and
        // collection-typed properties are skipped because they have no column.
        if (prop.name.equals ('id') || prop.name.equals('class') ||
        Collection.isAssignableFrom(prop.type))return

        // Turns the property name into its column name, so createdAt becomes CREATED_AT.
        def column = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, prop.name)

        // A comma goes before each column and value after the first one written.
        if (written++) {
            insertBuffer.append(',')
            valueBuffer.append(',')
        }

        insertBuffer.append(column)

        // Audit timestamps are filled in by the database clock rather than bound from the object.
        if (prop.name.equals("createdAt") || prop.name.equals("updatedAt")) {
            valueBuffer.append("CURRENT_TIMESTAMP()")
        } else {
            // Other columns get a MyBatis parameter placeholder; for a property email this emits
            // #{email}.
            valueBuffer.append('#{').append("${prop.name}").append('}')
        } 
    }

    insertBuffer.append(")").append(linebreak).append(valueBuffer).append(")").append(linebreak)
    return insertBuffer.toString()
}

//<select id="findWorkerById" resultType="Worker">
//SELECT ID, NAME, EMAIL FROM WORKER WHERE ID = #{id}
//</select>
def genSelectById = { clz ->
    def tableName = util.tableName(clz.simpleName)
    def selectBuffer = new StringBuffer(linebreak)
                    .append("${indentSpace * 4}SELECT ")
    def written = 0

    clz.metaClass.properties.each {prop ->
        // Unlike the insert, id stays in the column list, so the selected object gets its key
        // back.
        if (prop.name.equals('class') || Collection.isAssignableFrom(prop.type))return
        
        def column = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, prop.name)
        if (written++) {
            selectBuffer.append(',')
        }
        selectBuffer.append(column)
    }
    selectBuffer.append(linebreak)
                .append("${indentSpace * 4}FROM ${tableName}")
                .append(linebreak)
                .append("${indentSpace * 4}WHERE ID = #{id}")
                .append(linebreak)
    return selectBuffer.toString()    
}

// Builds an update body that wraps each assignment in a MyBatis if-test, so only non-null
// properties overwrite their columns. UPDATED_AT is always refreshed.
def genUpdate = { clz ->
    def tableName = util.tableName(clz.simpleName)
    def ignoredProperties = ['createdAt','createdBy','id','class','updatedAt']

    def updateBuffer = new StringBuffer(linebreak)
    updateBuffer.append("${indentSpace * 2}UPDATE ${tableName}")
                    .append(linebreak)

    updateBuffer.append("${indentSpace * 2}<set>")
                    .append(linebreak)

    clz.metaClass.properties.each {prop ->
        // Id and the creation audit fields are never changed by an update. updatedAt is excluded
        // here because it is set explicitly after the loop.
        if (ignoredProperties.contains(prop.name) || 
          Collection.isAssignableFrom(prop.type)) return
        
        def column = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, prop.name)
        // For a property email this emits an if element that tests email != null around EMAIL =
        // #{email}, with the comma that UPDATED_AT below needs after every assignment.
        updateBuffer.append("${indentSpace * 4}<if test=\"${prop.name} != null\">")
                        .append(linebreak)
        updateBuffer.append('\t')
                        .append("${indentSpace * 4}${column} = #{")
                        .append(prop.name)
                        .append('},')

        updateBuffer.append(linebreak)
                        .append("${indentSpace * 4}</if>")
                        .append(linebreak)
    }
    
    updateBuffer.append("${indentSpace * 4}UPDATED_AT = CURRENT_TIMESTAMP()")
                    .append(linebreak)
    updateBuffer.append("${indentSpace * 2}</set>")

    updateBuffer.append(linebreak)
                .append("${indentSpace * 2}WHERE ID = #{id}")
                .append(linebreak)

    return updateBuffer.toString()
}

//Get resource directory
def resourceDir = binding.project.build.resources[0].directory

//Get entity to be generated from properties
def entity = binding.session.getUserProperties()['entity']
// The entity name comes from the Maven user property -Dentity; without it there is nothing to
// generate.
if (!entity) throw new MojoExecutionException("-Dentity can not be empty") 

// The mapper package is taken from the @MapperScan annotation, so the generated interface lands
// where MyBatis scans.
def mapperList = pro.findAnnotationProperties('MapperScan', 'value')
if(!mapperList) throw new MojoExecutionException("Can not find class annotated with @MapperScan!") 

/* Check the clz exists to generate mapper and xml mapper */
List clzList = pro.loadClzByName(entity)
// loadClzByName may match several classes; only the first one is used below.
if(clzList.isEmpty()) throw new MojoExecutionException("Can not find the entity ${entity}") 

binding.log.info "Generating mapper for entity : $entity"

def mapperPackage = mapperList[0]
// Converts the package into a directory path. Pattern.quote makes the dot literal, and
// quoteReplacement keeps a Windows backslash from being read as a regex escape.
def mapperPath = new File(binding.project.build.sourceDirectory, 
    mapperPackage.replaceAll(Pattern.quote('.'), Matcher.quoteReplacement(File.separator)))
if(! mapperPath.exists()) mapperPath.mkdirs()

def mapper = new File(mapperPath,"${entity}Mapper.java")
// An existing interface is never overwritten; only a missing file is created.
if(! mapper.exists() || mapper.isDirectory()) {
    def fw = new FileWriter(mapper)
    def bw = new BufferedWriter(fw)
    def now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().time)
    bw.write("package $mapperPackage;")
    bw.newLine()
    bw.write("import ${clzList[0].getCanonicalName()};")
    bw.write(linebreak)
    bw.write(' ')
    bw.newLine()
    bw.write("/**")
    bw.newLine()
    bw.write("* @author ${System.getProperty("user.name")}")
    bw.newLine()
    bw.write("* @version ${project.version}")
    bw.newLine()
    bw.write("* @date $now")
    bw.newLine()
    bw.write("*/")
    bw.newLine()
    bw.write(' ')
    bw.newLine()
    bw.write("public interface ${entity}Mapper {")
    bw.newLine()
    bw.write('\t')
    // The parameter name is the lowercased entity name, so Worker gives createWorker(Worker
    // worker).
    bw.write("Long create$entity(${entity} ${entity.toLowerCase()});")
    bw.newLine()
    bw.write('\t')
    bw.write("Integer update$entity(${entity} ${entity.toLowerCase()});")
    bw.newLine()
    bw.write('\t')
    bw.write("${entity} find${entity}ById(Long id);")
    bw.newLine()
    bw.write("}")
    bw.newLine()
    bw.close()
    println("**Info**: ${mapper.path}")
} 
else {
    // The existing interface is kept, and only a warning is logged.
    binding.log.warn("**Warning**: Mapper ${mapper.absolutePath} exists")

}

//Instance XmlParser
def parser = new XmlParser()
// Doctype declarations must stay allowed because mapper XML carries a DOCTYPE. Loading external
// DTDs and external entities is switched off, so parsing does not fetch them.
parser.setFeature('http://apache.org/xml/features/disallow-doctype-decl', false)
parser.setFeature('http://apache.org/xml/features/nonvalidating/load-external-dtd', false)
parser.setFeature('http://xml.org/sax/features/external-general-entities', false)
parser.setFeature('http://xml.org/sax/features/external-parameter-entities', false)

// The XML mapper mirrors the interface's package path under the first resource directory, where
// MyBatis finds it by namespace.
def mapperXmlPath = new File(resourceDir, 
            mapperPackage.replaceAll(Pattern.quote('.'),Matcher.quoteReplacement(File.separator)))
if(! mapperXmlPath.exists()) mapperXmlPath.mkdirs()
def mapperXml = new File(mapperXmlPath,"${entity}Mapper.xml")

//If Mapper.xml exists then only print the generated nodes
if(! mapperXml.exists() || mapperXml.isDirectory()) {
    //IndentPrinter
    def writer = new StringWriter()
    // The IndentPrinter indents with indentSpace, and its true argument makes it add newlines
    // between elements.
    def indentPrinter = new IndentPrinter(new PrintWriter(writer), indentSpace, true)
    def xml = new MarkupBuilder(indentPrinter)
    xml.setEscapeAttributes(true)

    def xmlHelper = new MarkupBuilderHelper(xml)
    // The XML declaration and the MyBatis DOCTYPE are emitted before the root element, unescaped.
    xmlHelper.xmlDeclaration(version: '1.0', encoding: 'UTF-8', standalone: 'no')
    xmlHelper.yieldUnescaped("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\" >")

    // The namespace must equal the interface's fully qualified name so the XML statements bind to
    // its methods.
    xml.mapper(namespace:"${mapperPackage}.${entity}Mapper") {
        
        // useGeneratedKeys with keyProperty id writes the database-generated key back into the
        // entity's id.
        insert(id:"create$entity", parameterType:"${clzList[0].getCanonicalName()}", keyProperty:"id", useGeneratedKeys:"true", genInsert(clzList.get(0)))
        mkp.yield('\r\n')
        update(id:"update$entity", parameterType:"${clzList[0].getCanonicalName()}", genUpdate(clzList.get(0)))
        mkp.yield('\r\n')
        select(id:"find${entity}ById", resultType:"${clzList[0].getCanonicalName()}", flushCache:"true", genSelectById(clzList.get(0)))
        mkp.yield('\r\n')
    }
    
    // MarkupBuilder escapes the set and if tags that the update body holds as text. Turning the
    // escapes back into angle brackets restores them as elements. The text is written as built:
    // parsing it again would fetch the DTD and drop the DOCTYPE that MyBatis validates against.
    mapperXml << writer.toString().replaceAll("&lt;", "<").replaceAll("&gt;",">")

    binding.log.info "**Info**: ${mapperXml.getAbsolutePath()}"
} 
else {
    binding.log.warn("**Warning**: Mapper ${mapperXml.absolutePath} exists")
    // The existing file is only parsed to serve as the parent for new nodes. It is never
    // rewritten, so the printed statements must be merged by hand.
    def mapperRoot = parser.parseText(mapperXml.getText())
    def nodePrinter = new NodePrinter()

    println "................................................................"
    // These nodes use the plain entity name as their type, where the fresh file uses the canonical
    // class name.
    def node = parser.createNode(mapperRoot, 'insert', ['id':"create$entity", 'parameterType':"$entity", 'keyProperty':'id', 'useGeneratedKeys':'true'])
    node.setValue(genInsert(clzList.get(0)))
    nodePrinter.print(node)
    
    println "................................................................"
    node = parser.createNode(mapperRoot, 'update', ['id':"update$entity", 'parameterType':"$entity"])
    node.setValue(genUpdate(clzList.get(0)))
    nodePrinter.print(node)

    /* <select id="findWorkerById" resultType="Worker"*/
    println "................................................................"
    node = parser.createNode(mapperRoot, 'select', ['id':"find${entity}ById", 'resultType':"$entity"])
    node.setValue(genSelectById(clzList.get(0)))
    // The script's result is whatever the printer returns for the last node.
    return nodePrinter.print(node)
}
