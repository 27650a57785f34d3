/*
 * Checks that among the project's production classes in this package tree, the controller, service
 * and repository layers depend only downward. Only dependencies between these layers count.
 * Optional layers and allowEmptyShould let the check pass when a layer, or every layer, has no
 * classes yet.
 */
package io.github.valnonex

import com.tngtech.archunit.core.importer.ClassFileImporter
import com.tngtech.archunit.core.importer.ImportOption
import org.junit.jupiter.api.Test

import static com.tngtech.archunit.library.Architectures.layeredArchitecture

/**
 * The layers that the arch script lays out call downwards only: controller, service, repository.
 */
class ArchLayerTest {

    @Test
    void layersAreOnlyCalledFromAbove() {
        // DO_NOT_INCLUDE_TESTS leaves test classes out, so the tests do not count as callers.
        def classes = new ClassFileImporter()
                .withImportOption(ImportOption.Predefined.DO_NOT_INCLUDE_TESTS)
                .importPackages(ArchLayerTest.package.name)
        layeredArchitecture().consideringOnlyDependenciesInLayers()
                .withOptionalLayers(true)
                .layer('Controller').definedBy('..controller..')
                .layer('Service').definedBy('..service..')
                .layer('Repository').definedBy('..repository..')
                .whereLayer('Controller').mayNotBeAccessedByAnyLayer()
                .whereLayer('Service').mayOnlyBeAccessedByLayers('Controller')
                .whereLayer('Repository').mayOnlyBeAccessedByLayers('Service')
                .allowEmptyShould(true)
                .check(classes)
    }
}
