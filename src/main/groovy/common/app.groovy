// Adds Maven-plugin and dependency entries from per-script XML config files to the project's
// pom.xml, merges default Spring application YAML files into the project's resource folders, and
// checks that configured artifacts are present in the project. initPOM first makes sure the
// properties, build.plugins and reporting.plugins sections exist. It then passes each matching
// config XML to appendArtifact, which recurses down to each dependency and plugin element.
// appendArtifact uses getPOMNodePath and artifactMap to find which project artifact list to check
// before inserting. The pom is rewritten on disk after the skeleton step and again after the
// merge, so each step reads the text the previous one wrote.
@Grapes([
    @Grab(group = 'com.google.guava', module = 'guava', version = '30.0-jre'),
    @Grab(group = 'jaxen', module = 'jaxen', version = '1.1.4'),
    @Grab(group = 'org.yaml', module = 'snakeyaml', version = '1.30'),
    @Grab(group = 'org.jsoup', module = 'jsoup', version = '1.14.3')
])
import groovy.transform.Field
import groovy.xml.StreamingMarkupBuilder
import org.apache.maven.plugin.MojoExecutionException
import org.jsoup.Jsoup
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

// Directory holding the running script; validate looks for category folders beside it.
@Field def currentPath = new File(getClass().protectionDomain.codeSource.location.path).parentFile
@Field def pom = new File(binding.project.basedir, "pom.xml")
// Maps a node's ancestor path, joined with dots, to the project property that lists artifacts
// already resolved for that section.
@Field def artifactMap = [
    "build.plugins": "pluginArtifacts",
    "dependencies": "artifacts",
    "reporting.plugins": "reportArtifacts"
]

// Example: "1.8.0_292" gives jdk8 and "11.0.2" gives jdk11; any other version, such as "17.0.1",
// gives null.
def javaVersion() {
  // choose a rule: java -version is 1.8.x or 11.x.x
  def v = System.getProperty("java.version")
  if (v.startsWith("1.8")) {
    return "jdk8"
  } else if (v.startsWith("11.")) {
    return "jdk11"
  } else {
    return null
  }
}

// A -jdkN file applies only on that JDK, and -junit5 or -junit4 only when the project has that
// JUnit; any other file always applies.
def versionedArtifact(File f) {
  if (f.name =~ ".*-jdk\\d+\\.xml\$") {
    return f.name.endsWith("-${javaVersion()}.xml")
  } else if (f.name =~ ".*-junit\\d+\\.xml\$") {
    return (f.name.endsWith("-junit5.xml") ? findArtifact("org.junit.jupiter", "junit-jupiter-api") : findArtifact("junit", "junit")) != null
  } else 
    return true
}

// Matches groupId and artifactId ignoring case and returns the first hit, or null when the project
// has none.
def findArtifact(String groupId, String artifactId, String artifactType="artifacts") {
  binding.project."${artifactType}".find{it.groupId.equalsIgnoreCase(groupId) && it.artifactId.equalsIgnoreCase(artifactId)}
  
}

