#!/usr/bin/env python3
"""Android steps that Maven lacks, run at generate-sources (see pom.xml).

Unpacks each AAR's classes for the compilers (main AARs into target/classes, test-only AARs into
target/test-classes), merges the AAR manifests' components into the app manifest, makes R for the app and
for each library package with resources, and the resource apk, with Debian's aapt; then writes the
class-path file that points Robolectric at the merged manifest and that apk.
"""
import os, re, shutil, subprocess, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
APP = "io.github.galtetor.walmobile"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"


def skip(name):
    return (name.endswith("module-info.class") or name.startswith("META-INF/versions/")
            or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|MF)$", name) or name.endswith("/"))


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if not skip(n):
                p = os.path.join(dest, n)
                os.makedirs(os.path.dirname(p), exist_ok=True)
                with open(p, "wb") as f:
                    f.write(jar.read(n))


def unpack_aar(aar, dest, resdir):
    """Returns (package, application children xml) of the AAR's manifest."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                unpack_jar(z.read(n), dest)
            elif n.startswith("res/") and not n.endswith("/") and resdir:
                p = os.path.join(resdir, name, n)
                os.makedirs(os.path.dirname(p), exist_ok=True)
                with open(p, "wb") as f:
                    f.write(z.read(n))
        manifest = z.read("AndroidManifest.xml").decode()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    app = re.search(r"<application[^>]*?(?:/>|>(.*?)</application>)", manifest, re.S)
    return package, (app.group(1) or "") if app else ""


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/([A-Za-z0-9_]+)", out))


def fix_values(resdir, known):
    """Old aapt rejects <id name=../> and attributes newer than framework-res: rewrite or drop them."""
    for root, _, files in os.walk(resdir):
        for fn in files:
            p = os.path.join(root, fn)
            if not fn.endswith(".xml"):
                continue
            s = open(p, encoding="utf-8").read()
            t = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', s)
            t = re.sub(r"<id (name=\"[^\"]+\")\s*>\s*</id>", r'<item type="id" \1/>', t)
            t = re.sub(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>',
                       lambda m: m.group(0) if m.group(1) in known else "", t)
            t = re.sub(r'<item name="android:([A-Za-z0-9_]+)">[^<]*</item>',
                       lambda m: m.group(0) if m.group(1) in known else "", t)
            t = re.sub(r'\s(?:android):([A-Za-z0-9_]+)="[^"]*"',
                       lambda m: m.group(0) if m.group(1) in known else "", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def merge(manifest, parts):
    """Adds the AAR components to <application>; one entry per android:name, meta-data joined."""
    seen = {}
    for xml in parts:
        for m in re.finditer(r"<(provider|activity|service|receiver)\b[^>]*?(?:/>|>.*?</\1>)", xml, re.S):
            el = re.sub(r'\s+tools:\w+="[^"]*"', "", m.group(0).replace("${applicationId}", APP))
            name = re.search(r'android:name="([^"]+)"', el).group(1)
            if name in seen:
                metas = re.findall(r"<meta-data[^>]*/>", el)
                old = seen[name]
                if old.endswith("/>"):
                    old = old[:-2] + ">\n</" + m.group(1) + ">"
                seen[name] = old.replace("</" + m.group(1) + ">", "\n".join(metas) + "\n</" + m.group(1) + ">")
            else:
                seen[name] = el
    body = "\n".join(seen.values())
    return manifest.replace("</application>", body + "\n</application>")


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    res_root, gen = os.path.join(T, "aar-res"), os.path.join(T, "generated-sources", "r")
    shutil.rmtree(res_root, ignore_errors=True)
    main_aars = sorted(os.listdir(os.path.join(T, "aars", "main")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(T, "aars", "all"))) if a not in main_aars]
    packages, parts = [], []
    for a in main_aars:
        pkg, app = unpack_aar(os.path.join(T, "aars", "main", a), classes, res_root)
        packages.append(pkg)
        parts.append(app)
    for a in test_aars:
        _, app = unpack_aar(os.path.join(T, "aars", "all", a), test_classes, None)
        parts.append(app)
    fix_values(res_root, framework_attrs())
    src = os.path.join(BASE, "src", "main")
    manifest = open(os.path.join(src, "AndroidManifest.xml"), encoding="utf-8").read()
    merged = os.path.join(T, "merged", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    open(merged, "w", encoding="utf-8").write(merge(manifest, parts))
    # aapt reads a manifest without attributes newer than framework-res (API 29).
    for_aapt = os.path.join(T, "merged", "aapt", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(for_aapt), exist_ok=True)
    open(for_aapt, "w", encoding="utf-8").write(re.sub(r'\sandroid:foregroundServiceType="[^"]*"', "", manifest))
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", for_aapt, "-S", os.path.join(src, "res")]
    for d in sorted(os.listdir(res_root)):
        cmd += ["-S", os.path.join(res_root, d, "res")]
    if os.path.isdir(os.path.join(src, "assets")):
        cmd += ["-A", os.path.join(src, "assets")]
    extra = sorted(set(p for p in packages if p != APP))
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(extra), "--custom-package", APP,
            "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)
    cfg = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    open(cfg, "w").write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                         % (merged, os.path.join(T, "resources.ap_"), APP))


if __name__ == "__main__":
    main()
