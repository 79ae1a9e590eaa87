#!/usr/bin/env python3
"""Rewrites, in place, the references of a jar's classes from the old Android support library
to the androidx classes that replaced it (what the Android build's Jetifier does), so that an
AAR built against the support library loads beside androidx. Only the names in MAP are moved.
Usage: jetify.py <classes.jar>"""
import struct, sys, zipfile

MAP = [(b'android/support/v4/view/', b'androidx/core/view/'),
       (b'android/support/v4/widget/ScrollerCompat', b'androidx/core/widget/ScrollerCompat'),
       (b'android/support/v7/widget/RecyclerView', b'androidx/recyclerview/widget/RecyclerView')]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4,
         18: 4, 19: 2, 20: 2}


def rewrite(data):
    """The class file with each name of MAP replaced in its constant pool's UTF-8 entries."""
    out, pos = [data[:10]], 10
    count, i = struct.unpack('>H', data[8:10])[0], 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            s = data[pos + 3:pos + 3 + n]
            for old, new in MAP:
                s = s.replace(old, new)
            out.append(bytes([1]) + struct.pack('>H', len(s)) + s)
            pos += 3 + n
        else:
            out.append(data[pos:pos + 1 + SIZES[tag]])
            pos += 1 + SIZES[tag]
        i += 2 if tag in (5, 6) else 1
    out.append(data[pos:])
    return b''.join(out)


jar = sys.argv[1]
with zipfile.ZipFile(jar) as z:
    entries = [(e, z.read(e)) for e in z.infolist()]
with zipfile.ZipFile(jar, 'w', zipfile.ZIP_DEFLATED) as z:
    for e, data in entries:
        z.writestr(e, rewrite(data) if e.filename.endswith('.class') else data)
