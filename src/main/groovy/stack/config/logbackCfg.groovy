/**
 * default application.yml.
 */
'application.yml'{
    spring {
        application {
            // Sets the application name to the project's artifactId.
            name = binding.project.artifactId
        }
    }
    logging {
        file{
            // Single quotes keep ${...} literal in the output.
            name = '${spring.application.name}'
            path = '${java.io.tmpdir}'
        }
    }
}