def initPOM(File mojo, String msg=null) throws Exception{
  def name = mojo.name.split("\\.")[0]
  binding.log.info("Setting up ${msg==null?name:msg}")
  // The same parser is reused for the pom and for the config files, without validation or
  // namespace awareness.
  def parser = new XmlSlurper(false, false)
  def root = parser.parseText(pom.text)
  // create configuration if it is null
  if (root.properties.isEmpty()) {
    root.appendNode{properties {}}
  }
  if (root.build.plugins.isEmpty()) {
      if (root.build.isEmpty()) {
          root.appendNode{build{plugins {}}}
      } else {
          root.build.appendNode{plugins {}}
      }
  }
  // reporting.plugins
  if (root.reporting.plugins.isEmpty()) {
      if (root.reporting.isEmpty()) {
          root.appendNode{reporting{plugins {}}}
      } else {
          root.reporting.appendNode{plugins {}}
      }
  }

  // Nodes added with appendNode on a slurped tree don't show up until the tree is serialized, so
  // the pom is written and parsed again before the config merge.
  def outputBuilder = new StreamingMarkupBuilder()
  pom.text = groovy.xml.XmlUtil.serialize(outputBuilder.bind{mkp.yield root})
  root = parser.parseText(pom.text)

  // append common dependencies/plugins from the config folder
  new File(mojo.parentFile, "config").eachFile {
    // Example: for a script named spring.groovy, config/spring-plugin-jdk11.xml matches but is
    // used only when javaVersion returns jdk11; versionedArtifact decides.
    if (it.name =~ "${name}-(plugin|dependencies).*\\.xml\$") {
      if (versionedArtifact(it)) {
          def artifacts = parser.parseText(it.text)
          appendArtifact(root, artifacts)
      }
    }
  }
  pom.text = groovy.xml.XmlUtil.serialize(outputBuilder.bind{mkp.yield root})
}

// names of the ancestors between the project element and the node
def getPOMNodePath(node) {
  def t = node
  def paths=[]
  // Prepends each ancestor so the outermost comes first; a plugin under project/build/plugins
  // gives ["build","plugins"], which joins to a key of artifactMap.
  while (t.parent().name() != "project") {
    paths.add(0, t.parent().name())
    t = t.parent()
  }

  return paths
}

def appendArtifact(sourceNode, targetNode) {
  if (["dependency", "plugin"].contains(targetNode.name())) {
    def paths = getPOMNodePath(targetNode)
    // If the project already has the artifact, only org.apache.maven.plugins entries can still be
    // added, through overwriteDefaultPOM; otherwise a warning is logged.
    if (findArtifact(targetNode.groupId.text(), targetNode.artifactId.text(), artifactMap[paths.join(".")])) {
        if (!overwriteDefaultPOM(sourceNode, paths.join("."), targetNode)) {
            binding.log.warn("Artifact[${artifactMap[paths.join(".")]}] ${targetNode.groupId.text()}:${targetNode.artifactId.text()} exists")
        }
      
    } else {
      // node path
      def pos = sourceNode
      // Walks the pom tree along the same ancestor path so the node lands in the matching section.
      for (String e : paths) {
        pos = pos.getProperty(e)
      }
      // extract version as variable
      def version = targetNode.version.text()
      if (version) {
        // Example: artifactId maven-surefire-plugin with version 3.0 creates property
        // maven.surefire.version=3.0, and the node's version becomes ${maven.surefire.version}.
        def vName = targetNode.artifactId.text().split("-") as List
        vName = vName.take(2).join(".") + ".version"
        def propList = sourceNode.properties.children().collect{n -> n.name()}
        // An existing property keeps its value, and the appended node still refers to it.
        if (!propList.contains(vName)) {
          sourceNode.properties.appendNode {"${vName}"(version)}
        }
        targetNode.version='${'+  vName + '}'
      }  
      pos.appendNode(targetNode)
    }
  } else {
    targetNode.children().each{
      appendArtifact(sourceNode, it)
    }
  }
}

// Returns true only when it appended the plugin because no node at the same path had matching
// groupId and artifactId.
def overwriteDefaultPOM(root, path, artifact) {
  if(artifact.groupId.text()=='org.apache.maven.plugins') {
    // check if the groupId, artifactId exist or not
    def nodes = root.depthFirst().findAll{it.name() == artifact.name() && it.groupId.text() == artifact.groupId.text() && it.artifactId.text() == artifact.artifactId.text() && getPOMNodePath(it).join(".") == path}
    if (nodes.size() == 0) {
      path.split("\\.").inject(root) { n, e -> n."${e}" }.appendNode(artifact)
    }
    return nodes.size() == 0
  } else {
    return false
  }
}

