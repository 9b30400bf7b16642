#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by exec-maven-plugin.

prepare       (generate-sources) unpacks the AARs that maven-dependency-plugin copied to target/aars: their
              classes go into target/classes, their res/ into target/aar-res. Debian's aapt compiles the app's
              resources with theirs into target/app.apk and the app's R; each library package gets a small R
              whose nested classes extend the app's. javac compiles them into target/classes. Robolectric
              finds the apk and manifest through com/android/tools/test_config.properties.
copy-classes  (process-classes) copies the Kotlin output (target/kotlin-classes) into target/classes.
"""
import os, re, shutil, subprocess, sys, zipfile

PACKAGE = "com.caltatia.taxikip"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
CLASSES = os.path.join(TARGET, "classes")


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.endswith("module-info.class"):
                continue
            if name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with jar.open(entry) as src, open(out, "wb") as dst:
                shutil.copyfileobj(src, dst)


def fix_res(src, dest):
    """Copies an AAR's res/ and rewrites the three aapt2-only forms that aapt v1 rejects."""
    for folder, _, files in os.walk(src):
        rel = os.path.relpath(folder, src)
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for name in files:
            path, out = os.path.join(folder, name), os.path.join(dest, rel, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if rel.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(text)


def prepare():
    aars = sorted(f for f in os.listdir(os.path.join(TARGET, "aars")) if f.endswith(".aar"))
    stamp = os.path.join(TARGET, "aars.stamp")
    unpacked = os.path.join(TARGET, "aar")
    res_root = os.path.join(TARGET, "aar-res")
    packages, res_dirs = [], []
    fresh = not (os.path.exists(stamp) and open(stamp).read() == "\n".join(aars))
    if fresh:
        shutil.rmtree(unpacked, ignore_errors=True)
        shutil.rmtree(res_root, ignore_errors=True)
    for aar in aars:
        name = aar[:-4]
        dest = os.path.join(unpacked, name)
        if fresh:
            with zipfile.ZipFile(os.path.join(TARGET, "aars", aar)) as z:
                z.extractall(dest)
            if os.path.exists(os.path.join(dest, "classes.jar")):
                unpack_jar(os.path.join(dest, "classes.jar"), CLASSES)
            if os.path.isdir(os.path.join(dest, "res")):
                fix_res(os.path.join(dest, "res"), os.path.join(res_root, name))
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(res_root, name)):
            res_dirs.append(os.path.join(res_root, name))
    open(stamp, "w").write("\n".join(aars))

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--custom-package", PACKAGE,
           "-M", manifest, "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-J", gen, "-F", os.path.join(TARGET, "app.apk")]
    subprocess.run(cmd, check=True)

    app_r = os.path.join(gen, *PACKAGE.split("."), "R.java")
    source = open(app_r, encoding="utf-8").read().replace("public static final class", "public static class")
    open(app_r, "w", encoding="utf-8").write(source)
    kinds = re.findall(r"public static class (\w+) \{", source)
    sources = [app_r]
    for package in sorted(set(packages) - {PACKAGE}):
        folder = os.path.join(gen, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        body = "".join("    public static class %s extends %s.R.%s {}\n" % (k, PACKAGE, k) for k in kinds)
        path = os.path.join(folder, "R.java")
        open(path, "w", encoding="utf-8").write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))
        sources.append(path)
    subprocess.run(["javac", "-nowarn", "-d", CLASSES] + sources, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(TARGET, "app.apk"), PACKAGE))


def copy_classes():
    src = os.path.join(TARGET, "kotlin-classes")
    if os.path.isdir(src):
        shutil.copytree(src, CLASSES, dirs_exist_ok=True)


if __name__ == "__main__":
    {"prepare": prepare, "copy-classes": copy_classes}[sys.argv[1]]()
