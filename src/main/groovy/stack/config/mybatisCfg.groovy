'application.yml' {
  spring {
    application {
      name = binding.project.artifactId
    }
    datasource {
      url = 'todo'
      // Hyphenated keys are set through quoted property names because they are not valid Groovy
      // identifiers.
      this.'driver-class-name' = binding.jdbcDriver
      username = 'sa'
      password = ''
      hikari{
        this.'maximum-pool-size' = 100
        this.'minimum-idle' = 10
      }
    }
  }
  mybatis {
    configuration{
      mapUnderscoreToCamelCase = true
    }
  }
  logging {
    file{
      // Single quotes keep these placeholders literal, so Spring resolves them at runtime rather
      // than Groovy.
      name = '${spring.application.name}'
      path = '${java.io.tmpdir}'
    }
  }
}
'application-test.yml' {
  spring {
    datasource {
      url = 'jdbc:h2:mem:test'
      this.'driver-class-name' = 'org.h2.Driver'
      username = 'sa'
      password = ''
      // The two version checks are complementary, so exactly one of the two H2 platform key
      // layouts is written.
      if (springbootVersion < '2.5.0') {
        initialize = true
        platform = 'h2'
      }
    }
    if (springbootVersion >= '2.5.0') {
      sql {
        init {
          platform = 'h2'
        }
      }
    }
  }
}
