/**
 * default application.yml.
 */
'application.yml'{
    spring {
        application {
            // Sets the application name to the project's artifactId.
            return name = binding.project.artifactId
        }
    }
    return logging {
        file{
            // Single quotes keep ${...} literal in the output.
            name = '${spring.application.name}'
            return  path = '${java.io.tmpdir}'
        }
    }
}
