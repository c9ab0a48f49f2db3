"""Makes the slot 3 'BUBA' data beside this file, in the formats game4 reads: info.bar and
data000.bar (GameCanvas.loadIndex and readChunk: big-endian ints), the sprites and fonts in
Sprite2's format (little-endian) with blank art (every module one plain colour), the text tables
of loadTable, the menu records of loadRecord, the world table 92, the levels of loadHeader and
loadLevel, bg_splash.png and silent MIDI sounds. Run: python3 src/main/resources/BUBA/gen.py"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))
chunks = {}


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def le16(v):
    return struct.pack('<H', v & 0xFFFF)


def row(values):
    return bytes(v & 0xFF for v in values)


def rgb565(c):
    return (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)


def sprite(modules, frames, seqs, pages):
    """Sprite2.load: modules [(w, h, palette index)], frames [[(module, x, y)]], seqs
    [[(frame, ticks)]], pages: one palette each [colour, ...] after the transparent index 0.
    The pixels are run-length coded (10225): a byte 128 + n, then the index, paints n pixels."""
    d = b'\0' + le16(len(modules))
    d += b''.join(le16(m[0]) for m in modules) + b''.join(le16(m[1]) for m in modules)
    parts = [p for f in frames for p in f]
    d += le16(len(parts)) + row(p[0] for p in parts) + row(p[1] for p in parts)
    d += row(p[2] for p in parts) + bytes(len(parts))
    d += le16(len(frames)) + row(len(f) for f in frames)
    recs = [r for s in seqs for r in s]
    d += le16(len(recs)) + row(r[0] for r in recs) + row(r[1] for r in recs) + bytes(3 * len(recs))
    d += le16(len(seqs)) + row(len(s) for s in seqs)
    size = 1 + max(len(p) for p in pages)
    d += b'\0\0' + le16(0) + le16(0x0100) + le16(0) + bytes([len(pages), size])
    for p in pages:
        d += le16(0xF81F) + b''.join(le16(rgb565(c)) for c in p) + bytes(2 * (size - 1 - len(p)))
    d += le16(10225)
    for w, h, c in modules:
        n, px = w * h, b''
        while n > 0:
            px += bytes([128 + min(n, 127), c])
            n -= min(n, 127)
        d += le16(len(px)) + px
    return d


def blocks(sizes, pages=((0xFFFFFF,),), centre=True, seqs=None):
    """One plain module and one frame for each size; sequence k shows frame k unless seqs
    lists the frames of each sequence."""
    frames = [[(i, -(w // 2), -(h // 2)) if centre else (i, 0, 0)] for i, (w, h, *_) in enumerate(sizes)]
    mods = [(w, h, s[0] if s else 1) for w, h, *s in sizes]
    seqs = [[k] for k in range(len(sizes))] if seqs is None else seqs
    return sprite(mods, frames, [[(f, 127) for f in s] for s in seqs], pages)


def font(w, h, pages):
    """Frame = character code (charMap is the identity), module = code below 128; printable
    characters are one block."""
    frames = [[(c, 0, 0)] if 33 <= c < 127 else [] for c in range(256)]
    return sprite([(w, h, 1)] * 128, frames, [], [(c,) for c in pages])


def texts(entries):
    """loadTable: u8 count, then each entry as u8 length (255: a u16 follows) and its bytes."""
    b = bytes([len(entries)])
    for t in entries:
        t = t.encode('ascii')
        b += (bytes([255]) + be('H', len(t)) if len(t) >= 255 else bytes([len(t)])) + t
    return b


def menu(title, items, y=110):
    """loadRecord: the layout, then items (text id, next state or 0, slot, values [(text id,
    event)]). Sprite 63 holds the scroll and value arrows."""
    b = be('hhbbbbhb', 120, y, 0, len(items) - 1, 26, 3, 190, 3)
    b += be('ihhhhi', 63, 0, -20, 0, 20, 0) + row([0, 1, 2, 3]) + be('iii', title, 0, 0)
    b += be('hhbhbbb', 0, 0, 0, -1, 0, 0, 1) + be('i', len(items))
    for text, state, slot, values in items:
        b += be('hhhb', text, state, slot, 1 if values else 0) + be('i', len(values))
        b += b''.join(be('h', v[0]) for v in values) + be('i', len(values))
        b += b''.join(be('h', v[1]) for v in values)
    return b


def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


# Colours of the bubble types 0 to 8 (palettes of the dots, frames of the bubbles).
COLOURS = [0xE03030, 0x3060E0, 0x30B030, 0xE0D030, 0xB040C0, 0x30C0C0, 0xE08030, 0xFFFFFF, 0x808080]

# Text tables, text id = table << 8 | entry.
t3 = ['LOADING', 'TIP: AIM WITH LEFT AND RIGHT', 'TIP: THREE OF A COLOUR POP', 'TIP: CUT BUBBLES FALL']
t7 = [''] * 89
t7[0], t7[24], t7[52], t7[54], t7[66], t7[88] = 'LV', '-', 'BACK', 'OK', 'RESULTS', 'LEVEL'
t8 = ['', 'SCORE ', '', '', '', '']
t9 = ['', 'PLAY', 'SOUND', 'VIBRATION', 'HELP', 'EXIT', 'ON', 'OFF', 'BUBBLES']
t16 = ['HELP', 'AIMING', 'LEFT AND RIGHT TURN THE LAUNCHER, FIRE SHOOTS.', 'POPPING',
       'A SHOT THAT JOINS TWO OR MORE OF ITS COLOUR POPS THEM.', 'FALLING',
       'BUBBLES CUT OFF FROM THE CORE FALL.', '', '', '', '', '', 'STAGE']
for n, t in ((3, t3), (7, t7), (8, t8), (9, t9), (16, t16)):
    chunks[n] = texts(t)

# Menu 10, the main menu: play opens the level select (11), help the pages (12), exit state 1;
# the switches push the events 4/3 (sound off/on) and 6/5 (vibration off/on).
chunks[10] = menu(2312, [(2305, 11, 0, []), (2306, 0, 0, [(2311, 4), (2310, 3)]),
                         (2307, 0, 0, [(2311, 6), (2310, 5)]), (2308, 12, 0, []), (2309, 1, 0, [])])
# Glyph table 32: kerning count and bytes, glyph count and positions.
chunks[32] = be('ii', 0, 0)
# 33: the loading tips (readShorts: count, text ids).
chunks[33] = be('i', 3) + be('hhh', 769, 770, 771)
# 34: the stage info records (count, then each: time, text, skip, sprite, palette, colours, skip).
chunks[34] = be('i', 1) + be('hhhhbbb', 0, 4108, 0, 54, 0, 0, 0)
# 35: the help pages (readShorts titles, headings, texts, sprites; readBytes frames, palettes).
chunks[35] = be('i', 3) + be('hhh', 4096, 4096, 4096) + be('i', 3) + be('hhh', 4097, 4099, 4101)
chunks[35] += be('i', 3) + be('hhh', 4098, 4100, 4102) + be('i', 3) + be('hhh', 75, -1, -1)
chunks[35] += be('i', 3) + row([0, 0, 0]) + be('i', 3) + row([0, 0, 0])
# 36: the pause items of the other play kind (count 0).
chunks[36] = be('i', 0)
chunks[39] = font(5, 7, [0xFFFFFF, 0xFFFF00, 0x808080, 0x606060, 0xFF8000, 0xFF0000, 0xFFFFFF, 0x00FF00])
chunks[40] = font(7, 11, [0xFFFFFF, 0xFFE040, 0x808080, 0x606060, 0xFF8000, 0xFF0000, 0xFFFFFF, 0x00FF00])

# Sprites.
WHITE = ((0xFFFFFF,),)
chunks[54] = blocks([(40, 40)])
# 55: the backdrop of menus and loading, drawn at the screen centre.
chunks[55] = sprite([(240, 288, 1)], [[(0, -120, -128)]], [[(0, 127)]], [(0x102040,)])
# 62: the level select cells: 0 won, 1 selected, 20 open, 18 frame, 3 special, 12-14 and 17
# ranks, 26 a locked row, 39-41 result medals.
cells = [(40, 40, 1)] * 42
cells[1], cells[18], cells[26] = (40, 40, 2), (4, 4, 3), (218, 12, 4)
for k in (12, 13, 14, 17, 39, 40, 41):
    cells[k] = (10, 10, 5)
chunks[62] = blocks(cells, [(0x40A040, 0xFFE040, 0xFFFFFF, 0x802020, 0xFFC000)])
# 63: menu arrows, sequences 0-5 for the scroll arrows, frames 6 and 7 the value arrows.
chunks[63] = blocks([(8, 6)] * 8, centre=False)
# 64: help page arrows, frames 8 and 9.
chunks[64] = blocks([(8, 8)] * 10)
# 65: the launcher's base (and the track of the scrolling kind).
chunks[65] = blocks([(60, 20)], [(0x806040,)])
# 66: box tiles, 8 by 8 from the top left.
chunks[66] = blocks([(8, 8)] * 8, [(0xC08040,)], centre=False)
# 67: progress bar: caps 0-2, fill 3 and track 4, one pixel columns.
chunks[67] = blocks([(2, 8), (2, 8), (2, 8), (1, 8, 1), (1, 8, 2)], [(0x40FF40, 0x204020)], centre=False)
# 68: aiming dots, one palette per bubble type.
chunks[68] = blocks([(4, 4)], [(c,) for c in COLOURS])
# 69: the aiming arrow, sequence 0 with 51 frames of angle.
chunks[69] = blocks([(4, 30)] * 51, seqs=[list(range(51))])
# 70: items of the falling kind and the walkers' icons.
chunks[70] = blocks([(12, 12)] * 12)
chunks[73] = blocks([(20, 20)] * 4)
chunks[74] = blocks([(30, 30)])
# 75: the bubbles, frame and sequence k for type k (42 is the wall), 17 pixels across.
chunks[75] = blocks([(17, 17, 1 + min(k, 8))] * 43, [tuple(COLOURS)])
for n in (76, 77, 78, 79, 82):
    chunks[n] = blocks([(16, 16)] * 15)
chunks[81] = blocks([(12, 12)] * 15)
# 83: the HUD bar, frame per play kind, drawn from the top centre.
chunks[83] = sprite([(240, 25, 1)], [[(0, -120, 0)]] * 20, [], [(0x203040,)])
chunks[84] = blocks([(200, 4)])
chunks[85] = blocks([(40, 40)] * 14)
chunks[88] = chunks[89] = blocks([(4, 200)] * 2)

# Sounds 95 to 116: a MIDI file with one empty track (silent).
for n in range(95, 117):
    chunks[n] = b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', 4) + b'\x00\xff\x2f\x00'

# Levels. The header of loadHeader (the scrolling kind 3 starts its view at 300); stats: 0 top of the cluster rest, 1 pushes, 3 idle time
# (ms) before the loss rule, 6 pops for the win rule (ms, 77 gives 1), 8 catches. A win
# ranks 4 from the score first (20, one pop; 0 for the kinds 1, 2 and 4, won without a pop) on,
# 8 from 1000.
LOSE, WIN = 53, 52


def header(mode, first, top=40):
    h = be('bbhbbhbbhbbbb', mode, 1, -1, 0, 0, -1, 0, 0, 300 if mode == 3 else 0, 0, 0, 0, -1)
    h += be('iiii', first, 0, 1000, 0) + be('bbb', 0, 0, 0) + bytes(21)
    h += be('i', 10) + b''.join(be('i', v) for v in (top, 8, 0, 4000, 0, 0, 77, 0, 3, 0))
    return h + be('i', 0) + be('hhbbbbb', 0, 0, 0, 0, 0, 0, 0) + be('ii', 0, 0)


def tail(win=0x400, idle=True):
    """The shot colour queue (red shots) and the rules: a pop (0x400) or a catch (8) wins,
    idling loses (unless idle is False)."""
    return be('i', 8) + bytes(8) + be('i', 1 + idle) + be('iiiiiii', 1, 1, win, 0, 0, 0, WIN) + \
        be('iiiiiii', 1, 1, 0x100, 0, 0, 0, LOSE) * idle


def actors(lst):
    """Actor.loadData: count, then lane, column, row, type, flags (and x, y for a core)."""
    b = be('i', len(lst))
    for lane, c, r, t, x, y in lst:
        b += be('bbbbh', lane, c, r, t, 0) + (be('hh', x, y) if c == 0 and r == 0 else b'')
    return b


# A core (grey) with two red bubbles under it and a blue one hanging from a red only; a red shot
# pops the reds and the blue falls.
CLUSTER = [(0, 0, 0, 8, 120, 90), (0, 0, -1, 0, 0, 0), (0, 1, -1, 0, 0, 0), (0, 2, -2, 1, 0, 0),
           (0, -1, 0, 2, 0, 0), (0, 1, 0, 3, 0, 0)]


def groups(n=1):
    """loadAnimations: n groups like CLUSTER, cells and types."""
    cl = [(c, r, t) for _, c, r, t, _, _ in CLUSTER]
    return be('b', n) + (be('i', len(cl)) + b''.join(be('bbbh', c, r, t, 0) for c, r, t in cl)) * n


# Kind 1: the target (sprite 85, a 40 pixel hit box) waits at (120, 64) above the launcher and a
# hit takes 50 of its meter of 100; its cluster spawns at (79, 80), beside the line of a straight
# shot. Its path (the same in each tier) after a first wait of 3500 ms at waypoint 0, (120, 64):
# to waypoint 1, (60, 64), in 1500 ms, a wait of 300 ms there and back in 1500 ms; steps: next
# waypoint, wait (ms), move (ms), attack state, attack chance 0 (the target takes hits), a byte.
# The byte after the scatter range (1, 1) is the loading banner's frame (titleIndex), 0.
PATH = be('i', 2) + be('bhhbbb', 1, 0, 1500, 0, 0, 0) + be('bhhbbb', 0, 300, 1500, 0, 0, 0)


def kind1(per_slot, spawn_y):
    """The level of kind 1: its loss meter's per-slot amount and the spawn point's y (per mille)."""
    return be('ibbbb', 85, 0, 60, 30, 40) + be('iii', 1000, 1000, 1000) + be('bbbi', 0, 50, per_slot, 1000) + \
        be('bbbi', 1, 1, 0, 2) + be('hhhh', 500, 200, 250, 200) + \
        PATH * 3 + be('i', 1) + be('hh', 333, spawn_y) + groups()


levels = {
    0: actors(CLUSTER),
    1: kind1(1, 250),
    # kind 2: one stage of 10 wave clears (the wall row alone clears again and again; a new stage
    # starts the idle time afresh, so the idle rule comes first)
    2: be('bi', 0, 1) + be('bbbbiii', 2, 10, 0, 0, 0, 0, 3) + be('bbbbbb', 0, 0, 0, 0, 0, 0) +
       be('i', 1) + row([100]) + row([100, 0, 0, 0]) + row([100, 0, 0, 0, 0, 0]),
    3: actors(CLUSTER),
    4: be('i', 2) + be('hhhh', 500, 500, 500, 500) + be('i', 1) + be('i', 2) + be('bh', 0, 2000) +
       be('bh', 1, 2000) + be('bb', 1, 1) + be('i', 2) + row([0, 0]),
    5: groups(2) + be('i', 2) + be('hh', 250, 250) + be('iiiii', 3, 40, 250, 5000, 3000),
    6: groups() + be('i', 1) + be('bihb', 0, 0, 500, 13) + be('bb', 1, 3),
}
level_ids = []
for m in range(7):
    chunks[120 + m] = header(m, 0 if m in (1, 2, 4) else 20) + levels[m] + tail(8 if m == 2 else 0x400)
    level_ids.append(120 + m)
# Level 7: kind 1 with no idle rule, its spawn point low (y 246) and the cluster's rest (stat 0)
# at y 290, so its cluster sinks half a pixel a frame and its lowest bubble (33 below the core)
# passes the bottom line (300) about 3 s after it spawns; there the kinds 1 and 6 take twice the
# per-slot amount, 25, off the loss meter and release it; it respawns a second later, and the
# second time the meter is empty. Two hits on the target before that win the level.
chunks[127] = header(1, 0, 290) + kind1(25, 770) + tail(idle=False)
level_ids += [127] + [120] * 7

# 92: the worlds: count, then each: an int, x, y and its levels (chunk, y, kind); 11 levels,
# 15 in the last world.
w = be('i', 11)
for k in range(11):
    n = 15 if k == 10 else 11
    w += be('ihh', 0, 120, 160) + b''.join(be('hhh', level_ids[i], 0, 0) for i in range(n))
chunks[92] = w


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


count = max(chunks) + 1
write('data000.bar', be('i', count) + b''.join(be('i', len(chunks.get(i, b''))) + chunks.get(i, b'') for i in range(count)))
write('info.bar', bytes([1]) + be('i', count) + b''.join(be('i', i) for i in range(count)))
write('bg_splash.png', png(240, 320, (0x20, 0x40, 0x80)))
