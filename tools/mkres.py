#!/usr/bin/env python3
"""Writes placeholder game data (/res/cfg, t, a, snd and the PNGs) into src/main/resources/res.

Layouts are those read by GameLoader.readConfig/readTexts/readRecords/readSounds, Sprite.load,
BitmapFont.read, GameObject.loadTable and MathUtil.load (big-endian, DataInputStream).
All art is flat colour blocks; the two levels are at the end.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

IMG_SPRITES = 0      # /res/i0.png: atlas of every sprite and font (never a tileset)
IMG_TILES = 1        # /res/i1.png: tileset for level layers, 16 tiles of 16x16 per row
IMAGE_COUNT = 2
GRID_STRIDE = 127    # gridFlags bit img*stride+level; stride must exceed every level id
TILE_ROWS = 2
TEXT_COUNT = 320     # > 261 + 2 * task id, and > every text index in the code tables
TYPE_COUNT = 201
DUR = 3              # every sequence step is shown DUR + 1 ticks
WALK = 512           # 8.8 fixed: 2 px per frame

# Portal sequences (type 170): cell word 4 = portal id = sequence. Box B of the frame is
# (kind, fade, camera, 0): kind 0 walk-in, 1 confirm key, 2 encounter zone, 3 inert; fade =
# level to load (-1 = move to portal id^1 in this level); camera > 0 binds the camera to the
# portal's rect. Add rows here for level-changing portals.
PORTALS = [(3, -1, 0), (3, -1, 0),   # 0: camera bounds of the level, 1: spare
           (2, -1, 0), (3, -1, 1),   # 2: encounter zone, fights at 3: arena (camera bound)
           (0, -1, 0), (0, -1, 0),   # 4 <-> 5 walk-in
           (1, -1, 0), (1, -1, 0),   # 6 <-> 7 confirm key
           (0, 1, 0), (0, 0, 0)]     # 8 -> level 1 (arrive at 9), 9 -> level 0 (arrive at 8)
PORTAL_TRIGGER = (-8, -28, 8, -12)   # box A: the tile above the portal; arrival spot is outside it
ACTOR_BOX = (-6, -10, 6, 0)          # box A of actors: feet box for tiles, triggers, contact
PICKUP_BOX = (-8, -12, 8, 0)

UI_SEQS, ICON_SEQS, PORTRAIT_SEQS, ACTOR_SEQS, PICKUP_SEQS, MISC_SEQS = 48, 64, 16, 24, 95, 128

# fonts 0-4: (line height, colour, letter colour); chars must stay sorted
FONTS = [(12, 0x202020, 0x604020), (8, 0x203080, 0x802030), (10, 0xe02020, 0x800000),
         (10, 0x20a020, 0x006000), (12, 0xd06000, 0x803000)]
FONT_CHARS = [(' ', 3), ('/', 4)] + [(d, 1) for d in '0123456789'] + \
             [(':', 4), ('T', 2), ('a', 2), ('j', 2), ('\uff1a', 4)]   # glyph = sequence

TILE_COLOURS = [0x58a040, 0x707070, 0x3060c0, 0xd0b070, 0x805020, 0x306020, 0xa03020, 0x202020,
                0xe0e0e0, 0x90c0e0, 0xc0c040, 0x604080, 0x40a0a0, 0xe08040, 0x8080a0, 0x000000]


def rgba(c, a=255):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, a)


# ---- atlas i0: name -> (x, y, w, h, colour, unpainted columns at the right) ----
ATLAS = {}


def box(name, x, y, w, h, colour, pad=0):
    ATLAS[name] = (x, y, w, h, colour, pad)


box('border', 0, 0, 8, 8, rgba(0x5a3a1a))
box('pshadow', 8, 0, 8, 8, rgba(0x808080))
box('arrow', 16, 0, 8, 8, rgba(0xffd000))
box('bracket', 24, 0, 4, 4, rgba(0xffffff))
box('bar_hp', 28, 0, 1, 3, rgba(0xe02020))
box('bar_mp', 29, 0, 1, 3, rgba(0x2040e0))
box('bar_exp', 30, 0, 1, 3, rgba(0x20c020))
box('dot', 32, 0, 6, 6, rgba(0xffffff))
box('dot2', 38, 0, 6, 6, rgba(0xff8000))
box('gold', 44, 0, 12, 12, rgba(0xffc000))
box('piece', 56, 0, 16, 16, rgba(0xc08040))
for i, c in enumerate([0x40c040, 0x4040ff, 0xffff40, 0xff40ff, 0x40ffff]):
    box('status%d' % i, 72 + 8 * i, 0, 8, 8, rgba(c))
box('shadow', 112, 0, 12, 6, rgba(0, 128))
box('misc', 124, 0, 8, 8, rgba(0xff00ff))
box('button', 0, 16, 40, 16, rgba(0x3060a0))
for i, c in enumerate([0xc04040, 0x40c0c0, 0xc0c040, 0x8040c0]):
    box('icon%d' % i, 40 + 16 * i, 16, 15, 15, rgba(c))
box('wslot', 104, 16, 20, 20, rgba(0x406080))
box('wtop', 124, 16, 24, 24, rgba(0x60a0c0))
box('whi', 148, 16, 24, 24, rgba(0xffe040))
box('closed', 172, 16, 16, 12, rgba(0xa06020))
box('open', 188, 16, 16, 12, rgba(0x604020))
box('big', 0, 48, 48, 48, rgba(0x806040))
for i, c in enumerate([0x4060c0, 0xc06080, 0x60a060, 0xa08040]):
    box('face%d' % i, 48 + 32 * i, 48, 32, 32, rgba(c))
box('hurt', 176, 48, 32, 32, rgba(0xff2020))
box('portrait', 0, 96, 48, 64, rgba(0xc0a080))
box('player', 48, 96, 16, 24, rgba(0x2050e0))
box('enemy', 64, 96, 16, 24, rgba(0xd02020))
box('npc', 80, 96, 16, 24, rgba(0x20a040))
for f, (h, c, lc) in enumerate(FONTS):
    y, d = 160 + 14 * f, max(4, h // 2)
    box('cjk%d' % f, 0, y, h + 1, h, rgba(c), 1)
    box('digit%d' % f, h + 1, y, d + 1, h, rgba(c), 1)
    box('letter%d' % f, h + d + 2, y, d + 1, h, rgba(lc), 1)
    box('space%d' % f, h + 2 * d + 3, y, 3, h, rgba(c), 3)
    box('punct%d' % f, h + 2 * d + 6, y, 3, h, rgba(c), 1)


def at(name, how):
    """A part placed by anchor: 'tl' top-left, 'bl' bottom-left, 'c' centre, 'feet' bottom-centre."""
    w, h = ATLAS[name][2:4]
    return (name,) + {'tl': (0, 0), 'bl': (0, -h), 'c': (-(w // 2), -(h // 2)),
                      'feet': (-(w // 2), -h)}[how]


# ---- binary writers ----
def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def sprite(frames, seqs, anchors=((0, 0, 0, 0),), motions=((0, 0, 0, 0),)):
    """frames: [(parts, boxA, boxB)], parts: [(atlas name, dx, dy)]; seqs: [(frame, offset idx)]."""
    names = []
    for parts, _, _ in frames:
        names += [p[0] for p in parts if p[0] not in names]
    out = be('hh', IMG_SPRITES, len(names)) + b''.join(bytes(ATLAS[n][:4]) for n in names)
    out += be('h', len(frames))
    for parts, a, b in frames:
        out += bytes([len(parts), a, b])
        out += b''.join(struct.pack('<Hbb', names.index(n), dx, dy) for n, dx, dy in parts)
    out += bytes([len(anchors)]) + b''.join(struct.pack('4b', *a) for a in anchors)
    out += be('h', len(seqs)) + b''.join(bytes([1, s[1], s[0], s[2] if len(s) > 2 else DUR]) for s in seqs)
    out += bytes([len(motions)]) + b''.join(be('4h', *o) for o in motions)
    return out


def simple(parts_list, seq_frames):
    """Frames without boxes; seq_frames[i] = frame of sequence i, no motion."""
    return sprite([(p, 0, 0) for p in parts_list], [(f, 0) for f in seq_frames])


def ui_sheet():
    kinds = ['border', 'pshadow', 'button', 'bracket', 'arrow', 'gold', 'arrowc', 'bar_exp',
             'bar_mp', 'bar_hp', 'dot', 'dot2', 'big', 'piece']
    parts = [[at('border', 'bl')], [at('pshadow', 'bl')], [at('button', 'bl')],
             [at('bracket', 'bl')], [at('arrow', 'bl')], [at('gold', 'bl')], [at('arrow', 'feet')],
             [at('bar_exp', 'tl')], [at('bar_mp', 'tl')], [at('bar_hp', 'tl')], [at('dot', 'c')],
             [at('dot2', 'c')], [at('big', 'c')], [at('piece', 'c')]]
    use = dict([(s, 'border') for s in range(8)] + [(s, 'bracket') for s in range(10, 14)] +
               [(s, 'piece') for s in range(39, 43)] +
               [(8, 'pshadow'), (9, 'button'), (21, 'gold'), (26, 'arrowc'), (32, 'bar_exp'),
                (33, 'bar_mp'), (34, 'bar_hp'), (35, 'dot'), (36, 'dot2'), (38, 'big')])
    return simple(parts, [kinds.index(use.get(s, 'arrow')) for s in range(UI_SEQS)])


def wheel():
    slots = [('wslot', -10 + x, -10 + y) for x, y in [(0, 0), (-50, -6), (0, 45), (0, -50), (50, -6)]]
    return simple([[at('wtop', 'c')], slots, [at('whi', 'c')]], [0, 1, 2])


def actor(region):
    moves = [(-WALK, 0, 0, 0), (WALK, 0, 0, 0), (0, WALK, 0, 0), (0, -WALK, 0, 0)]  # L R D U
    # battle poses 8-15 last 12 ticks, longer than the 8 ticks an enemy attack takes to land
    seqs = [(0, s - 3 if 4 <= s < 8 else s - 19 if 20 <= s < 24 else 0, 11 if 8 <= s < 16 else DUR)
            for s in range(ACTOR_SEQS)]
    return sprite([([at(region, 'feet')], 1, 0)], seqs, ((0, 0, 0, 0), ACTOR_BOX),
                  ((0, 0, 0, 0),) + tuple(moves))


def portal():
    anchors = (PORTAL_TRIGGER,) + tuple((k, f, c, 0) for k, f, c in PORTALS)
    return sprite([([], 0, i + 1) for i in range(len(PORTALS))],
                  [(i, 0) for i in range(len(PORTALS))], anchors)


def pickup():
    return sprite([([at('closed', 'feet')], 1, 0), ([at('open', 'feet')], 1, 0)],
                  [(int(s == 94), 0) for s in range(PICKUP_SEQS)], ((0, 0, 0, 0), PICKUP_BOX))


def font_sprite(f):
    return simple([[at('%s%d' % (k, f), 'bl')] for k in ('cjk', 'digit', 'letter', 'space', 'punct')],
                  range(5))


SPRITES = [  # (name, bytes); the index in this list is the sprite index in /res/a
    ('ui', ui_sheet()),
    ('wheel', wheel()),
    ('faces', simple([[at('face%d' % i, 'feet')] for i in range(4)] + [[at('hurt', 'feet')]],
                     [0, 1, 2, 3, 4, 4, 4, 4, 0, 1, 2, 3])),
    ('icons', simple([[at('icon%d' % i, 'tl')] for i in range(4)], [s % 4 for s in range(ICON_SEQS)])),
    ('portrait', simple([[at('portrait', 'bl')]], [0] * PORTRAIT_SEQS)),
    ('shadow', simple([[at('shadow', 'c')]], [0])),
    ('status', simple([[('status%d' % i, -4, -36)] for i in range(5)], range(5))),
    ('player', actor('player')),
    ('enemy', actor('enemy')),
    ('npc', actor('npc')),
    ('portal', portal()),
    ('pickup', pickup()),
    ('misc', simple([[('misc', -4, -32)]], [0] * MISC_SEQS)),
] + [('font%d' % f, font_sprite(f)) for f in range(len(FONTS))]
SP = dict((n, i) for i, (n, _) in enumerate(SPRITES))


def type_row(t):
    """[sprite, default animation, draw row, 0] of object type t."""
    named = {169: 'faces', 170: 'portal', 172: 'icons', 174: 'pickup', 196: 'wheel', 197: 'ui',
             199: 'shadow', 200: 'status'}
    if t in named:
        s = named[t]
    elif 180 <= t <= 186:
        s = 'portrait'
    elif t < 4:
        s = 'player'
    elif t < 123:
        s = 'enemy'
    elif t < 158:
        s = 'npc'
    else:
        s = 'misc'
    row = 0 if s in ('portal', 'pickup') else 1 if s in ('player', 'enemy', 'npc') else 2
    return bytes([SP[s], 0, row, 0])


def cfg():
    out = be('bbb', len(SPRITES), IMAGE_COUNT, GRID_STRIDE)
    out += be('i', 0) * -(-IMAGE_COUNT * GRID_STRIDE // 32)      # no image preloaded per level
    out += bytes([TYPE_COUNT]) + b''.join(type_row(t) for t in range(TYPE_COUNT))
    bits = 4                                                       # MathUtil: quarter turn = 16
    out += bytes([bits, 12, 8])
    for i in range((1 << bits) + 1):
        a = i * math.pi / 2 / (1 << bits)
        tan = 32767 if i == 1 << bits else min(32767, round(math.tan(a) * 256))
        out += be('hh', round(math.sin(a) * 4096), tan)
    out += bytes([len(FONTS)])
    for f in range(len(FONTS)):
        cmap = [SP['font%d' % f], len(FONT_CHARS)] + [ord(c) for c, _ in FONT_CHARS] + \
               [g for _, g in FONT_CHARS]
        out += be('H', len(cmap)) + b''.join(be('H', v) for v in cmap)
    return out


# Texts the shipped data uses; every other index is "T<n>". Upper case only: lower-case r and g
# are colour codes, and + and @ are line breaks.
TEXTS = {
    1: 'ZHOU', 2: 'WOLF', 3: 'BANDIT',
    4: 'ELDER: WELCOME TO THE VILLAGE.', 5: 'ELDER: THE CAVE LIES TO THE SOUTH EAST.',
    6: 'ELDER: TAKE THIS PURSE FOR YOUR JOURNEY.',
    7: 'ELDER: AND PLEASE LOOK INTO THE CAVE.',
    10: 'WOODEN SWORD', 11: 'A LIGHT BLADE.', 12: 'IRON SWORD', 13: 'A HEAVY BLADE, LEVEL 10.',
    14: 'CLOTH ARMOUR', 15: 'A PADDED COAT.', 16: 'HEALING HERB', 17: 'RESTORES HP.',
    18: 'REVIVAL PILL', 19: 'REVIVES A FALLEN ALLY IN BATTLE.', 20: 'ANTIDOTE', 21: 'CURES POISON.',
    22: 'OLD TOKEN', 23: 'A KEEPSAKE.', 24: 'MANA TEA', 25: 'RESTORES MP.',
    30: 'SLASH', 31: 'A STRONG CUT.', 32: 'MENDING', 33: 'HEALS ONE ALLY.',
    34: 'RELIC RING', 35: 'SOLD IN THE ARTIFACT SHOP.',
    260: 'VISIT THE CAVE', 261: 'THE ELDER ASKS YOU TO LOOK INTO THE CAVE SOUTH EAST OF THE VILLAGE.',
}


def texts():
    out = be('H', TEXT_COUNT)
    for i in range(TEXT_COUNT):
        s = TEXTS.get(i, 'T%d' % i)
        out += be('H', len(s)) + s.encode('utf-16-be')
    return out


# ---- levels /res/l<N> (TileMap.loadLevel, GameObject.loadCells) ----
COLS, ROWS = 20, 24
SOLID, FLOOR_TILE, WALL_TILE, SAND_TILE, EMPTY = 10, 0, 1, 3, 255
SHOWN, FLIP = 0x800, 0x100


def level(walls, cells):
    """Layer 0 logic (10 solid at the border and at walls), 1 ground, 2 empty, 3 battle ground.
    cells: (type | flags, animation, x, y, (left, top, right, bottom))."""
    logic = [SOLID if c in (0, COLS - 1) or r in (0, ROWS - 1) or (c, r) in walls else 0
             for r in range(ROWS) for c in range(COLS)]
    layers = [logic, [WALL_TILE if t == SOLID else FLOOR_TILE for t in logic],
              [EMPTY] * (COLS * ROWS), [SAND_TILE] * (COLS * ROWS)]
    flags = -(-COLS * ROWS * 2 // 32)
    out = be('b', len(layers))
    for tiles in layers:
        out += be('Bhh', IMG_TILES, COLS, ROWS) + bytes(tiles) + be('i', flags) + be('i', 0) * flags
    out += be('h', len(cells))
    for t, anim, x, y, rect in cells:
        out += be('8h', t, anim, x, y, *rect)
    return out


WHOLE = (0, 0, COLS * 16 - 1, ROWS * 16 - 1)
LEVELS = {
    0: level([(c, 8) for c in range(2, 9)], [     # the village; cell index = unit id in scripts
        (0, 2, 80, 120, (0, 0, 0, 0)),                       # 0 the hero's place
        (170, 0, 0, 0, WHOLE),                               # 1 camera bounds
        (123 | SHOWN, 2, 160, 90, (150, 76, 170, 96)),       # 2 the elder
        (171, 0, 80, 120, (60, 100, 100, 140)),              # 3 start script 0
        (171, 1, 160, 110, (130, 70, 190, 130)),             # 4 the elder's gift, script 1 (OK key)
        (174 | SHOWN, 5, 48, 200, (30, 180, 66, 210)),       # 5 free chest
        (174 | SHOWN, 31, 96, 200, (78, 180, 114, 210)),     # 6 chest for 500 gold
        (174 | SHOWN, 57, 144, 200, (126, 180, 162, 210)),   # 7 chest for a purchase
        (124 | SHOWN, 2, 240, 90, (230, 76, 250, 96)),       # 8 the merchant
        (171, 2, 240, 120, (224, 104, 256, 130)),            # 9 merchant script 2 (OK key)
        (170, 8, 288, 352, (272, 320, 304, 370)),            # 10 exit to the cave
        (4 | SHOWN, 2, 200, 300, (150, 250, 260, 350)),      # 11 wolf
        (170, 2, 200, 300, (140, 240, 280, 360)),            # 12 encounter zone
        (170, 3, 120, 160, (0, 0, 239, 319)),                # 13 battle ground, one screen
    ]),
    1: level([], [                                # the cave
        (0, 2, 48, 64, (0, 0, 0, 0)),
        (170, 0, 0, 0, WHOLE),
        (170, 9, 48, 48, (32, 16, 64, 60)),                  # 2 way back to the village
    ]),
}


def png(w, h, rects, bg=(0, 0, 0, 0)):
    """Palette PNG: rects = [(x, y, w, h, rgba)] filled in order over bg."""
    pal, px = [bg], bytearray(w * h)
    for x, y, rw, rh, c in rects:
        if c not in pal:
            pal.append(c)
        for yy in range(y, y + rh):
            px[yy * w + x:yy * w + x + rw] = bytes([pal.index(c)]) * rw
    raw = b''.join(b'\0' + px[y * w:(y + 1) * w] for y in range(h))

    def chunk(t, d):
        return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xffffffff)
    alpha = bytes(c[3] for c in pal).rstrip(b'\xff')
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 3, 0, 0, 0)) +
            chunk(b'PLTE', b''.join(bytes(c[:3]) for c in pal)) +
            (chunk(b'tRNS', alpha) if alpha else b'') +
            chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def images():
    atlas = [(x, y, w - pad, h, c) for x, y, w, h, c, pad in ATLAS.values() if w > pad]
    tiles = [((t & 15) * 16, (t >> 4) * 16, 16, 16, rgba(TILE_COLOURS[t & 15]))
             for t in range(16 * TILE_ROWS)]
    return {
        'i%d.png' % IMG_SPRITES: png(256, 256, atlas),
        'i%d.png' % IMG_TILES: png(256, 16 * TILE_ROWS, tiles),
        'splogo.png': png(64, 32, [], rgba(0xa02020)),
        'lstudio.png': png(64, 32, [], rgba(0x2040a0)),
        'splash.png': png(240, 320, [(0, 220, 240, 100, rgba(0xd8c8a0))], rgba(0x203050)),
        # changeScene(5) cuts (0,0,36,54) tile, (35,0,152,54) frame, (188,0,16,56), (205,0,9,56)
        'loding.png': png(214, 56, [(0, 0, 36, 54, rgba(0x303060)), (35, 0, 152, 54, rgba(0x6060a0)),
                                    (188, 0, 16, 56, rgba(0xffd000)), (205, 0, 9, 56, rgba(0xffffff))]),
        # drawDots cuts (0,0,11,11) and (12,2,7,7)
        'dian.png': png(19, 11, [(0, 0, 11, 11, rgba(0xffffff, 160)), (12, 2, 7, 7, rgba(0xc0e0ff, 160))]),
    }


# Placeholder music: two silent seconds of MIDI for each of tracks 0 (title) to 5 (sound switched
# on); GameConstants.soundLengths holds its length for each.
SOUNDS = 6
_TRACK = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0, 0xFF, 0x2F, 0])
SILENCE = b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(_TRACK)) + _TRACK


def main():
    os.makedirs(OUT, exist_ok=True)
    files = dict(images())
    files.update({'cfg': cfg(), 't': texts(), 'a': b''.join(b for _, b in SPRITES),
                  'snd': be('Hi', SOUNDS, 0) + SILENCE * SOUNDS})
    for n, data in LEVELS.items():
        files['l%d' % n] = data
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
        print('%-12s %6d' % (name, len(data)))


if __name__ == '__main__':
    main()
