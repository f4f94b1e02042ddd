/*
 * Stand-in for the Android Gradle Plugin's com.android.library, not the real plugin: no registry
 * here serves it. It holds only what the publish plugin and a small library build use: the api,
 * implementation and runtimeOnly configurations, an `android` extension with product flavors and
 * library variants (each flavor, or none, with debug and release), and per variant the tasks that
 * compile its Java sources, bundle the classes into an .aar and gather its prebuilt .so files as
 * a native build would. It resolves no dependencies and knows no Android SDK.
 */
package com.android.build

import org.gradle.api.DefaultTask
import org.gradle.api.DomainObjectSet
import org.gradle.api.JavaVersion
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.compile.JavaCompile

import javax.inject.Inject

class LibraryPlugin implements Plugin<Project> {
    void apply(Project project) {
        ['api', 'implementation', 'runtimeOnly'].each { project.configurations.create(it) }
        def android = project.extensions.create('android', LibraryExtension, project)
        project.tasks.create('preBuild')
        // Flavors are known once the build script has run.
        project.afterEvaluate {
            (android.productFlavors.toList() ?: [null]).each { flavor ->
                ['debug', 'release'].each {
                    android.libraryVariants.add(new LibraryVariant(project, flavor, new BuildType(name: it)))
                }
            }
        }
    }
}

class LibraryExtension {
    final NamedDomainObjectContainer<ProductFlavor> productFlavors
    final DomainObjectSet<LibraryVariant> libraryVariants
    final File platform

    LibraryExtension(Project project) {
        productFlavors = project.objects.domainObjectContainer(ProductFlavor)
        libraryVariants = project.objects.domainObjectSet(LibraryVariant)
        platform = project.file("${project.buildDir}/intermediates/android-platform")
    }

    void productFlavors(Closure configure) {
        productFlavors.configure(configure)
    }

    /** No Android SDK stands behind this stand-in: its one entry, in place of android.jar, is an empty folder. */
    List<File> getBootClasspath() {
        [platform]
    }
}

/** Gradle decorates it, so a flavor takes `ext` properties such as artifactIdSuffix. */
class ProductFlavor {
    final String name

    @Inject
    ProductFlavor(String name) {
        this.name = name
    }
}

class BuildType {
    String name
}

class SourceDirectories {
    Set<File> srcDirs
}

/** One source set of a variant: src/<name>/java and src/<name>/jniLibs. */
class SourceProvider {
    final SourceDirectories java
    final SourceDirectories jniLibs

    SourceProvider(Project project, String name) {
        java = new SourceDirectories(srcDirs: [project.file("src/${name}/java")] as Set)
        jniLibs = new SourceDirectories(srcDirs: [project.file("src/${name}/jniLibs")] as Set)
    }
}

class LibraryVariant {
    final String name
    final String flavorName
    final BuildType buildType
    final List<ProductFlavor> productFlavors
    final List<SourceProvider> sourceSets
    final JavaCompile javaCompile

    LibraryVariant(Project project, ProductFlavor flavor, BuildType buildType) {
        this.buildType = buildType
        productFlavors = flavor ? [flavor] : []
        flavorName = flavor ? flavor.name : ''
        name = flavor ? flavorName + buildType.name.capitalize() : buildType.name
        sourceSets = (['main', flavorName, buildType.name] - '').collect { new SourceProvider(project, it) }
        // Locals, since `name` inside the task closures below is the task's own.
        def variantName = name
        def cVariantName = name.capitalize()
        def sources = sourceSets
        def generateSources = project.tasks.create("generate${cVariantName}Sources") {
            dependsOn 'preBuild'
        }
        javaCompile = project.tasks.create("compile${cVariantName}JavaWithJavac", JavaCompile) {
            dependsOn generateSources
            source = sources*.java*.srcDirs
            classpath = project.files()
            sourceCompatibility = targetCompatibility = JavaVersion.current().toString()
            destinationDirectory.set(project.file("${project.buildDir}/intermediates/javac/${variantName}"))
        }
        project.tasks.create("bundle${cVariantName}Aar", Zip) {
            from javaCompile.destinationDirectory
            archiveFileName.set("${project.name}-${variantName}.aar")
            archiveExtension.set('aar')
            destinationDirectory.set(project.file("${project.buildDir}/outputs/aar"))
        }
        project.tasks.create("externalNativeBuild${cVariantName}", ExternalNativeBuildTask) {
            objFolder = project.file("${project.buildDir}/intermediates/cmake/${variantName}/obj")
            jniLibs = sources*.jniLibs*.srcDirs.flatten()
        }
    }
}

/** Builds nothing: copies the variant's prebuilt <abi>/*.so files into objFolder. */
class ExternalNativeBuildTask extends DefaultTask {
    @Internal
    File objFolder
    @Internal
    List<File> jniLibs

    @TaskAction
    void build() {
        project.delete(objFolder)
        project.copy {
            from jniLibs
            include '*/*.so'
            into objFolder
        }
    }
}
