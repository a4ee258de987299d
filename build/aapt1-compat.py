#!/usr/bin/env python3
"""Rewrites an unpacked AAR's res/values*.xml into what Debian's aapt (aapt1) reads:
<id name=".."/> becomes <item type="id" name=".."/>, and a framework attribute inside a
declare-styleable loses the format that would define it again. Framework attributes that
Android 10's framework-res.apk (argv[1]) lacks are dropped where they are referenced."""
import re, subprocess, sys, pathlib
dump = subprocess.run(['aapt', 'dump', 'resources', sys.argv[1]], capture_output=True, text=True).stdout
known = set(re.findall(r'spec resource 0x\w+ android:attr/(\w+)', dump))
def unknown(m):
    return m.group(0) if m.group(1) in known else ''
for res in sys.argv[2:]:
    for f in pathlib.Path(res).glob('values*/*.xml'):
        s = f.read_text(encoding='utf-8')
        t = re.sub(r'<id\s+name=', '<item type="id" name=', s)
        t = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
        t = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', t)
        t = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', unknown, t)
        t = re.sub(r'<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', unknown, t)
        if t != s:
            f.write_text(t, encoding='utf-8')
