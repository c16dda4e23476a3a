#!/usr/bin/env python3
"""Builds the Android resources with Debian's aapt (version 1), run by Maven in generate-sources.

1. Each AAR that Maven copied to target/aars gives its classes (classes.jar, libs/*.jar) to
   target/classes, and its res/ to target/libres/<name>, changed so that aapt 1 reads it.
2. The app's res/ is copied to target/appres with a values/public.xml that pins every resource
   that exists to the id the committed R.java gives it (R.java stays the app's R class).
3. aapt links it all, with src/main/assets, into target/resources.ap_ (read by Robolectric) and writes the libraries'
   R classes to target/generated-sources/aapt.
4. Robolectric is told where the manifest and resources are (test-classes/com/android/tools/).
The build folder, target/ by default, is the first argument.
"""
import os, re, shutil, subprocess, sys, zipfile
from xml.sax.saxutils import escape

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
APP_RES = os.path.join(ROOT, "src", "main", "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "brisalix", "imergency", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # framework-res.apk's level


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def unpack_aars():
    """Returns [(package, res folder)] of the AARs that have resources."""
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    libres = fresh(os.path.join(T, "libres"))
    found = []
    aars = os.path.join(T, "aars")
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = os.path.join(T, "aars", "jar.tmp")
                    with open(jar, "wb") as out:
                        out.write(aar.read(entry))
                    with zipfile.ZipFile(jar) as zj:
                        for member in zj.namelist():
                            if member.endswith(".class"):
                                zj.extract(member, classes)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res_entries = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res_entries:
                continue
            dest = os.path.join(libres, name[:-4])
            for entry in res_entries:
                folder = entry.split("/")[1]
                level = re.search(r"-v(\d+)(?:-|$)", folder)
                if level and int(level.group(1)) > MAX_API:
                    continue
                target = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = aar.read(entry)
                if entry.endswith(".xml"):
                    data = fix_library_xml(folder, data.decode("utf-8")).encode("utf-8")
                with open(target, "wb") as out:
                    out.write(data)
            found.append((package, os.path.join(dest, "res")))
    return found


def fix_library_xml(folder, text):
    if folder.startswith("values"):
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
        text = text.replace('name="android:lStar"', 'name="android_lStar" format="float"')
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    elif folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    return text


def committed_ids():
    """{(type, name): id} from R.java."""
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def existing_resources(res):
    """{(type, name)} of the app's resources, and the ids its layouts and menus declare."""
    have, declared_ids = set(), set()
    for folder in os.listdir(res):
        base = folder.split("-")[0]
        for fname in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, fname)
            if base == "values":
                text = open(path, encoding="utf-8").read()
                for tag, name in re.findall(r"<(string|color|dimen|style|plurals|string-array|integer-array|array|attr|bool|integer|declare-styleable)\b[^>]*?\bname=\"([^\"]+)\"", text):
                    kind = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                    have.add((kind, name.replace(".", "_")))
                for kind, name in re.findall(r"<item\b[^>]*?type=\"(\w+)\"[^>]*?name=\"([^\"]+)\"", text):
                    have.add((kind, name))
                for name, kind in re.findall(r"<item\b[^>]*?name=\"([^\"]+)\"[^>]*?type=\"(\w+)\"", text):
                    have.add((kind, name))
            else:
                have.add((base, fname.split(".")[0]))
                if fname.endswith(".xml"):
                    declared_ids.update(re.findall(r'"@\+id/(\w+)"', open(path, encoding="utf-8").read()))
    return have, declared_ids


def write_public(res):
    ids = committed_ids()
    have, layout_ids = existing_resources(res)
    public, id_items = [], []
    for name in sorted(layout_ids):
        if ("id", name) in ids and ("id", name) not in have:
            id_items.append('  <item type="id" name="%s"/>' % name)
            have.add(("id", name))
    styles = {}
    for folder in os.listdir(res):
        if folder.split("-")[0] == "values":
            for fname in os.listdir(os.path.join(res, folder)):
                text = open(os.path.join(res, folder, fname), encoding="utf-8").read()
                for name in re.findall(r'<style\b[^>]*?\bname="([^"]+)"', text):
                    styles[name.replace(".", "_")] = name
    for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        # aapt 1 insists that type 1 is attr, while R.java has anim as type 1 and attr as type 4:
        # those two types keep the ids aapt gives them (README).
        if (kind, name) in have and kind not in ("anim", "attr"):
            real = styles.get(name, name) if kind == "style" else name
            public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, escape(real), value))
    values = os.path.join(res, "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "zz_public.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n%s\n</resources>\n" % "\n".join(public))
    with open(os.path.join(values, "zz_ids.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n%s\n</resources>\n" % "\n".join(id_items))


def main():
    libraries = unpack_aars()
    appres = os.path.join(T, "appres")
    shutil.rmtree(appres, ignore_errors=True)
    shutil.copytree(APP_RES, appres)
    write_public(appres)
    gen = fresh(os.path.join(T, "generated-sources", "aapt"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", appres]
    for _, res in libraries:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(T, "resources.ap_"),
            "--extra-packages", ":".join(sorted({p for p, _ in libraries}))]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    os.remove(os.path.join(gen, "com", "brisalix", "imergency", "R.java"))  # R.java is committed
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n"
                  "android_custom_package=com.brisalix.imergency\n"
                  % (MANIFEST, os.path.join(T, "resources.ap_")))


if __name__ == "__main__":
    main()
