"""Makes the slot 1 'BLB2' data beside this file, in the formats GameScreen.load() reads (see
GameScreen.java) and the sprite and font format of BitmapFont.load(), with blank art: every glyph
is one plain colour. Run: python3 src/main/resources/BLB2/gen.py"""
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))


def le16(v):
    return struct.pack('<H', v & 0xFFFF)


def row(values):
    return bytes(v & 0xFF for v in values)


def rgb565(c):
    return (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)


def font(glyphs, entries, anims, pages):
    """BitmapFont blob. glyphs [(w, h, palette index of all its pixels)]; entries, drawn by
    drawChar, [[(glyph, x, y)]]; anims, played by Sprite, [[(entry, updates)]]; pages, one palette
    each, [(colour, ...)] after the transparent index 0. Compressed, RGB565, one byte a pixel."""
    d = b'\0' + le16(len(glyphs))
    d += b''.join(le16(g[0]) for g in glyphs) + b''.join(le16(g[1]) for g in glyphs)
    parts = [p for e in entries for p in e]
    d += le16(len(parts)) + row(p[0] for p in parts) + row(p[1] for p in parts)
    d += row(p[2] for p in parts) + row((p[0] >> 8) << 6 for p in parts)
    d += le16(len(entries)) + row(len(e) for e in entries)
    frames = [f for a in anims for f in a]
    d += le16(len(frames)) + row(f[0] for f in frames) + row(f[1] for f in frames)
    d += bytes(2 * len(frames)) + row((f[0] >> 8) << 6 for f in frames)
    d += le16(len(anims)) + row(len(a) for a in anims)
    size = 1 + max(len(p) for p in pages)
    d += b'\0\0' + struct.pack('<I', 0x01000000) + le16(25861) + bytes([len(pages), size])
    for p in pages:
        d += le16(0xF81F) + b''.join(le16(rgb565(c)) for c in p) + bytes(2 * (size - 1 - len(p)))
    d += le16(22018)
    for w, h, c in glyphs:
        d += le16(w * h) + bytes([c]) * (w * h)
    return d


