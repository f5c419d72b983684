#!/usr/bin/env python3
# Debian's aapt (v1) always gives the attr type the id 1, while R.java, which stays unchanged,
# numbers array 1 and attr 2. public.xml therefore pins the attrs to 0x7f01.... and the arrays to
# 0x7f02...., each with R.java's entry number, and this swaps the type ids 1 and 2 of the app's
# package in resources.arsc and in every compiled XML file of the package given as argument.
import struct
import sys
import zipfile

def swap(value):
    if value >> 24 == 0x7f and (value >> 16) & 0xff in (1, 2):
        return (value & 0xff00ffff) | ((3 - ((value >> 16) & 0xff)) << 16)
    return value

def patch_word(buf, pos):
    struct.pack_into('<I', buf, pos, swap(struct.unpack_from('<I', buf, pos)[0]))

def patch_value(buf, pos):
    # Res_value: size, res0, dataType, data; references and attributes carry resource ids
    if buf[pos + 3] in (0x01, 0x02, 0x07, 0x08):
        patch_word(buf, pos + 4)

def chunks(buf, start, end):
    while start < end:
        kind, header_size, size = struct.unpack_from('<HHI', buf, start)
        yield kind, header_size, start
        start += size

def patch_type(buf, pos, header_size):
    buf[pos + 8] = 3 - buf[pos + 8] if buf[pos + 8] in (1, 2) else buf[pos + 8]
    count, entries_start = struct.unpack_from('<II', buf, pos + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', buf, pos + header_size + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = pos + entries_start + offset
        size, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 1:  # a bag: parent, count, then name and value per item
            patch_word(buf, entry + 8)
            items = struct.unpack_from('<I', buf, entry + 12)[0]
            for j in range(items):
                patch_word(buf, entry + size + 12 * j)
                patch_value(buf, entry + size + 12 * j + 4)
        else:
            patch_value(buf, entry + size)

def patch_table(buf):
    for kind, header_size, pos in chunks(buf, 12, len(buf)):
        if kind != 0x0200:
            continue
        type_strings = pos + struct.unpack_from('<I', buf, pos + 268)[0]
        first, second = struct.unpack_from('<II', buf, type_strings + 28)
        struct.pack_into('<II', buf, type_strings + 28, second, first)
        for kind2, header_size2, pos2 in chunks(buf, pos + header_size, pos + struct.unpack_from('<I', buf, pos + 4)[0]):
            if kind2 == 0x0202:
                buf[pos2 + 8] = 3 - buf[pos2 + 8] if buf[pos2 + 8] in (1, 2) else buf[pos2 + 8]
            elif kind2 == 0x0201:
                patch_type(buf, pos2, header_size2)

def patch_xml(buf):
    for kind, header_size, pos in chunks(buf, 8, len(buf)):
        size = struct.unpack_from('<I', buf, pos + 4)[0]
        if kind == 0x0180:  # resource map
            for word in range(pos + header_size, pos + size, 4):
                patch_word(buf, word)
        elif kind == 0x0102:  # start element
            attribute_start, attribute_size, attribute_count = struct.unpack_from('<HHH', buf, pos + header_size + 8)
            for i in range(attribute_count):
                patch_value(buf, pos + header_size + attribute_start + i * attribute_size + 12)

def main(path):
    with zipfile.ZipFile(path) as zin:
        entries = [(info, bytearray(zin.read(info))) for info in zin.infolist()]
    with zipfile.ZipFile(path, 'w') as zout:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                patch_table(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                patch_xml(data)
            zout.writestr(info, bytes(data))

main(sys.argv[1])
