/*
 * Registers, for each Android library build variant, the tasks that build javadoc, sources and
 * native symbol archives, plus a Maven publication that ships the variant's AAR with whichever of
 * those archives the extension enables. Variants are first filtered by build type and by the
 * flavor settings on this class. The flavor name decides the publication's artifactId. The POM
 * gets a hand-built dependencies list taken from the project's configurations. Setup runs once per
 * variant through the libraryVariants callback, and the emittedVariantNames set is shared across
 * those callbacks.
 */
package io.github.calnezo.publish

import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ExcludeRule
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.jvm.tasks.Jar

/**
 * 配置要发布的 Android Library 项目的 Build 变体
 * */
class AndroidPublish extends BasePublish {
    /**
     * 是否要发布 {@link #defaultFlavor} 及 {@link #publishFlavors} 之外的其他 Flavor
     */
    boolean publishAllFlavors = true
    /**
     * 要发布的 flavor 名称集合
     */
    Set<String> publishFlavors = []
    /**
     * 此库项目的默认 flavor 的名称
     */
    String defaultFlavor

    AndroidPublish(BasePublishExtension basePublishExtension) {
        super(basePublishExtension)
    }

    @Override
    void emitPublicationDSL(Project project) {
        // Shared by every variant callback so that artifactId and POM setup runs only once per
        // capitalized variant name.
        HashSet emittedVariantNames = new HashSet()
        def android = project.android
        // The closure runs for variants that already exist and for any added later, so each step
        // below happens once per variant.
        android.libraryVariants.all { variant ->
            if (basePublishExtension.isFilterDebug && variant.buildType.name.toLowerCase() == "debug"){
                return
            }
            // 因为 flavor 和 build variant 结合就构成了我们说的项目的 Build 变体
            String variantName = variant.name
            String cVariantName = variantName.capitalize()
            println("variantName is ${variantName}, cVariantName is ${cVariantName}" )
            def flavorName = variant.flavorName
            // Strips the flavor prefix from the variant name, e.g. "freeRelease" with flavor
            // "free" leaves "Release", which is passed to unCapitalize and later names the symbols
            // classifier.
            def variantOnlyName = unCapitalize(variantName.substring(flavorName.length(), variantName.length()))
            // Worked out before the default flavor is blanked, so a default-flavor variant still
            // takes the flavor branch at artifactId time.
            def hasFlavor = variant.flavorName != null && !variant.flavorName.isEmpty()
            // Blanking the default flavor keeps it past the filter below and makes its artifactId
            // suffix empty, so it publishes under the plain artifactId.
            if (flavorName == defaultFlavor) {
                flavorName = ""
            }

            def cFlavorName = flavorName.capitalize()
            println("cFlavorName is ${cFlavorName}, flavorName is ${flavorName}, variantOnlyName is ${variantOnlyName}")
            // With publishAllFlavors off, only variants with no flavor, the default flavor, or a
            // flavor listed in publishFlavors go on.
            if ((!publishAllFlavors) && (!flavorName.empty) && (!publishFlavors.contains(flavorName))) return

            // findByName returns null when no such task exists, so the javadoc and sources tasks
            // may get no extra dependency.
            def generateSourcesTask = project.tasks.findByName("generate${cVariantName}Sources")
            def javadocTask = project.task("javadoc${cVariantName}", type: Javadoc) {
                group = "documentation"
                title = null
                source = variant.javaCompile.source
                // The boot classpath entries are joined with the platform path separator so
                // Android framework classes resolve while javadoc runs.
                classpath += project.files(android.getBootClasspath().join(File.pathSeparator))
                classpath += variant.javaCompile.classpath
                classpath += variant.javaCompile.outputs.files
                options {
                    encoding = "utf-8"
                }
                // Each variant's javadoc task writes to its own directory.
                destinationDir = project.file("${project.buildDir}/docs/javadoc/${variantName}")
                exclude("**/BuildConfig.java")
                exclude("**/R.java")
                // Javadoc errors do not fail the build.
                failOnError false
                dependsOn generateSourcesTask
            }

            def javadocJarTask = project.task("javadocJar${cVariantName}", type: Jar) {
                delegate[KEY_ARCHIVE_CLASSIFIER] = 'javadoc'
                from javadocTask.destinationDir
                dependsOn javadocTask
            }

            def sourcesJarTask = project.task("sourcesJar${cVariantName}", type: Jar) {
                delegate[KEY_ARCHIVE_CLASSIFIER] = 'sources'
                List srcDirs = []

                // add variant sources
                variant.sourceSets.each { sources ->
                    // 收集各语言的源码目录
                    ['java', 'groovy', 'scala', 'kotlin'].each {
                        if (sources.hasProperty(it)) {
                            // Collects the srcDirs sets of each language a source set declares;
                            // `from` flattens the list into directories.
                            srcDirs << sources[it].srcDirs
                        }
                    }
                }

                from srcDirs
                dependsOn generateSourcesTask
            }

            // Native symbol archives are set up only for variants that have an external native
            // build task.
            def externalNativeBuildTask = project.tasks.findByName("externalNativeBuild${cVariantName}")
            Zip nativeSymbolZipTask = null
            if (externalNativeBuildTask != null) {
                nativeSymbolZipTask = project.task("nativeSymbolZip${cVariantName}", type: Zip) {
                    delegate[KEY_ARCHIVE_CLASSIFIER] = "${variantOnlyName}Symbols"
                    from externalNativeBuildTask.objFolder
                    include '*/*.so'
                    dependsOn externalNativeBuildTask
                }

                // 没有生成符号文件时，从发布内容中移除符号包
                externalNativeBuildTask.doLast {
                    // If the zip found no .so files, the symbols artifact is taken out of this
                    // variant's publication, matched by archive path, so no empty archive is
                    // published.
                    if (nativeSymbolZipTask.inputs.sourceFiles.empty) {
                        def publication = project.publishing.publications.getByName("${publicationName}${cVariantName}")
                        return publication.artifacts.removeIf {
                            it.file == nativeSymbolZipTask.archivePath
                        }
                    }
                }
            }

            // Uses bundle<Variant>Aar when that task exists and falls back to bundle<Variant>
            // otherwise.
            def bundleTask = project.tasks.findByName("bundle${cVariantName}Aar")
            if (bundleTask == null) {
                bundleTask = project.tasks.findByName("bundle${cVariantName}")
            }

            // emit the publication node
            project.publishing.publications {
                "${publicationName}${cVariantName}"(MavenPublication) {
                    // The bundled AAR is always the main artifact; the sources, javadoc and
                    // symbols archives are attached only when the matching extension flags are
                    // set.
                    artifact(source: bundleTask)
                    if (basePublishExtension.withSources) {
                        artifact(source: sourcesJarTask, classifier: "sources")
                    }
                    if (basePublishExtension.withJavadoc) {
                        artifact(source: javadocJarTask, classifier: "javadoc")
                    }
                    if (basePublishExtension.withNativeSymbols && nativeSymbolZipTask != null) {
                        artifact(source: nativeSymbolZipTask, classifier: "symbols")
                    }
                    groupId = this.basePublishExtension.groupId

                    version = this.basePublishExtension.getFullVersion()

                    // Guards artifactId and POM setup so they run only the first time a given
                    // variant name is configured.
                    if (!emittedVariantNames.contains(cVariantName)) {
                        emittedVariantNames << cVariantName
                        // 有 flavor 时为 artifactId 添加后缀
                        if (hasFlavor) {
                            // Only the first product flavor of the variant is checked for an
                            // artifactIdSuffix.
                            def currFlavor = variant.productFlavors.get(0)
                            def actualArtifactIdSuffix = ""
                            // 检查此变体是否具有 artifactIdSuffix 定义
                            if (currFlavor.ext.has("artifactIdSuffix")) {
                                actualArtifactIdSuffix = currFlavor.ext.artifactIdSuffix
                                int firstNotBarPos = 0
                                // Drops leading dashes, e.g. "-pro" becomes "pro" and gives
                                // "<artifactId>-pro", while "---" becomes empty and leaves the
                                // plain artifactId.
                                while (firstNotBarPos < actualArtifactIdSuffix.length() && actualArtifactIdSuffix.charAt(firstNotBarPos) == '-') {
                                    firstNotBarPos++
                                }
                                actualArtifactIdSuffix = actualArtifactIdSuffix.substring(firstNotBarPos)
                            } else {
                                // With no suffix defined, the flavor name is used, which is empty
                                // for the default flavor.
                                actualArtifactIdSuffix = flavorName
                            }
                            artifactId = actualArtifactIdSuffix.empty ? this.artifactId :
                                    "${this.artifactId}-${actualArtifactIdSuffix}"
                        } else {
                            // 没有 flavor，直接使用 artifactId。
                            artifactId = this.artifactId
                        }
                        // The POM closure is re-delegated to this pom spec, so its settings apply
                        // to this publication's POM.
                        def mavenPom = getMavenPom()
                        pom {
                            packaging = "aar"
                            mavenPom.setDelegate(delegate)
                            mavenPom.call()
                            withXml {
                                def depsNode = asNode().appendNode('dependencies')

                                def addDep = { Dependency dep, String scope ->
                                    if (dep.group == null || dep.version == null || dep.name == null || dep.name == "unspecified") {
                                        return
                                    }
                                    def artifactId = dep.name
                                    def version = dep.version

                                    if (dep instanceof ProjectDependency) {
                                        // 项目依赖优先使用该项目声明的 artifactId 和 fullVersion
                                        def p = dep.dependencyProject
                                        // For a project dependency, that project's artifactId and
                                        // fullVersion properties are used when it defines them;
                                        // otherwise the dependency's own name and version are
                                        // kept.
                                        if (p.hasProperty("artifactId")) {
                                            artifactId = p.property("artifactId")
                                        }
                                        if (p.hasProperty("fullVersion")) {
                                            version = p.property("fullVersion")
                                        }
                                    }

                                    def node = depsNode.appendNode('dependency')

                                    node.appendNode('groupId', dep.group)
                                    node.appendNode('artifactId', artifactId)
                                    node.appendNode('version', version)
                                    node.appendNode('scope', scope)

                                    if (!dep.transitive) {
                                        // If this dependency is not transitive,
                                        // we want to exclude everything
                                        def exclusionNode = node.appendNode('exclusions').appendNode('exclusion')
                                        // A non-transitive dependency gets a wildcard exclusion,
                                        // so consumers pull none of its transitive dependencies.
                                        exclusionNode.appendNode('groupId', '*')
                                        exclusionNode.appendNode('artifactId', '*')
                                    } else if (!dep.properties.excludeRules.empty) {
                                        // Otherwise add specific exclude rules.
                                        def exclusions = node.appendNode('exclusions')
                                        dep.properties.excludeRules.each { ExcludeRule rule ->
                                            def exclusionNode = exclusions.appendNode('exclusion')
                                            // A rule with no group or module is written as the
                                            // wildcard '*' in that position.
                                            exclusionNode.appendNode('groupId', rule.group ?: '*')
                                            exclusionNode.appendNode('artifactId', rule.module ?: '*')
                                        }
                                    }
                                }

                                // Without this flag, the POM keeps an empty dependencies node.
                                if (basePublishExtension.withDependencies) {
                                    Set visitedDeps = [] as Set
                                    // The map literal keeps its insertion order, so a dependency
                                    // present in several configurations is written once, with the
                                    // scope of the first listed configuration, mapped to its
                                    // Maven scope.
                                    [
                                            compile: "compile",
                                            api: "compile",
                                            implementation: "runtime",
                                            runtimeOnly: "runtime",
                                            provided: "provided"
                                    ].each { conf, scope ->
                                        if (project.configurations.find { it.name.equals(conf) }) {
                                            project.configurations[conf].allDependencies.each {
                                                // Skips dependencies already written from an earlier
                                                // configuration.
                                                if (visitedDeps.contains(it)) {
                                                    return
                                                }
                                                addDep(it, scope)
                                                visitedDeps.add(it)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