def blocks(sizes, anims=(), pages=((0xFFFFFF,),), centre=True):
    """One plain glyph and one entry for each size, anims as lists of entries."""
    entries = [[(i, -(w // 2), -(h // 2)) if centre else (i, 0, 0)] for i, (w, h) in enumerate(sizes)]
    return font([(w, h, 1) for w, h in sizes], entries, [[(e, 2) for e in a] for a in anims], pages)


def pack(blobs):
    """u16 n, then n times { s32 length, blob } (length 0 for an empty id)."""
    b = struct.pack('>H', max(blobs) + 1)
    for i in range(max(blobs) + 1):
        b += struct.pack('>i', len(blobs.get(i, b''))) + blobs.get(i, b'')
    return b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# levelWidths: paddle width in pixels for levels 0 to 5.
WIDTHS = [16, 24, 32, 40, 48, 56]

# Sprite ids, as GameScreen's header lists them.
sp = {}
# Ball: animation 0 small, 2 and 14 big, the rest normal (radius 3.5 pixels).
sp[61] = blocks([(5, 5), (7, 7), (11, 11)], [[2 if a in (2, 14) else 0 if a == 0 else 1] for a in range(17)])
# Units: entries 0-3 one 10-pixel cell each, 4-7 damage marks; a page per unit page.
cells = [(9, 9, 1 + i) for i in range(4)] + [(2 + 2 * k, 2 + 2 * k, 5) for k in range(4)]
sp[69] = font(cells, [[(i, 0, 0)] for i in range(4)] + [[(4 + k, 3 - k, 3 - k)] for k in range(4)], [],
              [(0xC06030, 0x3060C0, 0x30A030, 0x808080, 0x000000), (0xA040C0, 0x40A0A0, 0xC0A030, 0x606060, 0xFFFFFF)])
# Falling items: animation = kind 0 to 24.
sp[70] = blocks([(10, 6)], [[0]] * 25, [(0x00FF00,)])
# Effects when a unit breaks: 74 animations 0 and 1, 75 animation 0.
sp[74] = blocks([(12, 12), (8, 8)], [[0], [1]], [(0xFFFF00,)])
sp[75] = blocks([(14, 14)], [[0]], [(0xFF8000,)])
# Enemy: 0 flying, 1 blowing up.
sp[76] = blocks([(12, 12), (6, 6)], [[0], [1, 1, 1]], [(0xFF00FF,)])
# Shots: entry 0 laser, 1 missile.
sp[77] = blocks([(2, 6), (3, 8)], [], [(0xFF0000,)])
# Unit decoration (unitData column 8 = 0): 0 across a wide unit, 1 on a cell.
sp[82] = blocks([(18, 8), (4, 4)], [[0], [1]], [(0xFFFFFF,)])
# Background tiles, frame = levelInfo column 7.
sp[90] = font([(10, 10, 1), (10, 10, 2)], [[(0, 0, 0)], [(1, 0, 0)]], [], [(0x202040, 0x203020)])
# Moving units: 0 first, 1 middle, 2 last column; 3-5 the same selected.
sp[91] = font([(10, 9, 1), (10, 9, 2)], [[(0, 0, 0)]] * 3 + [[(1, 0, 0)]] * 3, [], [(0x30A0A0, 0xFFFFFF)])
# Paddle and follower: a frame per level, a page per overlay flag 0, 1, 2 and 4.
paddle = font([(w, 10, 1) for w in WIDTHS], [[(i, -(w // 2), 0)] for i, w in enumerate(WIDTHS)], [],
              [(c,) for c in (0xC0C0C0, 0xFFFFFF, 0x00FFFF, 0, 0xFF0000)])
sp[92] = sp[93] = paddle
sp[99] = font([(w, 2, 1) for w in WIDTHS], [[(i, -(w // 2), 0)] for i, w in enumerate(WIDTHS)], [], [(0xFF0000,)])
# Tilt, laser, freeze, aura, dash and glue marks, animations 0 to 6.
for i in (95, 96, 97, 98, 101, 102):
    sp[i] = blocks([(4, 4)], [[0]] * 7, [(0x00FFFF,)])
write('sprites.bin', pack(sp))

# Font: 256 bytes charIndex (a part of entry 0 for each character), then one font; part 0 is the
# space, parts 1 to 94 the characters 33 to 126.
glyphs = [(4, 7, 0)] + [(5, 7, 1)] * 94
write('fonts.bin', row((c - 32) if 32 < c < 127 else 0 for c in range(256))
      + pack({0: font(glyphs, [[(i, 1, 0) for i in range(95)]], [], [(0xFFFFFF,)])}))

# Texts: 0 score, 1 lives, 2 level, 3 paused, 4 game over, 5 all levels done, 6 ball lost,
# 69 the points popup.
texts = ['SCORE ', 'LIVES ', 'LEVEL ', 'PAUSED', 'GAME OVER', 'ALL CLEAR', 'PRESS 5'] + [''] * 62 + ['+']
write('texts.bin', struct.pack('>H', len(texts)) + b''.join(struct.pack('>H', len(t)) + t.encode() for t in texts))


def table(rows):
    return struct.pack('>HH', len(rows), len(rows[0])) + b''.join(struct.pack('>i', v) for r in rows for v in r)


def unit(frame, unit_type, shape, points, by_size=0, deco=-1, anim=0):
    r = [0] * 16
    r[1], r[2], r[3], r[5], r[8], r[9], r[14], r[15] = frame, 4, unit_type, shape, deco, anim, points, by_size
    return r


# unitData rows: the kinds of unit the levels use.
PLAIN, TOUGH, HARD, FIXED, BLOCK, HOLLOW, DIAG, DIAG2, WIDE, MOVING, STONE, MARKED = range(12)
unit_data = [
    unit(0, 0, 0, 1),            # plain, one hit
    unit(1, 1, 0, 2),            # two hits
    unit(2, 2, 0, 5),            # three hits, points popup
    unit(3, 8, 0, 0),            # indestructible by type
    unit(0, 0, 0, 3, 1),         # multi-cell, drops an item by its size
    unit(1, 0, 11, 4, 1),        # hollow: only border cells count
    unit(2, 0, 6, 1),            # diagonal, top left to bottom right
    unit(2, 0, 9, 1),            # diagonal, bottom left to top right
    unit(0, 6, 20, 12, 0, 0, 0),  # wide, decoration across it, big popup and effect
    unit(0, 0, 0, 2),            # in a moving group
    unit(3, 0, 15, 0),           # indestructible by shape
    unit(1, 0, 0, 3, 0, 0, 1),   # decoration on its cell
]
# unitTypes rows (unitData column 3): column 1 speed, 3 hits.
unit_types = [[0, 0, 0, 1], [0, 0, 0, 2], [0, 0, 0, 3]] + [[0, 0, 0, 1]] * 6
# upgradeData: one row, no offset (no unit uses it).
upgrade_data = [[0] * 15]
# levelInfo: mode, base speed, max speed, message page, stage, unit page, effect page, background
# frame, enemies. Mode 1 plays with a top wall, mode 0 with a second paddle at the top.
level_info = [[1, 1280, 2816, 0, 1, 0, 0, 0, 9], [0, 1280, 3072, 0, 2, 1, 0, 1, 3]]
write('tables.bin', table([WIDTHS]) + table(unit_data) + table(unit_types) + table(upgrade_data) + table(level_info))


def across(r, kind, items, w=2):
    """A full row of w-cell units, the last one filling the odd column; items cycle over them."""
    return [(c, r, min(w, 23 - c), 1, kind, -1, items[i % len(items)], 0) for i, c in enumerate(range(0, 23, w))]


def level(groups, units):
    """u8 columns, u8 rows; u8 groups, 11 s16 each; u16 units { column, row, width, height,
    unitData row, group, item, upgrade, phase }."""
    b = bytes([23, 25, len(groups)]) + b''.join(struct.pack('>11h', *g) for g in groups)
    b += struct.pack('>H', len(units))
    for c, r, w, h, kind, group, item, phase in units:
        b += bytes([c, r, w, h]) + struct.pack('>hbBBh', kind, group, item, 0, phase)
    return b


def group(kind, size, waits=0):
    """Movement params: 0 kind, 3 waits for a hit, 5 swing size (2560 a cell)."""
    return [kind, 0, 0, waits, 0, size, 0, 0, 0, 0, 0]


# Items: 1 more balls, 2 shorter, 3 longer paddle, 4 laser, 5 glue, 6 magnet, 7 missiles, 8 life,
# 9 dash, 10 aura, 11-18 ball charges, 19 spin, 20 slow, 21 reversed, 22 frozen, 23 follower,
# 24 fast ball.
write('level0.bin', level(
    [group(0, 2560), group(2, 1280, 1)],
    [(c, 2, 3, 1, MOVING, 0, 0, 0) for c in (3, 10, 17)]
    + [(c, 4, 2, 1, MOVING, 1, 0, p) for c, p in ((2, 0), (7, 90), (12, 180), (17, 270))]
    + [(0, 6, 2, 1, FIXED, -1, 0, 0), (21, 6, 2, 1, FIXED, -1, 0, 0), (10, 6, 3, 1, STONE, -1, 0, 0)]
    + [(1, 8, 4, 2, WIDE, -1, 23, 0), (18, 8, 4, 2, WIDE, -1, 24, 0), (9, 8, 4, 4, HOLLOW, -1, 0, 0)]
    + [(5, 8, 4, 2, BLOCK, -1, 0, 0), (14, 8, 4, 2, BLOCK, -1, 0, 0)]
    + [(c, 12, 2, 1, (DIAG, DIAG2)[c // 2 % 2], -1, 0, 0) for c in range(0, 22, 2)] + [(22, 12, 1, 1, HARD, -1, 0, 0)]
    + across(13, TOUGH, [12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 18])
    + across(14, PLAIN, [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 19])))
write('level1.bin', level(
    [group(1, 40), group(4, 1280), group(4, 2560)],
    [(c, 6, 3, 1, MOVING, 0, 0, 0) for c in (2, 9, 16)]
    + [(c, 8, 2, 1, MOVING, 1, 0, c * 20) for c in (1, 5, 9)] + [(c, 8, 2, 1, MOVING, 2, 0, 0) for c in (13, 17)]
    + [(0, 10, 2, 1, FIXED, -1, 0, 0), (21, 10, 2, 1, FIXED, -1, 0, 0), (10, 10, 3, 1, STONE, -1, 0, 0)]
    + [(1, 11, 4, 2, WIDE, -1, 20, 0), (6, 11, 5, 3, BLOCK, -1, 0, 0), (14, 11, 4, 4, HOLLOW, -1, 0, 0)]
    + [(19, 11, 2, 1, MARKED, -1, 21, 0), (19, 12, 2, 1, HARD, -1, 22, 0)]
    + [(c, 15, 2, 1, (DIAG2, DIAG)[c // 2 % 2], -1, 0, 0) for c in range(0, 22, 2)] + [(22, 15, 1, 1, PLAIN, -1, 0, 0)]
    + across(16, PLAIN, [1, 0, 3, 0, 5, 0, 8, 0, 11, 0, 24, 0])
    + across(17, TOUGH, [2, 0, 4, 0, 6, 0, 7, 0, 9, 0, 10, 0])))


def wav(ms):
    """Silence: RIFF WAVE, PCM 16-bit mono at 8000 Hz, ms milliseconds of zero samples."""
    data = bytes(16 * ms)
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 16000, 2, 16)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi(ticks):
    """Silence: a standard MIDI file, one track that ends after ticks (96 a beat) without a note."""
    track = bytes([0x80 | ticks >> 7, ticks & 0x7F]) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Sounds: 8 times { u8 type, s32 length, data }. 0 the level music loops, a MIDI on channel 1 (2 s
# of silence); the rest, 1 ball lost, 2 level done, 3 laser, 4 brick, 5 aura, 6 paddle and 7 item,
# are short WAVs on channel 0, so they sound over the music (SoundPlayer.channelFor).
sounds = [(2, midi(384))] + [(1, wav(100))] * 7
write('sounds.bin', b''.join(struct.pack('>Bi', t, len(d)) + d for t, d in sounds))
