/*
 * Builds one flavored Android library once for the whole class, with the classes under
 * target/android-stub answering `com.android.library`, and publishes every variant into a file
 * repository inside that build's temporary folder. publishFlavoredLibrary fills the shared static
 * build before any test runs, and the first three tests only read its archives, POM and console
 * output through entries. The last two tests run their own builds: one swaps the static AGP
 * version and restores it, the other publishes a library with no flavors and with sources, javadoc
 * and native symbols switched off.
 */
package io.github.calnezo.publish

import org.junit.BeforeClass
import org.junit.Test

class AndroidPublishTest {
    /**
     * Both folders go on the buildscript classpath, so applying `com.android.library` loads the
     * classes from target/android-stub next to the compiled publish plugin.
     */
    static final String CLASSPATH = "'${GradleBuild.ROOT}/target/classes', '${GradleBuild.ROOT}/target/android-stub'"
    static final String LIB = '''
apply plugin: 'com.android.library'
apply plugin: 'io.github.calnezo.publish'
'''
    /**
     * Set once in publishFlavoredLibrary and shared by the first three tests, so a test that
     * changed its files would affect the others.
     */
    static GradleBuild build

    /** A flavored library with an api project dependency and a non-transitive implementation one. */
    @BeforeClass
    static void publishFlavoredLibrary() {
        // The free flavor's artifactIdSuffix gives the artifact lib-lite, while paid, which has no
        // suffix, gives lib-paid. `\${rootDir}` is escaped so that Gradle expands it and this
        // GString does not.
        build = new GradleBuild("""$LIB
android {
    productFlavors {
        free { ext.artifactIdSuffix = '--lite' }
        paid {}
    }
}
dependencies {
    api project(':core')
    implementation('org.acme:json:1.5') { transitive = false }
}
publishMavenConfig {
    groupId = 'org.acme'
    publishToMaven { name = 'local'; url = "file://\${rootDir}/repo" }
$JavaPublishTest.POM_CONFIG
}
""", CLASSPATH)
        // Overwrites the settings the constructor wrote, adding core. Core's own group, artifactId
        // and version make the api dependency show up in the POM as org.acme:lib-base:3.0.0.
        build.file('settings.gradle').text = "rootProject.name = 'lib'\ninclude 'core'\n"
        build.file('core/build.gradle').text = "apply plugin: 'java'\napply plugin: 'io.github.calnezo.publish'\n" +
                "group = 'org.acme'\next.artifactId = 'lib-base'\npublishMavenConfig { version = '3.0.0' }\n"
        // Only the paid flavor's source set holds Paid.java, so the lite aar, sources and javadoc
        // must all lack it.
        build.file('src/paid/java/lib/Paid.java').text = 'package lib;\n/** Paid only. */\npublic class Paid {}\n'
        // Only free has a .so file, so lib-lite gets a symbols zip and lib-paid gets none, which
        // leavesOutDebugVariantsAndEmptySymbols checks.
        build.file('src/free/jniLibs/x86/libfree.so').text = 'native'
        // `-PisFilterDebug=true` is what keeps the Debug publication tasks out of the output,
        // which leavesOutDebugVariantsAndEmptySymbols asserts.
        build.run('javadocPaidRelease', 'publishAllPublicationsToLocalRepository', '-PisFilterDebug=true', '-PprintModules')
        assert build.exitCode == 0: build.output
    }

    /**
     * The path is relative to repo/org/acme. The entry names come back in archive order, so
     * callers can compare whole lists.
     */
    static List<String> entries(String path) {
        JavaPublishTest.entries(new File(build.dir, "repo/org/acme/${path}"))
    }

