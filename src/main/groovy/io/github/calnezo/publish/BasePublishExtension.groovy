/*
 * Collects Maven publishing settings for a Gradle project and, once the project is evaluated,
 * applies the maven-publish and signing plugins and registers the target repositories. inject
 * starts the work by hooking afterEvaluate, which runs these steps in order: read
 * local.properties, fill unset options from Gradle properties, queue the default repository
 * closures, validate the coordinates, then emit the DSL and sign every publication. Repository
 * closures come from publishToMaven and from handleRepo, and all of them are applied in
 * emitRepositoryDSL. Subclasses add the publication itself through the empty emitPublicationDSL
 * and mountAdditionalLogic hooks.
 */
package io.github.calnezo.publish

import org.gradle.api.GradleException
import org.gradle.api.Project

class BasePublishExtension {

    /**
     * These are repository names that handleRepo registers; Gradle builds publish task names from
     * them.
     */
    public static final String MAVEN_RELEASE = "MavenRelease"
    public static final String MAVEN_SNAP_SHOT = "MavenSnapShot"

    //gradle配置属性
    Boolean isSnapshot                  //是否发布为snapshot版本
    /**
     * This value comes from a root project property and is appended to version by getFullVersion.
     */
    private String versionSuffix = ""   //fullVersion = version + versionSuffix
    protected boolean printModules = false
    Boolean withJavadoc                 //是否生成javadoc jar文件
    Boolean withSources                 //是否生成source jar文件
    Boolean withNativeSymbols           //是否生成Native symbols jar文件
    Boolean withDependencies            //发布时，是否保留全部依赖
    String groupId = ''                 //maven 仓库组名
    String artifactId = ''              //artifact
    String version = ''                 //version
    String snapshotsRepoUrl = 'https://s01.oss.sonatype.org/content/repositories/snapshots/'
    String releasesRepoUrl = 'https://s01.oss.sonatype.org/service/local/staging/deploy/maven2/'
    String nexusUsername = ''           //nexus用户名
    String nexusPassword = ''           //nexus密码
    Boolean isFilterDebug               //是否过滤debug包

    boolean publishToBintray = false

    Project project
    MavenPom mavenPom
    /**
     * Closures are added only through bintrayPackage and publishToBintray.
     */
    private final ArrayList<Closure> bintrayConfigureClosures = []
    private final ArrayList<Closure> mavenPublishClosures = []
    final Map<String, Object> paramsMap = new HashMap<>()

    void printMsg() {
        println(" 发布 ${groupId}:${artifactId}:${version}")
        println("使用文档地址： https://wiki.example/docs/page/1")
    }

    void printMsgDebug() {
        println(" info ${groupId}:${artifactId}:${version}")
    }

    /**
     * All configuration is deferred to afterEvaluate so values set in the build script's extension
     * block are visible; signing runs last because publications only exist after publish has
     * emitted the DSL.
     */
    void inject(Project proj) {
        this.project = proj
        proj.afterEvaluate {
            injectLocal()
            fillDefaultConfiguration()
            System.out.println("afterEvaluate" + this.toString())
            handleRepo()
            this.publish()

            proj.with {
                signing {
                    sign publishing.publications
                }
            }
        }
    }

    /**
     * These closures are appended after any publishToMaven closures, so user repositories are
     * emitted first. The name and url are set on the repository each closure is delegated to in
     * emitRepositoryDSL, while the credentials are read from this extension, already filled by
     * fillDefaultConfiguration.
     */
    void handleRepo() {
        Closure ccSnapShotPublishClosure = {
            name = MAVEN_SNAP_SHOT
            url = snapshotsRepoUrl
            credentials {
                username = nexusUsername
                password = nexusPassword
            }
        }
        Closure ccReleasePublishClosure = {
            name = MAVEN_RELEASE
            url = releasesRepoUrl
            credentials {
                username = nexusUsername
                password = nexusPassword
            }
        }

        Closure mavenPublishClosure = {
            name = "Maven"
            url = releasesRepoUrl
            credentials {
                username = nexusUsername
                password = nexusPassword
            }
        }
        this.mavenPublishClosures.add(mavenPublishClosure)
        this.mavenPublishClosures.add(ccSnapShotPublishClosure)
        this.mavenPublishClosures.add(ccReleasePublishClosure)
    }

