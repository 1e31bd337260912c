#!/usr/bin/env python3
"""Builds what Gradle's Android plugin would: puts each AAR's classes on the class path, links the app's and
the AARs' resources with Debian's aapt into R.java and an .ap_, and writes Robolectric's test_config.properties.

Usage: resources.py <target dir>"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
aars = os.path.join(target, 'aars')
unpacked = os.path.join(target, 'aar-res')
classes = os.path.join(target, 'classes')
rdir = os.path.join(target, 'generated-sources', 'r')
framework = '/usr/share/android-framework-res/framework-res.apk'


def extract_jar(jar_bytes, name):
    path = os.path.join(target, 'aar-jars', name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(jar_bytes)
    with zipfile.ZipFile(path) as jar:
        for entry in jar.namelist():
            if entry.endswith('.class') and not entry.startswith('META-INF/'):
                jar.extract(entry, classes)
            elif entry.startswith('META-INF/') and entry.endswith('.kotlin_module'):
                jar.extract(entry, classes)


def clean_values(text):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)

    def dedupe(match):
        seen, out = set(), []
        for line in re.split(r'(?=<attr\b)', match.group(0)):
            m = re.match(r'<attr\s+name="([^"]+)"', line)
            if m:
                if m.group(1) in seen:
                    # Drop this attr element (self-closed or with its enum/flag children).
                    if re.match(r'<attr[^>]*/>', line):
                        line = line[re.match(r'<attr[^>]*/>', line).end():]
                    else:
                        line = line[line.index('</attr>') + len('</attr>'):]
                else:
                    seen.add(m.group(1))
            out.append(line)
        return ''.join(out)

    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, text, flags=re.S)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    package = None
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                extract_jar(z.read(entry), name + '/' + entry)
            elif entry.startswith('res/') and not entry.endswith('/'):
                z.extract(entry, out)
            elif entry == 'AndroidManifest.xml':
                package = re.search(r'package="([^"]+)"', z.read(entry).decode()).group(1)
    res = os.path.join(out, 'res')
    if not os.path.isdir(res):
        return package, None
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding='utf-8').read()
            if os.path.basename(folder).startswith('values'):
                text = clean_values(text)
            else:
                text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
                text = text.replace('"@id/', '"@+id/')
            open(path, 'w', encoding='utf-8').write(text)
    return package, res


shutil.rmtree(unpacked, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(rdir, exist_ok=True)
packages, res_dirs = [], []
for aar in sorted(os.listdir(aars)):
    if aar.endswith('.aar'):
        package, res = unpack(os.path.join(aars, aar))
        if package and package != 'dralalio.launcher':
            packages.append(package)
        if res:
            res_dirs.append(res)

manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
assets = os.path.join(base, 'src', 'main', 'assets')
apk = os.path.join(target, 'app.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
       '--extra-packages', ':'.join(sorted(set(packages))), '-M', manifest, '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs:
    cmd += ['-S', res]
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-I', framework, '-J', rdir, '-F', apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\n')
    f.write(f'android_resource_apk={apk}\n')
    f.write(f'android_merged_assets={assets}\n')
    f.write('android_custom_package=dralalio.launcher\n')
