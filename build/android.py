"""Build helper: puts the AARs' classes on the class paths and makes the R classes.

Run by Maven (exec-maven-plugin) after maven-dependency-plugin has copied the AARs into
target/aar/main and target/aar/test. It
- extracts each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes
  (test only), so the Kotlin compiler and the tests see them;
- runs Debian's aapt over the app's manifest and res/ together with the libraries' res/, which gives
  the app's R, every library's R (--extra-packages) and the resource table Robolectric loads;
- writes com/android/tools/test_config.properties, where Robolectric finds the manifest and resources.
"""
import glob, io, os, re, subprocess, sys, zipfile

framework = sys.argv[1]
target = "target"

# Classes that a stand-in in stubs/ replaces (stubs/a/b/C.kt holds a.b.C) stay out of the class path.
replaced = {p[len("stubs/"):-len(".kt")] for p in glob.glob("stubs/**/*.kt", recursive=True)}

def extract(jar, into):
    for name in jar.namelist():
        if name.split("$")[0].removesuffix(".class") in replaced:
            continue
        if not name.endswith("/") and (not name.upper().startswith("META-INF/") or name.endswith(".kotlin_module")):
            jar.extract(name, into)

packages, res = [], []
for kind, out in (("main", f"{target}/classes"), ("test", f"{target}/test-classes")):
    for path in sorted(glob.glob(f"{target}/aar/{kind}/*.aar")):
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            for name in names:
                if name == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", name):
                    extract(zipfile.ZipFile(io.BytesIO(aar.read(name))), out)
            if kind == "main" and "R.txt" in names and aar.read("R.txt").strip():
                packages.append(re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode())
                if any(n.startswith("res/") for n in names):
                    unpacked = f"{target}/aar/res/{os.path.basename(path)[:-4]}"
                    aar.extractall(unpacked, [n for n in names if n.startswith("res/")])
                    for xml in glob.glob(f"{unpacked}/res/*/*.xml"):
                        # aapt2's <id name=".."/> is <item type="id" name=".."/> for aapt, and
                        # Debian's framework-res (API 29) lacks android:lStar (API 31)
                        text = open(xml, encoding="utf-8").read().replace("<id name=", '<item type="id" name=')
                        text = re.sub(r'<attr name="android:lStar"\s*/>|\s*android:lStar="[^"]*"', "", text)
                        open(xml, "w", encoding="utf-8").write(text)
                    res.append(f"{unpacked}/res")

gen = f"{target}/generated-sources/r"
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", "src/main/AndroidManifest.xml",
       "-I", framework, "-F", f"{target}/resources.ap_", "--extra-packages", ":".join(sorted(set(packages)))]
for d in (["src/main/res"] if os.path.isdir("src/main/res") else []) + res:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)

config = f"{target}/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
base = os.path.abspath(".")
with open(f"{config}/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n"
            f"android_resource_apk={base}/{target}/resources.ap_\n"
            "android_custom_package=ru.welronia.markscanner\n")