    /**
     * Every entry is copied into paramsMap with its key turned into a string; an existing key is
     * overwritten and a missing file only logs.
     */
    void injectLocal() {
        File secretPropsFile = project.rootProject.file("local.properties")
        if (secretPropsFile.exists()) {
            println("Found secret props file, loading props")
            Properties p = new Properties()
            secretPropsFile.withInputStream { p.load(it) }
            p.entrySet().forEach {
                def key = it.getKey().toString()
                def value = it.getValue()
                paramsMap.put(key, value)
            }

            // 只打印键名，避免把密码等敏感值写入日志
            System.out.println("paramsMap is ${paramsMap.keySet()}")
        } else {
            println("No props file, loading env vars")
        }
    }

    /**
     * For example, "MyLib" becomes "myLib"; null or empty input is returned unchanged.
     */
    protected final String unCapitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str
        }

        return "" + Character.toLowerCase(str.charAt(0)) + str.substring(1)
    }

    protected void publish() {
        // Only tasks added after this hook is registered get the doLast message, and the match is
        // by name prefix alone.
        project.tasks.whenTaskAdded {
            if (it.name.startsWith("publish")) {
                return it.doLast {
                    printMsg()
                }
            }
        }
        // This must run before the DSL is emitted, because it settles groupId, artifactId and
        // version and stores fullVersion in project.ext.
        verifyPublishConfiguration()
        println("aGPVersion is ${VersionsCompat.androidAGPVersion}, lessThan_3_6_0 is ${VersionsCompat.lessThan(AGPVersion.AGP_3_6_0)}")
        checkAddPlugin('maven-publish')
        checkAddPlugin('signing')

        mountAdditionalLogic(project)

        emitPublicationDSL(project)
        emitRepositoryDSL(project)
    }

    /**
     * The plugin is applied only if the project does not already have it, so a build that applies
     * it itself is left alone.
     */
    private void checkAddPlugin(String id) {
        if (!project.plugins.hasPlugin(id)) {
            project.plugins.apply(id)
        }
    }

    void bintrayPackage(Closure cl) {
        if (cl != null) {
            bintrayConfigureClosures << cl
        }
    }

    void publishToMaven(Closure cl) {
        if (cl != null) {
            mavenPublishClosures << cl
        }
    }

    /**
     * Unlike bintrayPackage, this call also sets the publishToBintray flag, but only when a
     * closure is given.
     */
    void publishToBintray(Closure cl) {
        if (cl != null) {
            publishToBintray = true
            bintrayConfigureClosures << cl
        }
    }

    /**
     * For example, version "1.2.0", suffix "-beta" and isSnapshot true give "1.2.0-beta-SNAPSHOT".
     * A null isSnapshot counts as false, and an existing -SNAPSHOT ending is not doubled.
     */
    public String getFullVersion() {
        def ver = version + versionSuffix
        if (isSnapshot) {
            if (!ver.endsWith("-SNAPSHOT")) {
                ver += "-SNAPSHOT"
            }
        }
        return ver
    }

    /**
     * Only options still null or empty are filled, so explicit extension values win. A Boolean
     * becomes true only for the text "true" in any case. The four artifact options default to
     * true, and snapshot and debug filtering default to false.
     */
    protected void fillDefaultConfiguration() {
        // This is set by the property's mere presence, whatever its value.
        printModules = project.rootProject.hasProperty('printModules')

        if (project.rootProject.hasProperty('versionSuffix')) {
            versionSuffix = project.rootProject.versionSuffix
        }

        if (isEmpty(nexusUsername)) {
            nexusUsername = getPropertiesValue("nexusUsername", "")
        }

        if (isEmpty(nexusPassword)) {
            nexusPassword = getPropertiesValue("nexusPassword", "")
        }

        if ((isFilterDebug == null)) {
            isFilterDebug = Boolean.parseBoolean(getPropertiesValue("isFilterDebug", "false"))
        }

        if (isSnapshot == null) {
            isSnapshot = Boolean.parseBoolean(getPropertiesValue("isSnapshot", "false"))
        }

        if (withJavadoc == null) {
            withJavadoc = Boolean.parseBoolean(getPropertiesValue("withJavadoc", "true"))
        }

        if (withSources == null) {
            withSources = Boolean.parseBoolean(getPropertiesValue("withSources", "true"))
        }

        if (withNativeSymbols == null) {
            withNativeSymbols = Boolean.parseBoolean(getPropertiesValue("withNativeSymbols", "true"))
        }

        if (withDependencies == null) {
            withDependencies = Boolean.parseBoolean(getPropertiesValue("withDependencies", "true"))
        }
    }

    /**
     * The project property is checked first, then the root project's, then the values loaded from
     * local.properties. Any key containing "password" is masked in the log. With a null fallback
     * nothing is printed and null is returned, which lets callers chain to a second key.
     */
    private <T> T getPropertiesValue(String key, T ignoreValue) {
        def value = project.properties[key]
        if (value != null) {
            System.out.println("key:${key}, value: ${key.toLowerCase().contains("password") ? "******" : value}")
            return value
        }

        value = project.rootProject.properties[key]
        if (value != null) {
            System.out.println("key:${key}, value: ${key.toLowerCase().contains("password") ? "******" : value}")
            return value
        }

        value = paramsMap[key]
        if (value != null) {
            System.out.println("key:${key}, value: ${key.toLowerCase().contains("password") ? "******" : value}")
            return value
        }

        if (ignoreValue != null) {
            System.err.println("${key} not specified, used default value: ${ignoreValue}")
        }

        return ignoreValue
    }

    private void verifyPublishConfiguration() {
        // The lookup order is groupId, then GROUP, then the built-in default; artifactId follows
        // the same pattern and falls back to the project name.
        if (isEmpty(groupId)) {
            groupId = getPropertiesValue("groupId", null)
        }
        if (isEmpty(groupId)) {
            groupId = getPropertiesValue("GROUP", "io.github.example")
        }
        if (isEmpty(version)) {
            version = getPropertiesValue("version", "1.0.0")
            // Gradle reports "unspecified" for a project whose version is not set.
            if (version == Project.DEFAULT_VERSION) {
                version = "1.0.0"
            }
        }
        System.out.println("version222")
        System.out.println("version: ${version}")
        if (isEmpty(artifactId)) {
            artifactId = getPropertiesValue("artifactId", null)
        }

        if (isEmpty(artifactId)) {
            artifactId = getPropertiesValue("POM_ARTIFACT_ID", project.name)
        }

        // This check must follow the version lookup, since fullVersion is built from the version
        // and suffix that are now settled.
        checkVersion()

        project.ext.fullVersion = fullVersion
    }

    private static boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0
    }

    private void checkVersion() {
        if (!(fullVersion ==~ '\\d+\\.\\d+(?:\\.\\d+)?(?:\\.\\d+)?(?:-[\\w-]+)?')) {
            def message = "Invalid version: $fullVersion"
            if (isSnapshot) {
                System.err.println(message)
            } else {
                throw new GradleException(message)
            }
        }
    }

    final String getPublicationName() {
        return artifactId
    }

    /**
     * This empty hook runs after the plugins are applied and before any DSL is emitted.
     */
    protected void mountAdditionalLogic(def project) {

    }

    protected void emitPublicationDSL(Project project) {
    }

    private void emitRepositoryDSL(Project project) {

        // Each closure becomes its own maven repository. The closure is delegated to that
        // repository so its assignments configure it.
        mavenPublishClosures.each { cl ->
            return project.publishing.repositories {
                maven {
                    cl.delegate = delegate
                    // AGP 4.0.0 及以上需要显式允许非安全协议
                    if (VersionsCompat.greatThanOrEqual(AGPVersion.AGP_4_0_0)) {
                        // This is set before the closure runs, so a closure can still assign its
                        // own value.
                        allowInsecureProtocol = true
                    }
                    cl.call()
                }
            }
        }
    }

    @Override
    public String toString() {
        return "BasePublishExtension{" +
                "isSnapshot=" + isSnapshot +
                ", versionSuffix='" + versionSuffix + '\'' +
                ", printModules=" + printModules +
                ", withJavadoc=" + withJavadoc +
                ", withSources=" + withSources +
                ", withNativeSymbols=" + withNativeSymbols +
                ", withDependencies=" + withDependencies +
                ", groupId='" + groupId + '\'' +
                ", artifactId='" + artifactId + '\'' +
                ", version='" + version + '\'' +
                ", snapshotsRepoUrl='" + snapshotsRepoUrl + '\'' +
                ", releasesRepoUrl='" + releasesRepoUrl + '\'' +
                ", nexusUsername='" + nexusUsername + '\'' +
                ", nexusPassword='" + (isEmpty(nexusPassword) ? "" : "******") + '\'' +
                ", isFilterDebug=" + isFilterDebug +
                ", publishToBintray=" + publishToBintray +
                ", project=" + project +
                ", mavenPom=" + mavenPom +
                ", bintrayConfigureClosures=" + bintrayConfigureClosures +
                ", mavenPublishClosures=" + mavenPublishClosures +
                ", paramsMap=" + paramsMap.keySet() +
                '}'
    }
}