    @Test
    void publishesEachVariantWithItsOwnArchives() {
        // An exact list, not a membership check: the lite aar must hold Lib.class and nothing
        // else.
        assert entries('lib-lite/1.0.0/lib-lite-1.0.0.aar') == ['lib/', 'lib/Lib.class']
        assert 'lib/Paid.class' in entries('lib-paid/1.0.0/lib-paid-1.0.0.aar')
        assert !('lib/Paid.java' in entries('lib-lite/1.0.0/lib-lite-1.0.0-sources.jar'))
        assert 'lib/Paid.java' in entries('lib-paid/1.0.0/lib-paid-1.0.0-sources.jar')
        assert !('lib/Paid.html' in entries('lib-lite/1.0.0/lib-lite-1.0.0-javadoc.jar'))
        assert 'lib/Paid.html' in entries('lib-paid/1.0.0/lib-paid-1.0.0-javadoc.jar')
        assert entries('lib-lite/1.0.0/lib-lite-1.0.0-symbols.zip') == ['x86/', 'x86/libfree.so']

        def pom = new XmlSlurper().parse(new File(build.dir, 'repo/org/acme/lib-paid/1.0.0/lib-paid-1.0.0.pom'))
        assert pom.packaging.text() == 'aar'
        assert [pom.name, pom.licenses.license.name, pom.scm.url] == ['Lib', 'MIT', 'https://example.org/scm']
        // The order is checked too. The api project dependency maps to compile scope and the
        // implementation one to runtime scope.
        def deps = pom.dependencies.dependency.collect { [it.groupId, it.artifactId, it.version, it.scope]*.text() }
        assert deps == [['org.acme', 'lib-base', '3.0.0', 'compile'], ['org.acme', 'json', '1.5', 'runtime']]
        // The dependency declared with `transitive = false` must carry a wildcard exclusion of
        // every group and artifact.
        assert pom.dependencies.dependency[1].exclusions.exclusion.collect { [it.groupId, it.artifactId]*.text() } == [['*', '*']]
    }

    @Test
    void leavesOutDebugVariantsAndEmptySymbols() {
        assert !build.output.contains('DebugPublicationToLocalRepository')
        assert !new File(build.dir, 'repo/org/acme/lib-paid/1.0.0').list().any { it.contains('symbols') }
    }

    @Test
    void printsCoordinatesBeforePreBuild() {
        // indexOf returns -1 when the text is missing, so both comparisons also fail if the
        // coordinates line was never printed.
        def printed = build.output.indexOf('Acme Public org.acme:lib: 1.0.0')
        assert printed > build.output.indexOf('> Task :printPublishArtifactInfo')
        assert printed < build.output.indexOf('> Task :preBuild')
    }

    @Test
    void comparesPluginVersionsByNumber() {
        // The AGP version is a static field shared by the JVM, so it is restored in finally. As
        // strings, '10.0.0' sorts below '4.0.0', so these asserts pass only if the parts are
        // compared as numbers.
        def installed = VersionsCompat.androidAGPVersion
        try {
            VersionsCompat.androidAGPVersion = '10.0.0'
            assert VersionsCompat.greatThanOrEqual(AGPVersion.AGP_4_0_0)
            assert !VersionsCompat.lessThan(AGPVersion.AGP_3_6_0)
        } finally {
            VersionsCompat.androidAGPVersion = installed
        }
    }

    @Test
    void plainArtifactIdWithoutFlavorsAndArchivesSwitchedOff() {
        // Without flavors the variants are just debug and release. isFilterDebug is not set here,
        // so the Debug publication is expected as well.
        def plain = new GradleBuild("""$LIB
publishMavenConfig {
    groupId = 'org.acme'
    withNativeSymbols = false
    withSources = false
    withJavadoc = false
    publishToMaven { name = 'local'; url = "file://\${rootDir}/repo" }
}
""", CLASSPATH)
        plain.file('src/main/jniLibs/x86/libplain.so').text = 'native'
        plain.run('publishAllPublicationsToLocalRepository')
        assert plain.exitCode == 0: plain.output
        ['Debug', 'Release'].each { assert plain.output.contains("> Task :publishLib${it}PublicationToLocalRepository") }
        assert new File(plain.dir, 'repo/org/acme/lib/1.0.0').list().findAll { !it.contains('.asc') && !it.contains('.md5') && !it.contains('.sha') }.sort() ==
                ['lib-1.0.0.aar', 'lib-1.0.0.pom']
    }
}