// Entries of the second map win; nested maps are merged recursively, and two collections become
// their union as a Set, so [1,2] and [2,3] give [1,2,3].
def mergeYaml(Map defaults, Map overrides) {
  overrides.inject(defaults.clone()) { map, entry ->
        if (map[entry.key] instanceof Map && entry.value instanceof Map) {
            map[entry.key] = mergeYaml(map[entry.key], entry.value)
        } else if (map[entry.key] instanceof Collection && entry.value instanceof Collection) {
            map[entry.key] = ((map[entry.key] + entry.value) as Set)
        } else {
            map[entry.key] = entry.value
        }
        return map
    }
}

def initApplicationYml(File mojo) {
  def options = new DumperOptions()
  options.setIndent(2)
  options.setPrettyFlow(true)
  options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
  def yaml = new Yaml(options)
  def mojoName = mojo.name.split("\\.")[0]
  def springBoot=findArtifact("org.springframework.boot", "spring-boot")
  // prepare common config if there is
  def configFile = new File(mojo.parentFile, "config/${mojoName}Cfg.groovy")
  // With no Cfg.groovy for this script, no YAML file is written.
  if (configFile.exists()) {
    def cfgParser = new ConfigSlurper()
    // The config script can read the Maven binding and the Spring Boot artifact's version.
    cfgParser.setBinding([binding: binding, springbootVersion:springBoot?.version ])
    ["application.yml":binding.project.build.resources[0].directory, "application-test.yml":binding.project.build.testResources[0].directory].each{ e ->
      def value = cfgParser.parse(configFile.text)[e.key]
      // check if application.yml exists and merge existing value into the default one
      new File(e.value).with { dir ->
        if (!dir.exists()) dir.mkdirs()
        // A config without an entry for this file leaves it alone.
        if (!value) return
        def ymlFile = new File(dir, e.key)
        if (!ymlFile.exists()) {
          binding.log.warn("No ${e.key} found, init default one")
          ymlFile.withWriter { yaml.dump(value, it) }
        } else {
          def v = ymlFile.withInputStream { yaml.load(it) } as Map
          // The existing file is passed second, so its values override the defaults from the
          // config script.
          ymlFile.withWriter { yaml.dump(mergeYaml(value, v), it) }
        }
      }
    }
  }
}

def getXmlComment(File xml) {
  def doc = Jsoup.parse(xml.text)
  // Returns the trimmed text of the comments directly under the first plugins or dependencies
  // element.
  doc.select("plugins,dependencies").first()?.childNodes()?.stream().filter{it.nodeName().equalsIgnoreCase("#comment")}.collect{it.getData().trim()}
}

/**
checks that the artifacts listed in the category's config files are present in the project
*/
def validate(String target, Script script) throws MojoExecutionException {
  def category = binding.session.userProperties["category"]
  def action = binding.session.userProperties["action"]
  def validator = script.getProperty("dependencies")
  // dependencies maps config file names to the message shown when their artifacts are missing.
  if (!validator) {
    binding.log.warn("The value of the validator is null")
    return null
  }

    return new File(currentPath.parentFile, "${category}/config").eachFile {
      if (!validator.keySet().contains(it.name)) {
        null
      } else {
        binding.log.debug("Validate action ${binding.session.userProperties["action"]}")
        if (it.name =~ ".*-(plugin|dependencies).*\\.xml\$") {
          def parser = new XmlSlurper(false, false)
          def artifact = parser.parse(it)
          artifact.depthFirst().findAll{["dependency", "plugin"].contains(it.name())}.forEach {a ->
            def paths = getPOMNodePath(a)
            if (!findArtifact(a.groupId.text(), a.artifactId.text(), artifactMap[paths.join(".")])) {
            // Stops at the first missing artifact; the message names the value that
            // dependencies maps to this file.
            throw new MojoExecutionException("Missing :${a.groupId.text()}:${a.artifactId.text()} please run ${validator[it.name]}")
            }
          }
        } else {
          null
        }
      }
    }
}
