"""Makes the slot 0 'PANI' data beside this file, in the formats game3 reads: the record table
"0" (GameState.readRecord), the record files GameState.openResource names, and the pictures
loaded by name. Sprites are in game3.Sprite's layout with blank art; sounds are tiny silent
placeholders; texts are short plain placeholders. Run: python3 src/main/resources/PANI/gen.py"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def le16(v):
    return struct.pack('<H', v & 0xFFFF)


def be16(v):
    return struct.pack('>H', v & 0xFFFF)


def row(values):
    return bytes(v & 0xFF for v in values)


def sprite(w, h, frames=1, anims=1, steps=1, parts=1):
    """Sprite: one blank module w x h; frames each place it once at (-w/2, -h); anims each play
    `steps` frames, anim a starting at frame a; `parts` palettes, every colour transparent."""
    d = b'\0' + le16(1) + le16(w) + le16(h)
    d += le16(frames) + row([0] * frames) + row([-(w // 2)] * frames) + row([-h] * frames) + row([0] * frames)
    d += le16(frames) + row([1] * frames)
    seq = [(a + s) % frames for a in range(anims) for s in range(steps)]
    d += le16(len(seq)) + row(seq) + row([1] * len(seq)) + bytes(3 * len(seq))
    d += le16(anims) + row([steps] * anims)
    d += b'\0\0' + struct.pack('<I', 0x01000000) + le16(0x5515) + bytes([parts, 2])
    d += (le16(0xF81F) * 2) * parts
    d += le16(0) + le16(w * h) + bytes(w * h)
    return d


def font(w, h):
    """A font: frame c is the glyph of character c (record 33 maps characters to frames)."""
    return sprite(w, h, frames=128, anims=1, parts=8)


def texts(strings):
    """Text table as decompressResource reads it: width 2, count, offsets, then the strings, each
    ended by a zero byte that the reading leaves out."""
    data = [s.encode('utf-8') + b'\0' for s in strings]
    offs, pos = b'', 0
    for s in data:
        offs += be16(pos)
        pos += len(s)
    return bytes([2]) + be16(len(data)) + offs + b''.join(data)


def placeholder(name, n, special=None):
    special = special or {}
    return [special.get(i, '%s %d' % (name, i)) for i in range(n)]


def png(w, h):
    """A blank (white) picture."""
    def chunk(t, b):
        return struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b))
    raw = b''.join(b'\0' + b'\xff' * (w * 3) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


SILENT_WAV = (b'RIFF' + struct.pack('<I', 36 + 8) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
              + b'data' + struct.pack('<I', 8) + b'\x80' * 8)

rec = {}

# 1-16: three colours each; 17-21: six colours each (RGB).
for i in range(1, 17):
    rec[i] = bytes([40 + i * 10, 60, 200 - i * 10] * 3)
for i in range(17, 22):
    rec[i] = bytes([90, 60 + i, 30] * 6)

# 22: the people, 201 bytes each; bytes 32-200 are the classes of the talk topics (0, 1, 2, 4),
# from which the talk ring picks one of 1 or 4, one 2, one 0 and another of 1 or 4.
person = bytearray(201)
person[32:36] = bytes([1, 2, 0, 4])
# Byte 17 at -1: no one holds the person yet, so the relations tab may lead on (screens 18, 21).
person[17] = 0xFF
rec[22] = bytes(person) * 4
# 23: appearance presets, 11 bytes each, a pair per group.
rec[23] = bytes(11 * 4)
# 24: the people's codes the entities name them by: party * 1000 + person (big-endian words).
rec[24] = be16(0) + be16(1)
# 25: schedules, 16 bytes each.
rec[25] = bytes(16 * 4)
# 26: targets, 8 bytes each.
rec[26] = bytes(8 * 4)
# 27: global script table: six-byte heads (first record, record count, a spare word), ten-byte
# records (command and four arguments), big-endian words; the last byte is the head count.
# Heads 0-2 are empty (record 0 does nothing); head 3, a gift answer's and a talk reaction's,
# gives 25 cash (152). Heads 4-8 are run by the first area's spots (command 161): the shop (202),
# the gift question (118-120, its second answer head 3), the wardrobe (223), the choice of two
# places (106-108, activities 1000 and 1001, no time and their price) and the district map (153).
# Head 9 ends the talk's reaction 30 (topic 10): story step 7 (125 on byte 1806) and unlock bit 3
# (220), so that the relations tab leads on to screens 18 and 21.
GLOBAL = [[], [], [], [(152, 25)], [(202,)], [(118, 0, 2), (119, 0, 5), (119, 1, 6, 3), (120, -1, -1)],
          [(223,)], [(106, 2), (107, 3, 1000, 0, 10), (107, 4, 1001, 0, 20), (108,)], [(153,)],
          [(125, 2, 7, 1806), (220, 3)]]
heads, records = b'', bytes(10)
for script in GLOBAL:
    heads += be16(len(records) // 10 if script else 0) + be16(len(script)) + be16(0)
    records += b''.join(b''.join(be16(v) for v in (r + (0,) * 5)[:5]) for r in script)
rec[27] = heads + records + bytes([len(GLOBAL)])

rec[28] = sprite(16, 16, frames=360, anims=64)
rec[29] = sprite(16, 16, frames=64, anims=64)
rec[30] = sprite(16, 16, frames=64, anims=64)
rec[31] = font(8, 12)
rec[32] = font(6, 10)
rec[33] = bytes(c if 32 < c < 128 else 0 for c in range(256))

for i in range(34, 50):
    rec[i] = SILENT_WAV
for i in list(range(43, 51)) + list(range(52, 66)):
    rec[i] = texts(placeholder('Text', 300))
# 51: the talk's reactions (opcode 182): a byte per reaction, the first of its records; then
# 10-byte records (the person's delay and answer to the push, the push effect's animation, the
# player's pull animation, the pull effect's animation, the person's delay and answer to the
# pull, at byte 7 the change of the person's regard, at byte 9 the global script head run once
# the exchange ends); the last byte is the reaction count. One record each: the pull is the
# player's animation 2, regard + 5, and head 3 (25 cash) ends it; reaction 30's head 9.
REACTIONS = 107
rec[51] = bytes(range(REACTIONS)) + b''.join(bytes([0, 0, 0, 2, 0, 0, 0, 5, 0, 9 if r == 30 else 3]) for r in range(REACTIONS)) + bytes([REACTIONS])

rec[66] = sprite(16, 16, frames=32, anims=32)
rec[67] = sprite(16, 16, frames=32, anims=32)
AREAS = 2
# 68: 90 bytes an area (read from its second byte): 15 triples, the tile types of the map
# (frame in 71, a spare byte, kind) and as well the spawn points (x, y, direction), then 15
# exit triples (x, y, chance).
area_rows = b''
for a in range(AREAS):
    area_rows += bytes([0, 2, 0, 1, 2, 0] + [2, 2, 0] * 13) + bytes([7, 4, 100] + [0, 0, 0] * 14)
rec[68] = b'\0' + area_rows
# 69: the maps: count, then width, height and two tiles a byte (0 empty, t: tile type t - 1).
MAPS = [(8, 8), (8, 8)]
rec[69] = bytes([len(MAPS)])
for w, h in MAPS:
    rec[69] += bytes([w, h]) + bytes([0x11] * (w * h // 2))
# 70: 3 bytes an area (read from its second byte): map, a spare byte, theme (row of 68).
rec[70] = b'\0' + b''.join(bytes([a, 0, a]) for a in range(AREAS))
rec[71] = sprite(44, 22, frames=32, anims=4)
def entity(kind, ident, x, y, *rest):
    """Entity record (loadLevelData): little-endian words kind, id, x, y, count of the rest, rest."""
    return b''.join(le16(v) for v in (kind, ident, x, y, len(rest)) + rest)


# Per area: the player (kind 3: attr, animation, moving) and people (kind 4: attr, code in
# record 24, animation, moving, radius, level).
# Spots (kind 5: type 2, size 9 for two tiles by two, enabled, no entity to notify, command 161
# with a head of the global table, its label in record 55) open the screens of heads 4-8.
SPOTS = [(10, 170, 30, 4), (11, 260, 30, 5), (12, 170, 80, 6), (13, 260, 80, 7), (14, 260, 130, 8)]
ENTITIES = [
    [(3, 0, 120, 160, 1, 0, 1), (4, 1, 150, 150, 1, 0, 0, 1, 20, 0), (4, 2, 80, 190, 1, 1, 0, 1, 20, 0)]
    + [(5, i, x, y, 2, 9, 0, 0, 1, 0, 161, head, 0, 0, head, 0, 0, 0) for i, x, y, head in SPOTS],
    [(3, 0, 120, 160, 1, 0, 1), (4, 1, 160, 180, 1, 1, 0, 1, 20, 0)],
]
# 72 + 4 * area: the area's script groups (count; per group id and script count, little-endian
# words), then each script: type, param, step count, and steps of tick, op count and ops.
# 72 + 4 * area + 1: the area's event table: six-byte entries (first record, record count, state),
# ten-byte records (command and four arguments, big-endian words), its last byte the entry count.
# Area 1 on entry (state 3) enters group 1 (command 100), whose one script at tick 0 runs
# command 152 with 50 (op 38): 50 more cash.
SCRIPTS = {1: bytes([1]) + le16(1) + bytes([1]) + bytes([0, 0]) + le16(1) + le16(0) + bytes([1, 38]) + le16(152) + le16(50)}
EVENTS = {1: be16(0) + be16(1) + be16(3) + be16(100) + be16(0) + be16(1) + be16(0) + be16(0) + bytes([1])}
for a in range(AREAS):
    rec[72 + 4 * a] = SCRIPTS.get(a, bytes([0]))
    rec[72 + 4 * a + 1] = EVENTS.get(a, bytes([0]))
    rec[72 + 4 * a + 2] = b''.join(entity(*e) for e in ENTITIES[a])
    rec[72 + 4 * a + 3] = texts(placeholder('Area', 50))
for i in list(range(104, 137)) + list(range(137, 187)):
    rec[i] = sprite(16, 32, frames=64, anims=64)

# Record files: the records of a file lie in the order the game reads them.
FILES = {
    0: list(range(1, 28)),
    1: [32, 33, 28, 29, 30],
    2: [31],
    4: list(range(34, 55)),
    5: list(range(55, 66)),
    10: [66, 67],
    12: [68, 70],
    13: [69],
    14: [71],
    11: sorted(i for i in rec if 72 <= i < 104),
    16: [134, 135, 136],
    # Character sprites 0-29, then the part sprites 30-79 a file per part, so that a rebuild of
    # them all, which reads them in order, starts from a freshly opened file.
    25: list(range(104, 134)),
    26: list(range(137, 149)),
    27: list(range(149, 155)),
    28: list(range(155, 161)),
    29: list(range(161, 167)),
    31: list(range(167, 172)),
    32: list(range(172, 177)),
    33: list(range(177, 182)),
    34: list(range(182, 187)),
}
NAMES = ['RES_GAMELOFT', 'RES_SYSTEM', 'RES_DLG', 'RES_FONT', 'RES_SOUNDS', 'RES_STRINGS', 'RES_STRINGS_2',
         'RES_STRINGS_3', 'RES_STRINGS_4', 'RES_STRINGS_5', 'RES_WORLDMAP', 'RES_ROOM_2', 'RES_TEXBLOCK', 'RES_ROOM',
         'RES_ROOM_A', 'RES_ROOM_B', 'RES_GLOBAL_SPRITES', 'RES_HILTON', 'RES_HOME', 'RES_TOILET', 'RES_BAR',
         'RES_LOUVRE', 'RES_CHAMPS_ELYSEES', 'RES_EIFFEL', 'RES_TOMB_JAIL', 'RES_CHARACTER', 'RES_MANPARTS',
         'RES_MANPARTS_2', 'RES_MANPARTS_3', 'RES_MANPARTS_5', 'RES_MANPARTS_6', 'RES_WOMANPARTS',
         'RES_WOMANPARTS_1', 'RES_WOMANPARTS_2', 'RES_WOMANPARTS_4', 'RES_WOMANPARTS_5']


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# Record table: 10 bytes a record: file id, a spare byte, length and offset (big-endian).
table = bytearray(2014)
for fid, ids in FILES.items():
    body = b''
    for i in ids:
        table[i * 10] = fid
        table[i * 10 + 2:i * 10 + 10] = struct.pack('>II', len(rec[i]), len(body))
        body += rec[i]
    write(NAMES[fid], body)
write('0', bytes(table))
write('menutitle.png', png(240, 70))
write('fancy.png', png(240, 320))
write('worldMap.png', png(240, 320))
