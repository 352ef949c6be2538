#!/usr/bin/env python3
"""Pins the app's resources to the ids of the hand-written R.java (run by build/prepare.sh).

Writes <out>/values/public.xml with a <public> entry for every resource of R.java that exists in
src/main/res (or in a library: styles reached through the app's R), and <out>/values/ids.xml declaring
every R.id (aapt1 pins only ids declared in values). R.anim is not pinned: aapt1 keeps type 0x01 for attr.
"""
import os, re, sys

top, out, lib_res = sys.argv[1], sys.argv[2], sys.argv[3:]
r_java = open(os.path.join(top, "src/main/java/cz/zalnevia/magent/R.java"), encoding="utf-8").read()
ids = {}
for cls, body in re.findall(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+);", body):
        ids[(cls, name)] = value

def declared(res_dirs):
    found = {}
    for res in res_dirs:
        if not os.path.isdir(res):
            continue
        for folder in os.listdir(res):
            kind = folder.split("-")[0]
            for f in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, f)
                if kind != "values":
                    found[(kind, f.split(".")[0])] = f.split(".")[0]
                    continue
                text = open(path, encoding="utf-8").read()
                for tag, name in re.findall(r'<(string-array|integer-array|array|string|color|style|dimen|bool|integer|plurals)\s+name="([^"]+)"', text):
                    found[({"string-array": "array", "integer-array": "array"}.get(tag, tag), name.replace(".", "_"))] = name
                for kind2, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                    found[(kind2, name)] = name
    return found

app = declared([os.path.join(top, "src/main/res")])
libs = declared(lib_res)
os.makedirs(os.path.join(out, "values"), exist_ok=True)
with open(os.path.join(out, "values", "ids.xml"), "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for (cls, name) in sorted(ids):
        if cls == "id" and ("id", name) not in app:
            f.write(f'    <item type="id" name="{name}"/>\n')
    f.write("</resources>\n")
with open(os.path.join(out, "values", "public.xml"), "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for (cls, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if cls == "anim" or not (cls == "id" or (cls, name) in app or (cls, name) in libs):
            continue
        # a style declared as A.B is read as R.style.A_B
        f.write(f'    <public type="{cls}" name="{app.get((cls, name)) or libs.get((cls, name), name)}" id="{value}"/>\n')
    f.write("</resources>\n")
