// Gives the mvc and onion architectures the same five package names.
arch {
    mvc {
        value = [
            'entity', 'repository', 'service', 'controller', 'config'
        ]
    }

    onion {
        value = [
            'entity', 'repository', 'service', 'controller', 'config'
        ]
    }
}
