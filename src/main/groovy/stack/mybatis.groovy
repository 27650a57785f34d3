/*
 * Loads the helper scripts through a shell sharing this binding, stores the matching JDBC driver
 * in the binding, then prepares the POM and application.yml and puts MapperScan on the repository
 * package.
 */
import groovy.transform.Field

@Field
def CLEAN_PROJECT = true

def currentFile = new File(getClass().protectionDomain.codeSource.location.path)
GroovyShell groovyShell = new GroovyShell(binding)
def app = groovyShell.parse(new File(currentFile.parentFile, '../common/app.groovy'))
def pro = groovyShell.parse(new File(currentFile.parentFile, '../common/pro.groovy'))
def util = groovyShell.parse(new File(currentFile.parentFile, "mybatisUtil.groovy"))
def mapping = util.getDBTypeMapping()

// 根据数据库类型选出对应的JDBC驱动
binding.setProperty('jdbcDriver', '')
// A supportedDB entry whose second item equals a mapping key supplies its third item as the
// driver, and a later match overwrites an earlier one.
mapping.each { Map.Entry entry ->
    util.supportedDB.each {
        if(entry.key.equals(it.second))
            binding.setProperty('jdbcDriver', it.third)
    }
}

// 初始化pom和application.yml
app.initPOM(currentFile)
app.initApplicationYml(currentFile)
pro.addAnnotationToClass('SpringBootApplication',
        'MapperScan', false, "value={${binding.project.groupId}.repository}")

def info(String index) {
    // Both the index and the command are padded so that lines of help output line up.
    println "${index.padRight(2)}> ${'mvn sbt:stack -Dtarget=mybatis'.padRight(30)} -Daction=exec: Use this command to setup mybatis for project"
}
