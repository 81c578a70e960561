#!/usr/bin/env python3
# Stands in for the pictures editors upload to the WCM server and for the quote host's charts:
# writes the sample site's PNG files (plain solid shapes, one colour pair each) with zlib only.
# Run from the project root: python3 stubs/server/make_images.py [siteDir]
import os
import struct
import sys
import zlib

SITE = sys.argv[1] if len(sys.argv) > 1 else "stubs/site"


def spans(shape, w, h, y):
    """(x0, x1) of the foreground on row y, or None."""
    cx, cy = w / 2.0, h / 2.0
    if shape == "rect":
        if h // 4 <= y < h - h // 4:
            return w // 4, w - w // 4
    elif shape == "circle":
        r = min(w, h) * 0.35
        dy = y + 0.5 - cy
        if abs(dy) < r:
            dx = (r * r - dy * dy) ** 0.5
            return int(cx - dx), int(cx + dx)
    elif shape == "tri":
        top, bottom = h // 5, h - h // 5
        if top <= y < bottom:
            half = (y - top) / float(bottom - top) * w * 0.35
            return int(cx - half), int(cx + half)
    elif shape == "bars":
        if (y // max(1, h // 10)) % 2 == 1:
            return w // 10, w - w // 10 - (y * 3 % (w // 3))
    return None


def png(path, w, h, bg, fg, shape):
    bgpx, fgpx = bytes(bg), bytes(fg)
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        sp = spans(shape, w, h, y)
        if sp is None:
            raw += bgpx * w
        else:
            x0, x1 = max(0, sp[0]), min(w, sp[1])
            raw += bgpx * x0 + fgpx * (x1 - x0) + bgpx * (w - x1)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b"")
    full = os.path.join(SITE, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


COLOURS = [((200, 40, 40), (250, 220, 200)), ((30, 90, 170), (210, 230, 250)), ((40, 140, 70), (220, 245, 220)),
           ((220, 140, 20), (255, 240, 200)), ((120, 60, 160), (235, 220, 250)), ((20, 130, 140), (210, 245, 245)),
           ((90, 90, 90), (235, 235, 235)), ((170, 60, 110), (250, 215, 235))]
SHAPES = ["rect", "circle", "tri"]

# (path, width, height)
IMAGES = []
# first-level channel tab icons
for cid in ["1", "2", "3", "4", "2147438296"]:
    IMAGES.append((cid + "/c" + cid + ".png", 64, 64))
# channel grid icons (24's children are big icons)
for cid in ["21", "22", "23", "24", "25"]:
    IMAGES.append((cid + "/c" + cid + ".png", 96, 96))
for cid in ["241", "242"]:
    IMAGES.append((cid + "/c" + cid + ".png", 300, 150))
# document list icons and appendix pictures
for name in ["11/p101", "11/p102", "11/p103", "11/p109", "11/101a", "11/102a", "11/102b", "11/102c", "11/103a",
             "11/106a", "11/106b", "12/p121", "12/p122", "12/p123", "12/p124", "15/p151", "15/p152", "15/p153",
             "16/p161", "16/p162", "17/p171", "17/p172", "17/p173", "17/p174", "17/p175", "18/p181", "18/p182",
             "18/p183", "18/181a", "21/p211", "21/p212", "241/p2411", "241/p2412"]:
    IMAGES.append((name + ".png", 480, 320))
# channel 17's further pictures (a full first page and a second page), channel 26's grid icon
for did in range(176, 193):
    IMAGES.append(("17/p%d.png" % did, 480, 320))
IMAGES.append(("26/c26.png", 96, 96))

if __name__ == "__main__":
    for i, (path, w, h) in enumerate(IMAGES):
        bg, fg = COLOURS[i % len(COLOURS)]
        png(path, w, h, bg, fg, SHAPES[i % len(SHAPES)])
    # charts of the quote host: one colour and shape per kind
    for i, kind in enumerate(["min", "daily", "weekly", "monthly"]):
        bg, fg = COLOURS[(i * 3 + 1) % len(COLOURS)]
        png("stock/charts/sz300229_" + kind + ".png", 545, 300, fg, bg, ["bars", "rect", "circle", "tri"][i])
    print("wrote %d images under %s" % (len(IMAGES) + 4, SITE))
