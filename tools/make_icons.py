#!/usr/bin/python3
"""Placeholder icons (48x48 RGBA PNG, stdlib only): usage make_icons.py RES_DRAWABLE_DIR."""
import math, os, struct, sys, zlib

N = 48

def png(path, pixel):  # pixel(x, y) -> (r, g, b, a)
    rows = b"".join(b"\0" + bytes(c for x in range(N) for c in pixel(x + .5, y + .5)) for y in range(N))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", N, N, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

def seg(px, py, ax, ay, bx, by):  # distance from (px, py) to the segment a-b
    dx, dy = bx - ax, by - ay
    t = max(0, min(1, ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)))
    return math.hypot(px - (ax + t * dx), py - (ay + t * dy))

def stroke(colour, width, *segments):
    return lambda x, y: colour + (255,) if min(seg(x, y, *s) for s in segments) <= width / 2 else (0, 0, 0, 0)

out = sys.argv[1] if len(sys.argv) > 1 else "."
os.makedirs(out, exist_ok=True)
red, green, orange, white = (198, 40, 40), (46, 125, 50), (245, 124, 0), (255, 255, 255)
# cancel: a red cross; check: a green tick
png(f"{out}/cancel.png", stroke(red, 6, (12, 12, 36, 36), (36, 12, 12, 36)))
png(f"{out}/check.png", stroke(green, 6, (10, 25, 20, 35), (20, 35, 38, 13)))
# ic_play_orange: an orange triangle pointing right
png(f"{out}/ic_play_orange.png",
    lambda x, y: orange + (255,) if x >= 14 and abs(y - 24) <= (38 - x) * 12 / 24 else (0, 0, 0, 0))
# ic_stat_status_icon_white_07: a white drop (notification icons are white on transparent)
def drop(x, y):
    inside = math.hypot(x - 24, y - 30) <= 12 or (6 <= y <= 30 and abs(x - 24) <= (y - 6) * 12 / 24)
    return white + (255,) if inside else (0, 0, 0, 0)
png(f"{out}/ic_stat_status_icon_white_07.png", drop)
