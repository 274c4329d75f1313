#!/usr/bin/env python3
"""Writes the game's ten data packs into src/main/resources/.

Run:  python3 tools/make_paks.py      (from anywhere; standard library only)

A pack is: u16 entry count (little-endian), one u32 offset per entry counted
from the end of that header, then the entries.  Every pack must stay within
its pakSizes size (readPakBytes reads exactly that many bytes; a shorter pack
is padded with 0xFF in memory).  Each entry is written in the layout its reader
takes; see the notes above each section.  All art is a flat placeholder colour,
all texts are short labels.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# pakSizes in the game, in pakIndexOf order: the most bytes each pack may have
LIMIT = {'ANIM': 41939, 'BGM_MID': 16672, 'FONT': 377, 'LEVEL': 37581, 'MATH': 3103,
         'SCRIPT': 23527, 'SPRITE': 63486, 'TEXT': 7270, 'TILEMAP': 3341, 'TILESET': 45130}


def u8(v): return struct.pack('<B', v & 0xFF)
def u16(v): return struct.pack('<H', v & 0xFFFF)      # negative values wrap: -1 -> 0xFFFF
def u32(v): return struct.pack('<I', v & 0xFFFFFFFF)


def pack(entries):
    """Pack header (u16 count, u32 offsets from the header's end) followed by the entries.
    A None entry is an empty placeholder that only keeps the later indices in place."""
    head, body = u16(len(entries)), b''
    for e in entries:
        head += u32(len(body))
        body += e or b''
    return head + body


# ---------------------------------------------------------------- images
# SPRITE.pak and TILESET.pak entry (loadImageFrame): u16 header length, u16 pixel
# length, u16 frame length, the header bytes, the pixel bytes, u16 frame count,
# then the frames.  The image decoded is header + frame + pixels, i.e. a PNG split
# into (signature + IHDR), one PLTE chunk per palette frame, and (IDAT + IEND).
# Every image here is 1-bit indexed and all pixels use palette entry 0, so each
# palette frame is one flat colour.

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def image(w, h, *colours):
    header = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
    pixels = chunk(b'IDAT', zlib.compress(bytes((1 + (w + 7) // 8) * h), 9)) + chunk(b'IEND', b'')
    frames = [chunk(b'PLTE', c.to_bytes(3, 'big')) for c in colours]
    return (u16(len(header)) + u16(len(pixels)) + u16(len(frames[0])) + header + pixels
            + u16(len(frames)) + b''.join(frames))


# ---------------------------------------------------------------- ANIM.pak
# One entry per bank (AnimData.load; the entry index is the bank id).
#   descriptors (6 bytes): byte0 = 0x80|sheet for an image part (bytes 1-4 = src x,y,w,h
#     in that sheet), or 2 / 3 for a box part (bytes 1-2 = 12-bit box id, 3-4 = w,h).
#   parts (4 bytes): u16 descriptor index (bits 13-15 flips), s8 dx, s8 dy.
#   frames: u8 part count each.  keys (5 bytes): u16 frame (0x1FFF = jump to key
#   byte2), u8 duration (0 = hold, else shown duration/2+1 draws), s8 dx, s8 dy.
#   anims: u8 key count each.
# Box convention for Scene: type 2 parts are BODY boxes, type 3 parts are ATTACK
# boxes; the box id is the flag that isHitByAttack/attackOverlapDepth test
# (id 1 = a shot's cancel box or a hazard's armour, id 0 = plain).
# AnimPlayer builds boxes only on the draw right after a key starts and only for
# keys with a non-zero duration (a hold key never builds them), so every anim of
# a colliding actor starts with a timed key.  Actor parts are placed around the
# actor's origin = the middle of its feet (dx = -w/2, dy = -h).
LOOP = 'LOOP'   # a jump key back to the anim's first key


def IMG(sheet, w, h): return (0x80 | sheet, 0, 0, w, h, 0)
def BODY(w, h): return (2, 0, 0, w, h, 0)
def ATK(w, h, box_id=0): return (3, box_id & 0xFF, box_id >> 8, w, h, 0)


def actor(sheet, w, h, boxes=True):
    """Image part with its feet at the origin, plus a body and an attack box of the same size."""
    parts = [(IMG(sheet, w, h), -(w // 2), -h)]
    if boxes:
        parts += [(BODY(w, h), -(w // 2), -h), (ATK(w, h), -(w // 2), -h)]
    return parts


def loop(f, d=8): return [(f, d), LOOP]       # repeats forever
def once(f, d=4, n=2): return [(f, d)] * n     # ends (AnimPlayer.done)
def hold(f): return [(f, 0)]                   # one still key


def anim_set(f):
    """The five anims of a type's anim set: 0 normal, 1 hit/alternate, 2 touched/stopped,
    3 down (dying), 4 gone."""
    return [loop(f), loop(f, 4), loop(f, 6), once(f), once(f, 2, 1)]


def down_set(f, down):
    """A hazard's anim set whose down and gone anims show no body box, so shots no longer
    reach a beaten hazard (hitHazard damages it only through its body)."""
    return anim_set(f)[:3] + [once(down), once(down, 2, 1)]


# Characters that have a glyph, in glyph (= key) order; both fonts use the same set.
# Space has none on purpose (drawText advances by the space width for it).
GLYPHS = ('ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789'
          '!"#%&\'()*+,-./:;<=>?|')

BANKS = {
    # fonts: anim 0 holds one key per glyph; drawText measures with the width of the
    # key's first part.  Font A (HUD, banners) 6x8, font B (labels, credits) 5x7.
    0: {'frames': {'g': [(IMG(0, 6, 8), 0, 0)]}, 'anims': [hold('g') * len(GLYPHS)]},
    29: {'frames': {'g': [(IMG(29, 5, 7), 0, 0)]}, 'anims': [hold('g') * len(GLYPHS)]},
    # common bank 1: 0 crosshair (Scene(0): no boxes), 1 player shot, 2 enemy shot
    # (both with a flagged attack box so they cancel each other), 3-7 spares that
    # complete the shot types' anim sets, 8 the level-start anim startLevel plays,
    # 9-19 explosions (killEnemy plays 9..16; attack box for chain kills),
    # 20 shot impact and 21 shot hitting the player (removeShot 20/21, bomb 9).
    1: {'frames': {'cross': [(IMG(1, 12, 12), -6, -6)],
                   'pshot': [(IMG(1, 6, 4), -3, -2), (ATK(6, 4, 1), -3, -2)],
                   'eshot': [(IMG(1, 6, 6), -3, -3), (ATK(6, 6, 1), -3, -3)],
                   'ready': [(IMG(1, 48, 16), -24, -8)],
                   'boom': [(IMG(1, 16, 16), -8, -12), (ATK(16, 16), -8, -12)]},
        'anims': [hold('cross'), loop('pshot'), loop('eshot')] + [loop('pshot')] * 5
                 + [hold('ready')] + [once('boom', 4, 3)] * 11 + [once('boom', 2)] * 2},
    # the player (type 0): 13 anims; 12 is the walk drawCredits replays in the ending
    2: {'frames': {'p': actor(2, 16, 24)}, 'anims': [loop('p')] * 12 + [once('p', 8)]},
    # the player's weapon (type 1, Scene(0): no boxes); 22 is the beam drawScene checks
    3: {'frames': {'w': [(IMG(3, 12, 6), 0, -16)], 'beam': [(IMG(3, 24, 4), 0, -15)]},
        'anims': [hold('w')] * 22 + [hold('beam')]},
    # the player's effect (type 2, Scene(0)), drawn from sheet 25
    4: {'frames': {'e': [(IMG(25, 16, 8), -8, -8)]}, 'anims': [hold('e')] * 5},
    5: {'frames': {'a': actor(5, 16, 16)}, 'anims': anim_set('a')},      # walker
    6: {'frames': {'a': actor(6, 12, 12)}, 'anims': anim_set('a')},      # rider
    7: {'frames': {'a': actor(7, 24, 16)}, 'anims': anim_set('a')},      # carrier
    9: {'frames': {'a': actor(9, 16, 12)}, 'anims': anim_set('a')},      # flyer
    # blocks: anims come in threes from 1 (intact, cracked, breaking) as hitBlock
    # steps them; the first part is the image, whose height (16) is the stack extent.
    # Bank 8 is the unbreakable block: the player bumping it replays anim 2.
    8: {'frames': {'b': [(IMG(8, 16, 16), -8, -16), (BODY(16, 16), -8, -16)]},
        'anims': [loop('b'), loop('b'), once('b'), once('b'), loop('b'), loop('b')]},
    10: {'frames': {'b': [(IMG(10, 16, 16), -8, -16), (BODY(16, 16), -8, -16)]},
         'anims': [loop('b'), loop('b'), loop('b', 4), once('b', 3, 3), loop('b'), loop('b')]},
    # bank 23: the flat plate block; enemy types drawn from bank 0x17 get no stack extent
    23: {'frames': {'b': [(IMG(23, 16, 8), -8, -8), (BODY(16, 8), -8, -8)]},
         'anims': [loop('b'), loop('b'), loop('b', 4), once('b', 3, 3), loop('b'), loop('b')]},
    # debris thrown out of a broken column: several keys so a random start key works;
    # knockDown plays anim 3, which shows no body box, so a knocked piece is not hit again
    11: {'frames': {'d': [(IMG(11, 8, 8), -4, -8), (BODY(8, 8), -4, -8)], 'down': [(IMG(11, 8, 8), -4, -8)]},
         'anims': [[('d', 2)] * 4 + [LOOP], loop('d'), loop('d'), once('down'), once('d', 2, 1)]},
    # pickups (unit sprites): 0-4 extra life, 5-9 energy, 10-14 score; attack box so
    # collides(item, player) finds them
    12: {'frames': {'life': [(IMG(12, 10, 10), -5, -10), (ATK(10, 10), -5, -10)],
                    'energy': [(IMG(15, 10, 10), -5, -10), (ATK(10, 10), -5, -10)],
                    'score': [(IMG(16, 10, 10), -5, -10), (ATK(10, 10), -5, -10)]},
         'anims': anim_set('life') + anim_set('energy') + anim_set('score')},
    # hazards: body box = weak lower half, attack id 0 = whole (pushes the player),
    # attack id 1 = armoured upper half.  0-4 hazard A, 5-9 hazard B, 10 the hit
    # flash hazard B plays on its overlay player.
    13: {'frames': {'h': [(IMG(13, 32, 32), -16, -32), (BODY(32, 16), -16, -16),
                          (ATK(32, 32), -16, -32), (ATK(32, 16, 1), -16, -32)],
                    'flash': [(IMG(13, 32, 32), -16, -32)]},
         'anims': down_set('h', 'flash') + down_set('h', 'flash') + [once('flash', 2)]},
    # the boss core: 0-4 anim set, 5-8 damage stages (baseIndex + stage), 9 hit anim
    14: {'frames': {'h': [(IMG(14, 40, 40), -20, -40), (BODY(40, 20), -20, -20),
                          (ATK(40, 40), -20, -40), (ATK(40, 20, 1), -20, -40)],
                    'down': [(IMG(14, 40, 40), -20, -40)]},
         'anims': down_set('h', 'down') + [loop('h')] * 4 + [once('h', 2)]},
    # title flashes: drawBackground seeks key 0 (upper strip) and key 1 (lower strip)
    26: {'frames': {'f': [(IMG(26, 32, 64), 0, 0)]}, 'anims': [hold('f') + hold('f')]},
    # HUD icons (drawHud): anim 0 a life icon (drawn at 4+12i, 5), 2 the corner icon
    # (drawn at 169, 207), 1 a spare
    31: {'frames': {'life': [(IMG(31, 10, 8), 0, 0)], 'corner': [(IMG(31, 6, 12), 0, -12)]},
         'anims': [hold('life'), hold('life'), hold('corner')]},
}


def anim_entry(bank):
    descs, parts, counts, keys, lengths, index = [], b'', b'', b'', b'', {}
    for name, plist in bank['frames'].items():
        index[name] = len(index)
        counts += u8(len(plist))
        for d, dx, dy in plist:
            if d not in descs:
                descs.append(d)
            parts += u16(descs.index(d)) + u8(dx) + u8(dy)
    for a in bank['anims']:
        lengths += u8(len(a))
        for k in a:
            keys += u16(0x1FFF) + bytes(3) if k == LOOP else u16(index[k[0]]) + u8(k[1]) + bytes(2)
    return (u16(len(descs)) + b''.join(bytes(d) for d in descs) + u16(len(parts) // 4) + parts
            + u16(len(counts)) + counts + u16(len(keys) // 5) + keys + u16(len(lengths)) + lengths)


# ---------------------------------------------------------------- SPRITE.pak, TILESET.pak
# Sheet colours; each sheet's size is the largest region its descriptors cut from it.
SHEET_COLOUR = {0: 0xFFFFFF, 1: 0xFFAA00, 2: 0x3366FF, 3: 0x99CCFF, 5: 0xCC3333, 6: 0xFF66CC,
                7: 0x993399, 8: 0x777777, 9: 0x33CC33, 10: 0xAA7744, 11: 0xDDBB88, 12: 0xFF3366,
                13: 0x666600, 14: 0xCC0000, 15: 0x33FFFF, 16: 0xFFFF33, 23: 0x556677, 25: 0xCCEEFF,
                26: 0xEEEEFF, 29: 0xFFFFFF, 31: 0x00FF00}
FONT_A_VARIANT_1 = 0xFFEE55      # sheet 0 palette frame 1 (drawHud draws float texts with variant 1)
# images drawn whole, not through descriptors: title logo (40), spare title sheet (41),
# upper (42) and lower (43) title strips, tiled across the screen by drawBackground
TITLE = {40: (120, 40, 0xFFCC33), 41: (96, 24, 0x8888CC), 42: (64, 80, 0x223366), 43: (64, 80, 0x334422)}
# tilesets (loadImage, palette frame 0): 0 = chapter-0 sky strip, 1 = ground tiles
# (one 16x16 tile), 2 = chapter-1 sky strip.  A strip layer's grid is its size/16.
TILESETS = [(64, 144, 0x6699CC), (16, 16, 0x886644), (64, 144, 0x442266)]


def sheet_sizes():
    size = {}
    for bank in BANKS.values():
        for plist in bank['frames'].values():
            for d, _, _ in plist:
                if d[0] & 0x80:
                    w, h = size.get(d[0] & 0x7F, (0, 0))
                    size[d[0] & 0x7F] = (max(w, d[1] + d[3]), max(h, d[2] + d[4]))
    return size


def sprite_entries():
    entries = [None] * 44
    for sheet, (w, h) in sheet_sizes().items():
        colours = [SHEET_COLOUR[sheet]] + ([FONT_A_VARIANT_1] if sheet == 0 else [])
        entries[sheet] = image(w, h, *colours)
    for sheet, (w, h, c) in TITLE.items():
        entries[sheet] = image(w, h, c)
    return entries


# ---------------------------------------------------------------- FONT.pak
# One entry holding both fonts (loadFonts): per font u16 glyph count, u16 highest
# character code (the table is that + 1 long: 255 so that every byte indexes it),
# u16 spacing, u16 line height, u16 space width, then one u16 code per glyph.
FONTS = [(1, 9, 4), (1, 9, 3)]   # (spacing, line height, space width) of font 0 and font 1


def font_entry():
    out = b''
    for spacing, line, space in FONTS:
        out += u16(len(GLYPHS)) + u16(255) + u16(spacing) + u16(line) + u16(space)
        out += b''.join(u16(ord(c)) for c in GLYPHS)
    return out


# ---------------------------------------------------------------- TEXT.pak
# A page (loadText) is u16 count, then u16 length + bytes per text; 10 breaks a line.
# Only characters in GLYPHS, space and newline are used (wrapText fails on others).
MAIN_PAGE = [
    'LOADING',                                                          # 0 loading screen (drawIntro)
    'NEW GAME', 'CONTINUE', 'SETTINGS', 'HIGH SCORES', 'HELP', 'CREDITS', 'EXIT',   # 1-7 menu
    'MUSIC ON', 'MUSIC OFF', 'VOLUME', 'SOUND ON', 'SOUND OFF',         # 8-12 settings
    'SELECT', 'BACK', 'OK', 'YES', 'NO', 'PAUSE', 'RESUME', 'QUIT',     # 13-20 soft keys
    'PAUSED', 'GAME OVER', 'CONTINUE?', 'ENTER NAME', 'CHAPTER CLEAR', 'THE END',   # 21-26 titles
    'BONUS',                                                            # 27 float text before "+Ns"
    'HIT!',          # 28 player hit (red flash)
    'SCORE ITEM',    # 29 score pickup
    'EXTRA LIFE',    # 30 life pickup
    'ENERGY UP',     # 31 energy pickup
    'POWER UP',      # 32 gauge level up
    'POWER DOWN',    # 33 gauge level down
    'CRASH!',        # 34 thrown enemy hits another
    'STOPPED',       # 35 charging carrier stopped
    'HURRY UP!',     # 36 ten seconds left (red flash)
    'CHAIN',         # 37 column chain / first formation bonus
    'CHAIN X2', 'CHAIN X3', 'CHAIN X4', 'CHAIN X5',                    # 38-41 formation bonus tiers
    # 42 help page, wrapped by wrapText
    'MOVE WITH THE ARROWS OR 2 4 6 8. FIRE WITH 5 OR THE MIDDLE KEY. '
    'SHOOT ENEMIES BEFORE THE TIME RUNS OUT. BREAK BLOCK COLUMNS FOR ITEMS. '
    'KILL A WHOLE FORMATION FOR A TIME BONUS. THE BOMB CLEARS THE SCREEN.',
]
CREDIT_SECTIONS = [('CREDITS', []), ('GAME DESIGN', ['LEVELS', 'ENEMIES', 'RULES']),
                   ('PROGRAMMING', ['GAME CODE', 'TOOLS', 'PORTING']),
                   ('GRAPHICS', ['SPRITES', 'BACKGROUNDS', 'TITLE']),
                   ('SOUND', ['MUSIC', 'EFFECTS']), ('TESTING', ['PHONES', 'PLAY TESTS']),
                   ('PRODUCTION', ['PRODUCER', 'MANAGER']), ('THANKS', ['FAMILIES', 'FRIENDS', 'EVERY PLAYER'])]


def credit_rows():
    """The 79 rows drawCredits scrolls; a row that is a single newline is left blank."""
    rows = []
    for title, names in CREDIT_SECTIONS:
        rows += [title] + names + ['\n']
    while len(rows) < 78:
        rows.append('\n')
    return rows + ['THANK YOU FOR PLAYING']


def text_page(texts):
    return u16(len(texts)) + b''.join(u16(len(t)) + t.encode('ascii') for t in texts)


# ---------------------------------------------------------------- MATH.pak
# Three tables of 257 little-endian ints, 256 = 1.0, angles on a 256-step circle
# (0 = +x, 64 = +y as atan2Angle returns them).  Entry 0 is the x component (the
# code calls it sine: drawAimLine steps x with it, and index 128 is forced to -256),
# entry 1 the y component, entry 2 the arctangent atan2Angle approximates with
# angleCurve: the angle of slope i/256, 0..32.
def math_entries():
    ang = [2 * math.pi * i / 256 for i in range(257)]
    x = [round(256 * math.cos(a)) for a in ang]
    y = [round(256 * math.sin(a)) for a in ang]
    atan = [round(math.atan(i / 256) * 256 / (2 * math.pi)) for i in range(257)]
    return [b''.join(struct.pack('<i', v) for v in t) for t in (x, y, atan)]


# ---------------------------------------------------------------- SCRIPT.pak
# One entry per script id (loadScript): u16 path count, per path four u16 (anim,
# n1, n2, n3), then all paths' payloads back to back, each n1 + n2 + n3 bytes.
# The payload is this data's own reading, for Scene to follow:
#   n1 bytes: steps of three bytes (s8 dx, s8 dy px per frame, u8 frames)
#   n2 bytes: shots of two bytes (u8 frame since the path began, u8 enemy type fired
#             into list 1); only actors whose packed fireFlags have bit 2 or 3 fire
#   n3 bytes: one s8, what follows the last step: a path index to go on with,
#             -1 = stay where it ends, -2 = leave (deactivate)
# anim: the anim index to play when the path starts, -1 keeps the current one.
# An actor's script is its type's column 2, and init's param is the path it starts
# on (-1 = no behaviour at all).
STAY, LEAVE = -1, -2
SCRIPTS = [
    # 0 player: param 2 (startLevel) walks in from x -2 tiles, then stands
    [(0, [], [], STAY), (0, [], [], STAY), (1, [(2, 0, 24)], [], 0)],
    # 1 walker: 0 walks left off the screen, 1 stands (the walker on the block stack)
    [(0, [(-1, 0, 255)], [], LEAVE), (0, [], [], STAY)],
    # 2 flyer: 0 waves left and fires an enemy shot (type 5) on frame 8 of each wave,
    #   1 flies straight left
    [(0, [(-2, -1, 8), (-2, 1, 8)], [(8, 5)], 0), (0, [(-2, 0, 120)], [], LEAVE)],
    # 3 rider and carrier: creep left
    [(0, [(-1, 0, 16)], [], 0)],
    # 4 pickups: drift left, then go
    [(-1, [(-1, 0, 90)], [], LEAVE)],
    # 5 enemy shot: fly left
    [(-1, [(-3, 0, 80)], [], LEAVE)],
    # 6 hazards and boss: 0 bob up and down, 1 stand still
    [(-1, [(0, -1, 16), (0, 1, 16)], [], 0), (-1, [], [], STAY)],
]


def script_entry(paths):
    head, body = u16(len(paths)), b''
    for anim, steps, shots, after in paths:
        head += u16(anim) + u16(3 * len(steps)) + u16(2 * len(shots)) + u16(1)
        body += b''.join(u8(dx) + u8(dy) + u8(n) for dx, dy, n in steps)
        body += b''.join(u8(f) + u8(t) for f, t in shots) + u8(after)
    return head + body


# ---------------------------------------------------------------- TILEMAP.pak
# loadTileBitmap: bytes 10, 16, 16, two free bytes, 16, then u16 width, u16 height
# (in tiles) and width*height tile bytes, row by row.  All tiles are tile 0.
MAPS = [(12, 2), (16, 2)]    # 0 = chapter-0 ground, 1 = chapter-1 ground (width, rows)


def map_entry(w, h):
    return bytes([10, 16, 16, 0, 0, 16]) + u16(w) + u16(h) + bytes(w * h)


# ---------------------------------------------------------------- LEVEL.pak
# One entry per chapter (loadLevel, entry = chapter):
#   u8 command count, 2 bytes per command (kind | extra << 5, signed id)
#   u16 layer count, u16 focus layer
#   per layer: u16 param, u16 size, u16 segment count, segments of 3 u16
#   u16 type count, 8 u16 per enemy type
#   u16 trigger count, 4 u16 per trigger (kind, value, first event, event count)
#   u16 event count, per event u16 kind and its operands (u16 each)
# The game has no chapter count of its own: this pack's entry count (2) is it.
# endRound increments the chapter; after chapter 1 it equals the entry count,
# so the state machine rolls the ending credits instead of loading a third one.

# Enemy types, the same in every chapter (rows 0-3 are the player's own actors:
# startLevel sets up the player, weapon, effect and crosshair as types 0-3).
# Columns (indices into typeStats; those marked * are this data's reading):
#   0 bank*    anim bank (AnimData id); the code gives blocks of bank 0x17 no stack extent
#   1 anim*    first anim of the type's anim set: animSet[k] = anim + k, k = 0..4
#              (0 normal, 1 hit/alternate, 2 touched, 3 down, 4 gone), but animSet[1]
#              is -1 when column 3 is set; staged types play anim + 5 + stage
#   2 script*  SCRIPT.pak id of its paths, -1 none
#   3 hit      hit anim a damageable hazard plays on its overlay (or, with column 4
#              = 1, on itself), -1 none
#   4 param    unit sprites: init's param (their path); debris kinds: the unit sprite
#              type dropped for each broken column; hazards: 1 = staged boss (init
#              sets damage-stage bit 26 and extra[1] = column 3)
#   5 flags    Scene flag bits (0x2 armoured, 0x100 rider, 0x1000 damageable);
#              init adds 0x200000 (live) itself, since a short cannot hold it
#   6 health   hit points (damage for shots); unit sprites: pickup kind
#              1 extra life, 2 energy, 3 score
#   7 score    points for a kill or a score pickup
TYPES = [  # name          bank anim script hit param flags  health score
    ('PLAYER',          2,   0,   0,    -1,  -1,   0,      0,    0),
    ('WEAPON',          3,   0,  -1,    -1,  -1,   0,      0,    0),
    ('EFFECT',          4,   0,  -1,    -1,  -1,   0,      0,    0),
    ('CROSSHAIR',       1,   0,  -1,    -1,  -1,   0,      0,    0),
    ('PLAYER_SHOT',     1,   1,  -1,    -1,  -1,   0,      1,    0),
    ('ENEMY_SHOT',      1,   2,   5,    -1,  -1,   0,      1,    0),
    ('WALKER',          5,   0,   1,    -1,  -1,   0,      1,  100),
    ('RIDER',           6,   0,   3,    -1,  -1,   0x100,  1,  200),
    ('CARRIER',         7,   0,   3,    -1,  -1,   0x2,    2,    0),
    ('FLYER',           9,   0,   2,    -1,  -1,   0,      1,  150),
    ('BLOCK',          10,   1,  -1,    -1,  -1,   0,      2,   50),
    ('HARD_BLOCK',      8,   1,  -1,    -1,  -1,   0,     99,    0),
    ('PLATE',          23,   1,  -1,    -1,  -1,   0,      1,   20),
    ('DEBRIS',         11,   0,  -1,    -1,  16,   0,      1,   30),
    ('LIFE',           12,   0,   4,    -1,   0,   0,      1,    0),
    ('ENERGY',         12,   5,   4,    -1,   0,   0,      2,    0),
    ('SCORE_ITEM',     12,  10,   4,    -1,   0,   0,      3,  500),
    ('HAZARD_A',       13,   0,   6,    -1,   0,   0x1000, 4,  300),
    ('HAZARD_B',       13,   5,   6,    10,   0,   0x1000, 4,  300),
    ('BOSS',           14,   0,   6,     9,   1,   0x1000, 3, 1000),
]
T = {row[0]: i for i, row in enumerate(TYPES)}

# Event makers.  Positions are in 16-px tiles relative to the screen's top-left
# (x 11 is the right edge, y 10 the ground row); the spawned actor's origin is
# its feet.  param = path of the type's script.  packed = fireFlags | startDelay << 4 |
# drawState << 11: here bit 2 of fireFlags means "may fire" and startDelay is a start
# delay in frames; frameStart/frameCount (ev[5] or ev[8]) and stat are written as 0.
FIRE = 0x4


def spawn(t, x, y, param=0, drop=-1, packed=0):         # kind 0: one enemy (list 0)
    return [0, T[t], param, drop, packed, 0, 0, x, y]


def hazard(t, x, y, param=0):                          # kind 7: one hazard (list 6)
    return [7, T[t], param, -1, 0, 0, 0, x, y]


def snake(n, leader, fire_mask, t, x, y, delay, param=0, drop=-1):
    """kind 2: n enemies at one point, member j starting j*delay frames later on the path."""
    return [2, n, leader, fire_mask, T[t], param, drop, FIRE, 0, 0, x, y, delay]


def line(n, leader, fire_mask, t, x, y, dx, dy, param=0, drop=-1):
    """kind 3: n enemies in a row, each dx, dy tiles from the one before."""
    return [3, n, leader, fire_mask, T[t], param, drop, FIRE, 0, 0, x, y, dx, dy]


def warning(shake, timer):        # kind 4: stores its operands and switches to gameState 33
    return [4, shake, timer, -1, -1]


def note(a, b):                   # kind 5: read by loadLevel, skipped by processScript
    return [5, a, b]


def block(t, x, y, debris=0, drop=-1):    # kind 6: one block; same x in a row = a stack
    return [6, T[t], debris, drop, x, y]


def add_time(sixteenths):         # kind 8: time bonus in 1/16 s (trimmed by difficulty)
    return [8, sixteenths]


def round_end(sixteenths):        # kind 9: time bonus, banner flash, endRound
    return [9, sixteenths]


# Triggers: (kind, value, events).  Kind 0 fires when the focus layer's x/16 + 11
# reaches value (the column at the screen's right edge); kind 1 fires after value
# more processScript calls.
CHAPTERS = [
    {   # chapter 0
        'sky': 0, 'map': 0, 'ground': [(0, 12, 32), (6, 6, 200)],
        'triggers': [
            (0, 0, [add_time(90 * 16)]),                       # the chapter's time: 90 s
            (0, 14, [spawn('WALKER', 12, 10, drop=T['LIFE'])]),
            (0, 18, [spawn('RIDER', 12, 7), spawn('CARRIER', 12, 7)]),   # a rider paired on a carrier
            (0, 24, [line(3, 1, 0b101, 'FLYER', 12, 3, 1, 0, drop=T['ENERGY'])]),
            (1, 45, [snake(4, 3, 0b0001, 'FLYER', 12, 5, 10, drop=T['SCORE_ITEM'])]),
            (0, 34, [block('BLOCK', 12, 10, debris=T['DEBRIS']), block('BLOCK', 12, 10, debris=T['DEBRIS']),
                     block('BLOCK', 12, 10, debris=T['DEBRIS']), block('HARD_BLOCK', 14, 10),
                     block('PLATE', 15, 10), spawn('WALKER', 12, 10, param=1)]),   # walker on the stack
            (0, 40, [add_time(10 * 16), note(0, 0)]),
            (0, 44, [warning(4, 30)]),
            (0, 46, [hazard('HAZARD_A', 10, 9), hazard('HAZARD_B', 14, 9), hazard('BOSS', 12, 7)]),
            (0, 64, [round_end(2 * 16)]),
        ]},
    {   # chapter 1
        'sky': 2, 'map': 1, 'ground': [(0, 16, 24), (8, 8, 200)],
        'triggers': [
            (0, 0, [add_time(60 * 16)]),
            (0, 14, [spawn('WALKER', 12, 10, drop=T['SCORE_ITEM'])]),
            (0, 20, [line(3, 0, 0b010, 'FLYER', 12, 4, 1, 1)]),
            (0, 26, [block('BLOCK', 12, 10, debris=T['DEBRIS']), block('BLOCK', 12, 10, debris=T['DEBRIS']),
                     spawn('WALKER', 12, 10, param=1)]),
            (0, 36, [round_end(2 * 16)]),
        ]},
]

BANKS_USED = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 23, 31]      # fonts 0, 29 stay loaded
SHEETS_USED = [1, 2, 3, 25, 5, 6, 7, 8, 9, 10, 11, 12, 15, 16, 13, 14, 23, 31]


def level_entry(ch):
    # two layers: 0 = sky strip (no map, half the focus speed), 1 = ground map (focus)
    # command kinds: 0 tileset and 1 tilemap per layer in layer order (id -1: no map),
    # 2 anim bank, 3 sprite sheet, 4 script
    cmds = [(0, ch['sky']), (1, -1), (0, 1), (1, ch['map'])]
    cmds += [(2, b) for b in BANKS_USED] + [(3, s) for s in SHEETS_USED] + [(4, s) for s in range(len(SCRIPTS))]
    out = u8(len(cmds)) + b''.join(u8(k) + u8(i) for k, i in cmds)
    # layer: (param, size, segments (image/map column, repeat width, end column), all in tiles)
    # the focus param is its speed in 1/16 px per frame; another layer's param is its
    # speed as a ratio /256 of the focus speed, plus size/16 px per frame of its own
    # the ground segments repeat map columns: (first column, how many, until column)
    layers = [(128, 0, [(0, 4, 200)]), (16, 0, ch['ground'])]
    out += u16(len(layers)) + u16(1)
    for param, size, segs in layers:
        out += u16(param) + u16(size) + u16(len(segs)) + b''.join(u16(v) for s in segs for v in s)
    out += u16(len(TYPES)) + b''.join(u16(v) for row in TYPES for v in row[1:])
    trig, events = b'', []
    for kind, value, evs in ch['triggers']:
        trig += u16(kind) + u16(value) + u16(len(events)) + u16(len(evs))
        events += evs
    out += u16(len(ch['triggers'])) + trig
    return out + u16(len(events)) + b''.join(u16(v) for ev in events for v in ev)


# ---------------------------------------------------------------- BGM_MID.pak
# loadMusic reads the 15 sounds back to back, each as long as the gap to the next
# offset, so a 16th, empty entry closes the last one.  0-10 are MIDI (format 0),
# 11-14 WAV (8-bit mono PCM).  Uses in the code: 9 level start, 10 energy pickup,
# 11 and 12 player hit, 13 explosions.  The rest are for the state machine.
MIDI = [  # (program, notes)
    (0, [60, 64, 67, 72]),    # 0 title
    (0, [62, 65, 69]),        # 1 menu
    (48, [57, 60, 64, 60]),   # 2 chapter theme
    (48, [55, 59, 62, 59]),   # 3 chapter theme 2
    (30, [45, 48, 45, 44]),   # 4 boss
    (56, [67, 72, 76]),       # 5 chapter clear
    (0, [60, 55, 52, 48]),    # 6 game over
    (0, [72, 67, 64, 60]),    # 7 ending / credits
    (0, [64, 67, 71]),        # 8 high score
    (56, [60, 67, 72]),       # 9 level start (startLevel)
    (9, [84, 88]),            # 10 energy pickup
]
WAV = [(400, 16), (800, 20), (600, 8), (300, 40)]   # 11-14 (samples at 8 kHz, square half-period)


def midi(program, notes):
    track = b'\x00\xc0' + bytes([program])
    for n in notes:
        track += b'\x00\x90' + bytes([n, 100]) + b'\x30\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def wav(samples, half_period):
    data = bytes(0xA0 if (i // half_period) % 2 else 0x60 for i in range(samples))
    return (b'RIFF' + u32(36 + len(data)) + b'WAVEfmt ' + u32(16) + u16(1) + u16(1) + u32(8000)
            + u32(8000) + u16(1) + u16(8) + b'data' + u32(len(data)) + data)


# ---------------------------------------------------------------- write
def main():
    packs = {
        'ANIM': [anim_entry(BANKS[i]) if i in BANKS else None for i in range(max(BANKS) + 1)],
        'BGM_MID': [midi(*m) for m in MIDI] + [wav(*w) for w in WAV] + [None],
        'FONT': [font_entry()],
        'LEVEL': [level_entry(c) for c in CHAPTERS],
        'MATH': math_entries(),
        'SCRIPT': [script_entry(s) for s in SCRIPTS],
        'SPRITE': sprite_entries(),
        'TEXT': [text_page(MAIN_PAGE), text_page(credit_rows())],
        'TILEMAP': [map_entry(*m) for m in MAPS],
        'TILESET': [image(w, h, c) for w, h, c in TILESETS],
    }
    os.makedirs(OUT, exist_ok=True)
    for name, entries in packs.items():
        data = pack(entries)
        assert len(data) <= LIMIT[name], '%s.pak is %d bytes, more than %d' % (name, len(data), LIMIT[name])
        with open(os.path.join(OUT, name + '.pak'), 'wb') as f:
            f.write(data)
        print('%-8s %2d entries %6d bytes (limit %d)' % (name, len(entries), len(data), LIMIT[name]))


if __name__ == '__main__':
    main()
