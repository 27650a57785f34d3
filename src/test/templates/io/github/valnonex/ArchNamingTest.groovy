/*
 * For each of four layer packages, checks that the top-level production classes end with the
 * layer's name. Nested classes are not checked. allowEmptyShould lets a layer with no classes
 * pass.
 */
package io.github.valnonex

import com.tngtech.archunit.core.importer.ClassFileImporter
import com.tngtech.archunit.core.importer.ImportOption
import org.junit.jupiter.api.Test

import static com.tngtech.archunit.lang.syntax.ArchRuleDefinition.classes

/**
 * The top-level classes of each layer that the arch script lays out end with the layer's name.
 */
class ArchNamingTest {

    @Test
    void classesAreNamedAfterTheirLayer() {
        def imported = new ClassFileImporter()
                .withImportOption(ImportOption.Predefined.DO_NOT_INCLUDE_TESTS)
                .importPackages(ArchNamingTest.package.name)
        // Each layer gets its own rule, so every failing layer is reported by its own check call.
        ['controller': 'Controller', 'service': 'Service', 'repository': 'Repository', 'config': 'Config'].each { layer, suffix ->
            classes().that().resideInAPackage('..' + layer + '..').and().areTopLevelClasses()
                    .should().haveSimpleNameEndingWith(suffix)
                    .allowEmptyShould(true)
                    .check(imported)
        }
    }
}
