#!/usr/bin/env python3
"""Android packaging steps that Gradle would do, for the Maven build.

Usage: android-res.py <basedir> <build dir>
- puts the classes of the AARs that Maven copied into <build>/aar/{main,test} on the class paths
  (main ones into <build>/classes, test-only ones into <build>/test-classes);
- runs Debian's aapt over the app's and the main AARs' resources into <build>/resources.ap_, keeping the
  numeric ids of the hand-written R.java files (a generated public.xml), and writes the libraries'
  R classes into <build>/generated-sources/aapt. aapt's own app R classes are compared with the
  hand-written ones and discarded.
"""
import os, re, shutil, subprocess, sys, zipfile

base, build = sys.argv[1], sys.argv[2]
aars, work = os.path.join(build, "aar"), os.path.join(build, "aar-work")
gen = os.path.join(build, "generated-sources", "aapt")
framework = "/usr/share/android-framework-res/framework-res.apk"
hand_written = ["src/main/java/it/selvitro/rental/R.java", "src/main/java/it/selvitro/core/R.java"]

shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)


def extract_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    j.extractall(dest)


main = sorted(os.listdir(os.path.join(aars, "main")))
test = sorted(set(os.listdir(os.path.join(aars, "test"))) - set(main))
for name in main:
    extract_classes(os.path.join(aars, "main", name), os.path.join(build, "classes"))
for name in test:
    extract_classes(os.path.join(aars, "test", name), os.path.join(build, "test-classes"))

# Library resources, with what aapt v1 (API 29) can't read mended.
res_dirs, packages = [], []
for name in main:
    out = os.path.join(work, name[:-4])
    with zipfile.ZipFile(os.path.join(aars, "main", name)) as z:
        z.extractall(out)
    res = os.path.join(out, "res")
    r_txt = os.path.join(out, "R.txt")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        for root, _, files in os.walk(res):
            for f in files:
                if os.path.basename(root).startswith("values") and f.endswith(".xml"):
                    p = os.path.join(root, f)
                    text = open(p, encoding="utf-8").read()
                    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    fixed = fixed.replace('name="android:lStar"', 'name="android_lStar"')
                    if fixed != text:
                        open(p, "w", encoding="utf-8").write(fixed)
    if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# The hand-written R fields keep their ids.
def r_fields(text):
    return {(kind, field): int(value, 0)
            for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", text, re.S)
            for field, value in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", body)}


written = {path: r_fields(open(os.path.join(base, path), encoding="utf-8").read()) for path in hand_written}
fields = {key: value for each in written.values() for key, value in each.items()}
gen_res = os.path.join(work, "app-res", "values")
os.makedirs(gen_res)
with open(os.path.join(gen_res, "public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.write('    <attr name="android_lStar" format="float"/>\n')
    for (kind, field), value in sorted(fields.items(), key=lambda kv: kv[1]):
        f.write(f'    <public type="{kind}" name="{field}" id="0x{value:08x}"/>\n')
    f.write("</resources>\n")

# aapt reads no attribute newer than API 29: the manifest it gets leaves those out.
manifest = open(os.path.join(base, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
manifest = re.sub(r'\s+android:dataExtractionRules="[^"]*"', "", manifest)
aapt_manifest = os.path.join(work, "AndroidManifest.xml")
open(aapt_manifest, "w", encoding="utf-8").write(manifest)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", aapt_manifest, "-I", framework,
       "-S", os.path.join(base, "src/main/res"), "-S", os.path.join(work, "app-res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-A", os.path.join(base, "src/main/assets"), "-F", os.path.join(build, "resources.ap_"), "-J", gen,
        "--extra-packages", ":".join(sorted(set(packages + ["it.selvitro.core"])))]
subprocess.run(cmd, check=True)

for path, own in written.items():
    generated = os.path.join(gen, os.path.relpath(path, "src/main/java"))
    theirs = r_fields(open(generated, encoding="utf-8").read()) if os.path.exists(generated) else {}
    for key, value in own.items():
        if theirs.get(key, value) != value:
            sys.exit(f"aapt gave {key} the id {theirs[key]:#x}, {path} says {value:#x}")
    if os.path.exists(generated):
        os.remove(generated)
