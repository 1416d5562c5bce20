#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt2 and writes the R classes.

That aapt2 knows no <macro>, and the framework-res.apk it links against has no attributes or
resources past API 29, so each library's res/ is copied to target/lib-res/ and rewritten there
first (macros inlined, -v30+ folders and API 30+ android attributes dropped; also percent dimens
as fraction items, format= dropped on android: attrs and forward @id references made @+id, which
aapt v1 needed and aapt2 accepts). The app's res/ and each copy are compiled to target/res-flat/
and linked as overlays, the app's over Material's over the others. public.xml pins the ids that
the code gives as numbers, among them three of Material's attributes; aapt2 then gives the other
attributes, which are not public, a type of their own (0x04). The app's R comes from aapt2; each
library's R is written from its own R.txt with the values of the linked app R.txt, so that
library code finds its resources. androidx.core reads ColorStateListItem_android_lStar on
SDK >= 31: that index is put back into the styleable with the attribute's real id.

Usage: android_res.py APP_MANIFEST APP_RES AAR_DIRS_PARENT... --out TARGET_DIR --framework APK
"""
import argparse, os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

NEW_ANDROID_ATTRS = {"lStar": 0x01010647}  # API 31; unknown to the API-29 framework-res.apk


def version_too_new(folder):
    m = re.search(r"-v(\d+)(?:$|-)", folder)
    return m is not None and int(m.group(1)) >= 30


def rewrite_values(text, macros):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<macro\b[^>]*/>", "", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">\s*(-?[0-9.]+%)\s*</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item name="\1" type="id"/>', text)
    # format= on android: attributes inside declare-styleable
    text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<attr format=\"[^\"]*\"\s+(name=\"android:[^\"]+\")", r"<attr \1", text)
    for attr in NEW_ANDROID_ATTRS:
        text = re.sub(r"<attr name=\"android:%s\"\s*/>" % attr, "", text)
        text = re.sub(r"<item name=\"android:%s\">[^<]*</item>" % attr, "", text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    if "@macro/" not in text:
        return text
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


def copy_lib_res(src, dst, macros):
    for folder in sorted(os.listdir(src)):
        if version_too_new(folder):
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = inline_macros(text, macros)
                text = re.sub(r"@id/", "@+id/", text)
                for attr in NEW_ANDROID_ATTRS:
                    text = re.sub(r"\s+android:%s=\"[^\"]*\"" % attr, "", text)
            open(out, "w", encoding="utf-8").write(text)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if not folder.startswith("values"):
                continue
            for name in os.listdir(os.path.join(res, folder)):
                if name.endswith(".xml"):
                    text = open(os.path.join(res, folder, name), encoding="utf-8").read()
                    for m in re.finditer(r"<macro name=\"([^\"]+)\">(.*?)</macro>", text, re.S):
                        macros[m.group(1)] = m.group(2).strip()
    # macros may name other macros
    for key, value in list(macros.items()):
        while value.startswith("@macro/"):
            value = macros[value[len("@macro/"):]]
        macros[key] = value
    return macros


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { a, b }'."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_lib_r(package, lib_symbols, app_symbols, out_dir):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for (rtype, name), (jtype, _) in lib_symbols.items():
        by_type.setdefault(rtype, []).append((name, jtype))
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype in sorted(by_type[rtype]):
            value = app_symbols.get((rtype, name))
            if value is None:
                if rtype == "styleable" and jtype == "int":
                    continue  # an index of an attribute that aapt could not keep
                value = ("int[]", "{ }") if jtype == "int[]" else ("int", "0")
            lines.append("    public static %s %s = %s;" % (jtype, name, value[1]))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def add_new_android_attrs(app_symbols, lib_symbols):
    """Puts styleable entries such as ColorStateListItem_android_lStar back with the real id."""
    for (rtype, name), _ in list(lib_symbols.items()):
        if rtype != "styleable":
            continue
        for attr, attr_id in NEW_ANDROID_ATTRS.items():
            suffix = "_android_" + attr
            if not name.endswith(suffix) or (rtype, name) in app_symbols:
                continue
            styleable = name[:-len(suffix)]
            jtype, array = app_symbols[("styleable", styleable)]
            ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", array)]
            ids.append(attr_id)
            old = {int(app_symbols[k][1]): k for k in app_symbols
                   if k[0] == "styleable" and k[1].startswith(styleable + "_")
                   and app_symbols[k][0] == "int"}
            ordered = sorted(ids)
            old_ids = sorted(ids[:-1])
            for index, key in old.items():
                app_symbols[key] = ("int", str(ordered.index(old_ids[index])))
            app_symbols[("styleable", name)] = ("int", str(ordered.index(attr_id)))
            app_symbols[("styleable", styleable)] = (
                "int[]", "{ " + ", ".join("0x%08x" % i for i in ordered) + " }")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("manifest")
    ap.add_argument("res")
    ap.add_argument("aars", nargs="+")
    ap.add_argument("--out", required=True)
    ap.add_argument("--framework", required=True)
    args = ap.parse_args()

    libs = []
    for parent in args.aars:
        for name in sorted(os.listdir(parent)):
            d = os.path.join(parent, name)
            manifest = os.path.join(d, "AndroidManifest.xml")
            if os.path.isfile(manifest):
                libs.append((name, d, ET.parse(manifest).getroot().get("package")))
    # material first: the app's theme and widgets come from it, the rest are overlays
    libs.sort(key=lambda lib: (not lib[0].startswith("com.google.android.material"), lib[0]))

    lib_res_root = os.path.join(args.out, "lib-res")
    shutil.rmtree(lib_res_root, ignore_errors=True)
    res_dirs = [os.path.join(d, "res") for _, d, _ in libs if os.path.isdir(os.path.join(d, "res"))]
    macros = collect_macros(res_dirs)
    aapt_res = []
    for name, d, _ in libs:
        if os.path.isdir(os.path.join(d, "res")):
            dst = os.path.join(lib_res_root, name)
            copy_lib_res(os.path.join(d, "res"), dst, macros)
            if os.path.isdir(dst):
                aapt_res.append(dst)

    gen = os.path.join(args.out, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    flat = os.path.join(args.out, "res-flat")
    shutil.rmtree(flat, ignore_errors=True)
    os.makedirs(flat)
    # aapt2 -R: the last conflicting resource given takes precedence; the manifest's <queries>
    # is unknown to this aapt2, hence --warn-manifest-validation
    cmd = ["aapt2", "link", "--auto-add-overlay", "--no-version-vectors", "--warn-manifest-validation",
           "--manifest", args.manifest]
    for i, d in enumerate(reversed([args.res] + aapt_res)):
        out = os.path.join(flat, "%03d.zip" % i)
        compiled = subprocess.run(["aapt2", "compile", "--dir", d, "-o", out],
                                  capture_output=True, text=True)
        if compiled.returncode != 0:
            sys.stderr.write(compiled.stdout + compiled.stderr)
            sys.exit(compiled.returncode)
        cmd += ["-R", out]
    cmd += ["-I", args.framework, "--java", gen,
            "--output-text-symbols", os.path.join(args.out, "R.txt"),
            "-o", os.path.join(args.out, "app-resources.ap_")]
    assets = os.path.join(os.path.dirname(args.res), "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)

    app_symbols = read_symbols(os.path.join(args.out, "R.txt"))
    app_package = ET.parse(args.manifest).getroot().get("package")
    done = {app_package}
    for name, d, package in libs:
        r_txt = os.path.join(d, "R.txt")
        if package in done or not os.path.isfile(r_txt):
            continue
        done.add(package)
        lib_symbols = read_symbols(r_txt)
        add_new_android_attrs(app_symbols, lib_symbols)
        write_lib_r(package, lib_symbols, app_symbols, gen)


if __name__ == "__main__":
    main()
