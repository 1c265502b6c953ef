#!/usr/bin/python3
"""Demo data for Util.extractTrialData (python stdlib only): usage make_demo.py OUT_ZIP.
demo/account.json (user "demo", password "demo"), demo/Demo/Demo.config, demo/Demo/DemoTrialArray.txt,
demo/Demo/Demo_1.tiff (200x150 RGB: a dark drop with a 30 degree contact angle on a dark base line, grey background) and
demo/Demo/Demo_1.png (its 100x75 thumbnail)."""
import hashlib, json, math, struct, sys, zipfile, zlib

W, H, BASE, A = 200, 150, 110, 60  # image size, top row of the base line, half the drop's base
ANGLE = math.radians(30)           # the drop's contact angle: a circle cut by the base line
R = A / math.sin(ANGLE)
CY = BASE + R * math.cos(ANGLE)    # circle centre, below the base line
DATE = "2024/01/15 10:00:00"       # Util.PROJECT_DATE_FORMAT

def grey(x, y):
    if BASE <= y < BASE + 8:
        return 40                                        # base line
    if y < BASE and (x + .5 - W / 2) ** 2 + (y + .5 - CY) ** 2 <= R * R:
        return 55                                        # drop (contact angle 30 degrees)
    return 200                                           # background

pixels = [[grey(x, y) for x in range(W)] for y in range(H)]

def tiff(pixels):  # baseline TIFF, little endian, uncompressed 8-bit RGB, one strip
    h, w = len(pixels), len(pixels[0])
    data = bytes(v for row in pixels for v in row for _ in range(3))
    tags = [(256, 3, 1, w), (257, 3, 1, h), (258, 3, 3, None), (259, 3, 1, 1), (262, 3, 1, 2),
            (273, 4, 1, None), (277, 3, 1, 3), (278, 3, 1, h), (279, 4, 1, len(data)),
            (282, 5, 1, None), (283, 5, 1, None), (296, 3, 1, 2)]
    ifd_size = 2 + 12 * len(tags) + 4
    extra = 8 + ifd_size                                  # BitsPerSample, then the two resolutions
    bps, xres, yres, strip = extra, extra + 6, extra + 14, extra + 22
    out = b"II*\0" + struct.pack("<I", 8) + struct.pack("<H", len(tags))
    for tag, typ, count, value in tags:
        value = {258: bps, 273: strip, 282: xres, 283: yres}.get(tag, value)
        packed = struct.pack("<HI", value, 0)[:4] if typ == 3 and count == 1 else struct.pack("<I", value)
        out += struct.pack("<HHI", tag, typ, count) + packed
    out += struct.pack("<I", 0)                          # no next IFD
    out += struct.pack("<3H", 8, 8, 8) + struct.pack("<2I", 72, 1) * 2
    return out + data

def png(pixels):  # 8-bit RGB PNG
    h, w = len(pixels), len(pixels[0])
    raw = b"".join(b"\0" + bytes(v for v in row for _ in range(3)) for row in pixels)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

thumb = [[sum(pixels[2 * y + j][2 * x + i] for i in (0, 1) for j in (0, 1)) // 4
          for x in range(W // 2)] for y in range(H // 2)]

account = {"username": "demo", "email": "demo@example.com", "password": hashlib.sha256(b"demo").hexdigest(),
           "created": DATE, "image": ""}
# Every key Project.readFromJSON requires in the DROP 1 build, with a new project's defaults
config = {"differential": 0.9982, "gravity": 9.8, "path": "", "trial_num": 1, "name": "Demo",
          "date": DATE, "modifieddate": "", "line": -1, "lineL": -1, "lineR": -1,
          "smartContactPoint": True, "initialL": 0, "initialR": 0, "top": -1, "left": -1,
          "right": -1, "bottom": -1, "trialFile": "DemoTrialArray.txt", "focus": -1, "exposure": -1,
          "device_name": "", "device_address": "", "automatic": False, "syringe_volume": "250",
          "app_version": "1.5.1.1", "polynomial": 5, "image_calibrator": 5.0,
          "conversionH": 0.0, "conversionW": 0.0, "pixelSize": -1.0}
trial = {"trialNumber": 1, "trialDate": DATE, "imagePath": "Demo_1.tiff", "imageThumbnail": "Demo_1.png",
         "surfaceTension": 0.0, "devicePitch": 0.0, "deviceRoll": 0.0, "angleL": -1.0, "angleR": -1.0,
         "volume": -1.0, "area": -1.0, "serie": 0, "energy": -1.0, "surfaceAngle": -1.0,
         "leftContactPointX": -1, "leftContactPointY": -1, "rightContactPointX": -1, "rightContactPointY": -1}

out = sys.argv[1] if len(sys.argv) > 1 else "demo.zip"
with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
    for name, data in [("demo/account.json", json.dumps(account)),
                       ("demo/Demo/Demo.config", json.dumps(config)),
                       ("demo/Demo/DemoTrialArray.txt", json.dumps([trial])),
                       ("demo/Demo/Demo_1.tiff", tiff(pixels)),
                       ("demo/Demo/Demo_1.png", png(thumb))]:
        z.writestr(zipfile.ZipInfo(name, (2024, 1, 15, 10, 0, 0)), data, zipfile.ZIP_DEFLATED)
print(out)
