// Puts the Android libraries on Maven's class paths, as Gradle's Android plugin would (see README.md):
// 1. walks the POMs of the libraries named in pom.xml with Maven's own resolver, choosing versions as
//    Gradle does (highest wins; X, X-android and X-jvm share one version; a POM's dependencyManagement
//    raises versions already in the graph; optional, test, provided and system dependencies skipped);
// 2. unpacks each jar, and each AAR's classes.jar and libs/*.jar, into target/classes (test-only
//    libraries into target/test-classes), appending to META-INF/services files;
// 3. runs Debian's aapt over the app's resources and every AAR's, which makes the resource apk for
//    Robolectric and the libraries' R classes (compiled with the app's sources);
// 4. writes Robolectric's test_config.properties.
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.zip.ZipFile

def repositorySystem = session.container.lookup(RepositorySystem)
def repositorySession = session.repositorySession
def repositories = project.remoteProjectRepositories
def base = project.basedir
def target = new File(project.build.directory)
def classesDir = new File(project.build.outputDirectory)
def testClassesDir = new File(project.build.testOutputDirectory)
def rSourcesDir = new File(target, 'generated-sources/aapt')
def resourcesDir = new File(target, 'android-library-res')
def resourceApk = new File(target, 'piizero-resources.apk')
def manifest = new File(base, 'src/main/AndroidManifest.xml')

def coordinates = { String list -> list.trim().split(/\s+/).collect { it.split(':') as List } }
def mainRoots = coordinates(project.properties['android.libraries'])
def testRoots = coordinates(project.properties['android.test.libraries'])

// --- 1. versions, as Gradle would choose them ---
def family = { String key -> key.replaceAll(/-(android|jvm)$/, '') }
def exactVersion = { String version -> version.replaceAll(/^[\[(]([^,\])]*).*$/, '$1') }  // "[1.13.0]" -> "1.13.0"
def chosen = [:]  // family -> version
def raise = { String key, String version ->
    version = exactVersion(version)
    def current = chosen[family(key)]
    if (current != null && new ComparableVersion(current) >= new ComparableVersion(version)) return false
    chosen[family(key)] = version
    true
}
def descriptors = [:]
def descriptor = { String key ->
    def version = chosen[family(key)]
    descriptors.computeIfAbsent("$key:$version".toString()) {
        def (group, artifact) = key.split(':')
        repositorySystem.readArtifactDescriptor(repositorySession,
                new ArtifactDescriptorRequest(new DefaultArtifact(group, artifact, 'pom', version), repositories, null))
    }
}
def skipped = { String key -> key == 'junit:junit' }
// Walks the graph from the roots at the chosen versions; returns the keys reached and whether a version rose.
def walk = { List roots ->
    def reached = new LinkedHashSet<String>()
    def raised = false
    def managed = []
    def queue = new ArrayDeque<String>(roots.collect { "${it[0]}:${it[1]}".toString() })
    while (!queue.isEmpty()) {
        def key = queue.poll()
        if (!reached.add(key)) continue
        def result = descriptor(key)
        managed.addAll(result.managedDependencies)
        result.dependencies.findAll { !it.optional && it.scope in ['', 'compile', 'runtime'] }.each {
            def depKey = "${it.artifact.groupId}:${it.artifact.artifactId}".toString()
            if (skipped(depKey)) return
            raised |= raise(depKey, it.artifact.version)
            queue.add(depKey)
        }
    }
    def reachedFamilies = reached.collect(family) as Set
    managed.each {
        def depKey = "${it.artifact.groupId}:${it.artifact.artifactId}".toString()
        if (family(depKey) in reachedFamilies && it.artifact.version) raised |= raise(depKey, it.artifact.version)
    }
    [reached, raised]
}
(mainRoots + testRoots).each { raise("${it[0]}:${it[1]}".toString(), it[2]) }
def walked
while ((walked = walk(mainRoots + testRoots))[1]) { }
def allKeys = walked[0]
def mainKeys = walk(mainRoots)[0]

