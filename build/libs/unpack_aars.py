#!/usr/bin/env python3
"""Unpacks each AAR of AAR_DIR into OUT/<name>/ and lays the classes of its classes.jar and
libs/*.jar into CLASSES. Usage: unpack_aars.py AAR_DIR OUT CLASSES"""
import io, os, sys, zipfile

aar_dir, out, classes = sys.argv[1:4]
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith(".aar"):
        continue
    target = os.path.join(out, name[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        aar.extractall(target)
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                    for item in jar.namelist():
                        wanted = item.endswith(".class") or item.endswith(".kotlin_module")
                        if wanted and not os.path.exists(os.path.join(classes, item)):
                            jar.extract(item, classes)
