// Lists layer directory names under layout.value, in ConfigSlurper closure syntax.
layout {
    value = ['entity', 'repository', 'service', 'controller', 'config', 'api']
}