def stamp = new File(target, 'android-libraries.txt')
def libraryList = allKeys.collect { "$it:${chosen[family(it)]}${it in mainKeys ? '' : ' (test)'}" }.join('\n')
if (stamp.isFile() && stamp.text == libraryList) {
    log.info("Android libraries unchanged (${allKeys.size()}), see $stamp")
} else {
    // --- 2. fetch and unpack ---
    def resolve = { String key, String extension ->
        def (group, artifact) = key.split(':')
        try {
            repositorySystem.resolveArtifact(repositorySession, new ArtifactRequest(
                    new DefaultArtifact(group, artifact, extension, chosen[family(key)]), repositories, null)).artifact.file
        } catch (Exception ignored) {
            null
        }
    }
    def unpackJar = { File jar, File into ->
        new ZipFile(jar).withCloseable { zip ->
            zip.entries().each { entry ->
                def name = entry.name
                if (entry.directory || name.endsWith('module-info.class') || name.startsWith('META-INF/versions/')
                        || name ==~ /META-INF\/[^\/]+\.(SF|RSA|DSA)/) return
                def out = new File(into, name)
                out.parentFile.mkdirs()
                def bytes = zip.getInputStream(entry).bytes
                if (name.startsWith('META-INF/services/')) { out.append(bytes); out.append('\n') }
                else out.bytes = bytes
            }
        }
    }
    [classesDir, testClassesDir, resourcesDir, rSourcesDir].each { it.deleteDir(); it.mkdirs() }
    allKeys.each { key ->
        def into = key in mainKeys ? classesDir : testClassesDir
        def pom = resolve(key, 'pom')
        def aar = pom?.text?.contains('<packaging>aar</packaging>') ? resolve(key, 'aar') : null
        def jar = aar ? null : resolve(key, 'jar') ?: resolve(key, 'aar')
        if (jar?.name?.endsWith('.aar')) { aar = jar; jar = null }
        if (jar) {
            unpackJar(jar, into)
        } else if (aar) {
            def unpacked = new File(resourcesDir, key.replace(':', '_'))
            new ZipFile(aar).withCloseable { zip ->
                zip.entries().each { entry ->
                    if (entry.directory) return
                    def out = new File(unpacked, entry.name)
                    // aapt 1 reads the Android 10 framework: folders for API 30 and later name attributes it lacks.
                    def qualifier = (entry.name =~ /^res\/[^\/]*-v(\d+)\//)
                    if (qualifier.find() && (qualifier.group(1) as int) >= 30) return
                    out.parentFile.mkdirs()
                    out.bytes = zip.getInputStream(entry).bytes
                }
            }
            unpacked.eachFileRecurse { if (it.name.endsWith('.jar')) unpackJar(it, into) }
            def res = new File(unpacked, 'res')
            if (res.isDirectory()) {
                res.eachFileRecurse { file ->
                    if (!file.name.endsWith('.xml') || !file.parentFile.name.startsWith('values')) return
                    def text = file.text
                    def rewritten = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replace('<attr name="android:lStar"/>', '<attr name="lStar"/>')
                    if (rewritten != text) file.text = rewritten
                }
            }
        } else {
            log.info("No jar or AAR for $key (a POM-only module)")
        }
    }
    stamp.text = libraryList
    log.info("Android libraries unpacked: ${allKeys.size()}, see $stamp")
}
// --- 3. aapt, on every build: the resource apk (with the manifest) and the libraries' R classes ---
def unpackedAars = allKeys.collect { new File(resourcesDir, it.replace(':', '_')) }.findAll { it.isDirectory() }
def resourceDirs = unpackedAars.collect { new File(it, 'res') }.findAll { it.isDirectory() }
def libraryPackages = unpackedAars.findAll { new File(it, 'R.txt').length() > 0 }
        .collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', project.properties['android.framework.res'], '-S', new File(base, 'src/main/res').path]
resourceDirs.each { command += ['-S', it.path] }
command += ['-F', resourceApk.path, '-J', rSourcesDir.path]
// --custom-package keeps aapt from writing the app's own R: the committed R.java stays.
def packages = libraryPackages.unique()
command += ['--custom-package', packages[0], '--extra-packages', packages.drop(1).join(':')]
def process = command.execute()
def output = new StringBuilder()
process.waitForProcessOutput(output, output)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$output")
project.addCompileSourceRoot(rSourcesDir.path)

// --- 4. where Robolectric finds the app ---
def testConfig = new File(testClassesDir, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_resource_apk=${resourceApk.absolutePath}\nandroid_merged_manifest=${manifest.absolutePath}\n"
