#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources: blank placeholder art and the plainest
tables, texts, levels and sounds that the code reads. Run from the project root; the files it
writes are committed. Formats: BaseCanvas (packs, typed entries, text pages), Layer (sprites),
Animation (maps); the layout tables, level records and save layout are fixed by GameScreen."""
import struct, zlib, os

OUT = 'src/main/resources'

def pack(entries):
    """u16 count n, n + 1 u32 offsets from the file start, then the entries (little-endian)."""
    head = 2 + 4 * (len(entries) + 1)
    offs, pos = [], head
    for e in entries:
        offs.append(pos); pos += len(e)
    offs.append(pos)
    return struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)

def typed(kind, values):
    """1 byte[], 2 short[], 3 int[], 4 int[][]."""
    if kind == 1: return struct.pack('<BH', 1, len(values)) + bytes(v & 255 for v in values)
    if kind == 2: return struct.pack('<BH', 2, len(values)) + b''.join(struct.pack('<h', v) for v in values)
    if kind == 3: return struct.pack('<BH', 3, len(values)) + b''.join(struct.pack('<i', v) for v in values)
    return struct.pack('<BH', 4, len(values)) + b''.join(struct.pack('<H', len(r)) + b''.join(struct.pack('<i', v) for v in r) for r in values)

def layer(w, h, colour, frames=50, anims=82, palettes=6, rgb=(0xff808080,), sizes={}):
    """Blank placeholder sprite: every frame a w x h box (or sizes[frame]) anchored at its bottom
    centre, drawn in palette colour `colour` (0xFF: not drawn), with three rectangles (the body,
    the attack box and the 4 x 4 muzzle at mid height); every animation that frame twice."""
    out = struct.pack('<B', palettes)
    for p in range(palettes):
        out += struct.pack('<B', len(rgb)) + b''.join(struct.pack('<I', c) for c in rgb)
    out += struct.pack('<H', frames)
    for f in range(frames):
        fw, fh = sizes.get(f, (w, h))
        out += struct.pack('<hhHHBB', -(fw // 2), -fh, fw, fh, colour, 3) + struct.pack('<hhhh', -(fw // 2), -fh, fw, fh) * 2
        out += struct.pack('<hhhh', -2, -(fh // 2), 4, 4)
    out += struct.pack('<H', anims)
    for a in range(anims):
        out += struct.pack('<B', 2) + struct.pack('<HBhh', a % frames, 4, 0, 0) * 2
    return out

def tiles(n, size):
    """Tile set: n frames of size x size anchored at the top left, palette 0 colour 0."""
    out = struct.pack('<B', 1) + struct.pack('<BI', 1, 0xff305030)
    out += struct.pack('<H', n)
    for f in range(n):
        out += struct.pack('<hhHHBB', 0, 0, size, size, 0, 0)
    out += struct.pack('<H', 1) + struct.pack('<B', 1) + struct.pack('<HBhh', 0, 1, 0, 0)
    return out

def textpage(strings):
    return struct.pack('<H', len(strings)) + b''.join(struct.pack('<H', len(s.encode('utf-8'))) + s.encode('utf-8') for s in strings)

# The labels of layout elements: (table, row) -> text id; the other elements show a blank label.
LABELS = {(2, 5): 30, (2, 10): 2066, (2, 12): 2066, (2, 11): 2067, (2, 13): 2067, (3, 2): 40,
          (7, 5): 41, (17, 12): 2066, (17, 13): 2066, (17, 15): 2067, (17, 16): 2067, (36, 3): 1, (36, 5): 508, (36, 6): 512,
          (7, 10): 2066, (7, 11): 2066, (7, 12): 2067, (7, 13): 2067,
          (33, 9): 2066, (33, 10): 2066, (33, 11): 2067, (33, 12): 2067,
          # the map's menu: exit, the operator's site, the main menu
          (27, 75): 2053, (27, 76): 2054, (27, 77): 2052,
          # the purchase's choice: not paid yet; enter a code, or leave to pay (highlighted: 11, 12)
          (34, 3): 1, (34, 4): 507, (34, 9): 508, (34, 11): 508, (34, 10): 509, (34, 12): 509,
          # the purchase's wait for the answer
          (35, 3): 1, (35, 4): 510, (35, 5): 511}
# Screens that draw their rows in their own order: (table, row) -> line, and the rows drawn
# highlighted (palette 4) or disabled (palette 5): the main menu 14, its new-game question 17, the
# pause menu's question 8, the restart question 12, the
# purchase's choice 34 and its leave question 7.
LINES = {(17, 5): 0, (17, 6): 1, (17, 7): 1, (17, 14): 2, (17, 12): 4, (17, 13): 4, (17, 15): 5, (17, 16): 5,
         (14, 6): 0, (14, 23): 4, (14, 24): 4, (8, 10): 3, (8, 11): 3, (8, 12): 4, (8, 13): 4,
         (12, 3): 1, (12, 8): 3, (12, 9): 3, (12, 10): 4, (12, 11): 4}
LINES.update({(14, r): (r - 15) % 4 + 1 for r in range(15, 23)})
LINES.update({(35, 3): 1, (35, 4): 2, (35, 5): 3})
# the code entry's lines, above its keypad
LINES.update({(36, 5): 1, (36, 6): 2})
# the level's required item: the question at the top, yes and no (highlighted: 10, 12) below
LINES.update({(33, 4): 0, (33, 9): 4, (33, 10): 4, (33, 11): 5, (33, 12): 5})
LINES.update({(7, 5): 2, (7, 10): 4, (7, 11): 4, (7, 12): 5, (7, 13): 5, (34, 3): 0, (34, 4): 1, (34, 9): 3, (34, 11): 3, (34, 10): 4, (34, 12): 4})
PALETTES = {(33, 10): 4, (33, 12): 4, (7, 11): 4, (7, 13): 4, (34, 11): 4, (34, 12): 4, (17, 13): 4, (17, 16): 4, (8, 11): 4, (8, 13): 4, (12, 9): 4, (12, 11): 4, (14, 24): 5}
PALETTES.update({(14, r): 4 for r in range(19, 23)})
BLANK = 599
# Elements whose width and height the code reads as a text area.
AREAS = {(1, 2), (1, 4), (1, 6), (1, 19), (1, 20), (10, 5), (20, 2), (25, 85), (26, 131), (26, 132), (26, 101),
         (26, 102), (26, 103), (26, 104), (27, 82), (33, 4), (28, 8), (28, 9), (28, 15), (28, 16), (38, 3)}

# The HUD's health and energy bars (sprite 6's 64 x 6 frame 49) and its ammo count, inside the
# 36-pixel HUD: (table, row) -> x, y[, frame].
HUD = {(9, 3): (4, 4, 49), (9, 6): (4, 14, 49), (9, 8): (140, 20)}
RESULTS = {1: 26, 2: 44, 13: 178}
RESULTS.update({r: 70 + (r - 3) % 5 * 20 for r in range(3, 13)})

def layout_table(t):
    """A layout table: rows of 5 + 14 little-endian shorts, row[4] = 14. Every element lies on one
    of seven lines down the screen (a menu's rows 5 + k, 12 + k, 19 + k and 26 + k on line k; a
    question, row 5 of tables 2 and 8, on top), centred, in font 3, with the blank sprite 6; a text area is 160
    x 120 from the left; the last element of a menu screen is its backdrop."""
    out = b''
    for r in range(140):
        row = [0, 0, 88, 6 if (t, r) in ((2, 5), (8, 5)) else 30 + (r - 5) % 7 * 24, 14, 6, 0, 3, 0, 1, 0, 0, 0, 0, 0, 0, LABELS.get((t, r), BLANK), 0, -1]
        if 26 <= r < 34:
            row[8] = 4  # a menu's highlighted row, in the highlight palette
        if (t, r) in LINES:
            row[3], row[8] = 30 + LINES[(t, r)] * 24, PALETTES.get((t, r), 0)
        if (t, r) in AREAS:
            row[2], row[5], row[6] = 8, 160, 120
        if (t, r) in HUD:
            row[2], row[3] = HUD[(t, r)][:2]
            if len(HUD[(t, r)]) > 2:
                row[6] = HUD[(t, r)][2]
        if t == 6 and r in RESULTS:
            # the results: the goal, the value, the five thresholds (passed ones highlighted), the coins
            row[3], row[8] = RESULTS[r], 4 if 8 <= r <= 12 else 0
        if t == 26 and 61 <= r < 69:
            row[5], row[6] = 80, 12  # the shop's name and price strips
        if r == 139 and t not in (4, 9, 10):
            # a menu screen's last element clears it: a black 176 x 204 box that runTriggers fills first
            row = [4, 0, 0, 0, 14, 176, 204, -1, 0, 0, 0, 1, 0, 1, 0, 0, BLANK, 0, -1]
        out += b''.join(struct.pack('<h', v) for v in row)
    return out

def midi(note):
    """A format-0 MIDI file of one short note."""
    track = bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

def png(w, h):
    raw = b''.join(b'\0' + b'\0\0\0' * w for _ in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

def texts():
    labels = {
        1: 'PURCHASE', 30: 'ENABLE SOUND?', 31: 'OPTIONS', 38: 'LOADING', 40: 'PRESS A KEY', 41: 'EXIT?',
        86: 'MAIN MENU', 88: 'HELP', 90: 'ABOUT', 94: 'NEW GAME', 97: 'LOSE ALL PROGRESS?',
        98: 'PROGRESS RESET', 157: 'WARNING', 514: 'START OVER?', 530: 'PRESS A KEY', 599: ' ',
        1027: 'GO!', 1068: 'LEVEL', 1069: 'COMPLETE', 1070: 'TIME',
        503: 'PURCHASE FAILED', 504: 'WRONG CODE', 505: 'PURCHASE DONE', 506: 'NOTICE', 507: 'NOT PAID YET',
        508: 'ENTER A CODE', 509: 'LEAVE TO PAY', 510: 'PLEASE WAIT', 511: 'ASKING THE SERVER', 512: 'PRESS * TO ASK AGAIN',
        2048: 'SUPPORT', 2049: 'RESTART', 2054: 'WEB SITE', 2050: 'OPTIONS', 2051: 'HELP', 2052: 'MAIN MENU', 2053: 'EXIT',
        2055: 'ON', 2056: 'OFF', 2057: 'MUSIC', 2058: 'SOUND', 2066: 'YES', 2067: 'NO',
        2068: 'QUIT TO MAIN MENU?', 2070: 'EXIT THE GAME?', 2071: 'RESUME', 2072: 'SHOP',
        2073: 'HELP 1', 2074: 'HELP 2', 2075: 'HELP 3', 2076: 'HELP 4', 2077: 'HELP 5', 2078: 'HELP 6',
        2080: 'RESTART THE LEVEL?', 308: 'NEEDS %s. BUY IT?', 3326: 'VERSION %s', 3327: 'INTRO',
        418: 'TIME', 421: 'ENEMIES DEFEATED', 423: 'HEALTH LEFT', 425: 'AMMO LEFT', 426: 'COMPLETED',
    }
    labels.update({50 + i: 'CHAPTER %d' % (i + 1) for i in range(6)})
    # the shop's entries (MusicData's text ids): weapons, the two extras, the vehicles, their stats
    labels.update({t: 'WEAPON %d' % (i + 1) for i, t in enumerate([533, 534, 535, 536] + list(range(545, 553)))})
    labels.update({238: 'GROUP 1', 240: 'GROUP 2', 241: 'GROUP 3', 243: 'EXTRA 1', 244: 'EXTRA 2',
                   256: 'DAMAGE', 257: 'AMMO', 258: 'AMMO', 260: 'ENERGY', 262: 'ENERGY', 263: 'ENERGY',
                   264: 'POWER', 266: 'TIME', 396: 'DEFENSE', 397: 'BONUS', 398: 'BONUS', 399: 'BONUS',
                   400: 'BONUS', 401: 'BONUS'})
    labels.update({247 + i: 'A WEAPON' for i in range(4)})
    labels.update({252 + i: 'AN EXTRA' for i in range(2)})
    labels.update({384 + i: 'VEHICLE %d' % (i + 1) for i in range(6)})
    labels.update({390 + i: 'A VEHICLE' for i in range(6)})
    pages = []
    for page, count in ((0, 600), (1, 120), (2, 120), (3, 300)):
        pages.append(textpage([labels.get((page << 10) + i, str((page << 10) + i)) for i in range(count)]))
    # page 4: the purchase data: the billing server, then the Cash and the Coin pack labels
    pages.append(textpage(['http://127.0.0.1:18080/iap', 'CASH 1', 'CASH 2', 'CASH 3', 'CASH 4',
                           'COINS 1', 'COINS 2', 'COINS 3', 'COINS 4']))
    return pack(pages)

def enemy(id, x, y):
    """A type-1 record: id, position, animation, flags, depth, hit points (7), start awake (18),
    attack pause in ticks (20)."""
    return [1, id, x, y, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 40, 0, 0]

def pickup(id, x, y, kind):
    """A type-15 record: id, position, kind (0: health, 4: ammo), flags, depth, shown value."""
    return [15, id, x, y, kind, 0, 0, 0]

def trigger(id, x, y, w, h, mode, sources, target):
    """A type-100 record: id, its area (x, y, w, h), flags (4: always updated), mode (4: the player
    enters the area, 8: every source is gone), three source ids, then three target ids that it
    activates."""
    return [100, id, x, y, w, h, 4, mode] + (list(sources) + [-1, -1, -1])[:3] + [target, -1, -1]

def carrier(id, script):
    """A dormant (flag 32) and hidden (flag 4) type-1 record that starts its script (data[11]) once
    a trigger activates it."""
    r = enemy(id, 0, 0)
    r[5], r[11] = 36, script
    return r

def script(id, state, *commands):
    """A level script (the level pack's entry 1 holds u8 count, then the scripts): u16 id, u8 layer
    count, two unread bytes; one layer of type 0 (no actor): u8 type, u8 pad, u16 command count,
    and one command at `state` (a state is 62 ms): u16 state, u8 operand count, each operand a
    tag 37 or 38 with its one or two shorts (ScriptRunner.runCommand's type, id)."""
    ops = b''.join(struct.pack('<B', 36 + len(c)) + b''.join(struct.pack('<h', v) for v in c) for c in commands)
    return struct.pack('<HBHBBHHB', id, 1, 0, 0, 0, 1, state, len(commands)) + ops

# Script 1 of a level: command 23 marks the level's cell seen, 8 ends the level (won) and opens
# the next; the intro's ends it only.
LEVEL_END = script(1, 8, (23, 1), (8,))
INTRO_END = script(1, 8, (8,))

def stats(price, base):
    """A shop entry's stat rows, one per level 0-3 of 11 values: the cash and the coin price
    (level 0), then per stat its value and the cash and coin cost of reaching that level."""
    return sum(([price[0] if lv == 0 else 0, price[1] if lv == 0 else 0]
                + sum(([b + step * lv, 0, 150 * lv] for b, step in base), []) for lv in range(4)), [])

def level_pack(extra=(), end=LEVEL_END, size=224):
    """Entry 0 actor records (in ascending ids, as the lookups by id need), 1 scripts, 2 collision
    grid, 3 and 4 map flips and palettes, 5 map; a square level of `size` pixels."""
    def rec(vals): return struct.pack('<B', len(vals)) + b''.join(struct.pack('<h', v) for v in vals)
    actors = rec([0, 1, 112, 112, 0, 0, 0, 2500, 0]) + rec([37, 2, 0, 0, 0, 0, 0]) + b''.join(rec(r) for r in extra)
    cols = rows = size // 16
    cells = struct.pack('<HH', cols, rows) + bytes(((r * cols + c) % 2) for r in range(rows) for c in range(cols))
    # the collision grid: cells of 14 pixels, tile type 0 (floor) inside a ring of walls (-1)
    n = size // 14
    grid = bytes(0xff if r in (0, n - 1) or c in (0, n - 1) else 0 for r in range(n) for c in range(n))
    return pack([actors, struct.pack('<B', 1) + end, grid, b'', b'', cells])

def main():
    w = lambda name, data: open(os.path.join(OUT, name.lstrip('/')), 'wb').write(data)
    os.makedirs(OUT, exist_ok=True)
    w('/logo.png', png(139, 98))
    w('/1', texts())
    w('/2', pack([b'', layer(8, 8, 0xff), b'', b'', typed(2, [0xfff, 0xff0, 0x888, 0x8cf, 0xfa0, 0xf44])]))
    w('/3', pack([midi(60 + i % 24) for i in range(43)]))
    # section 0: per level pack d and column c, from d * 35 + c * 5, the five thresholds of the
    # level's goal: the health left (pack 1) or the enemies defeated (the others, one to five); its
    # first six entries are also the stars at which the chapters open (0 to 5: pack 0's column 0
    # starts at 0, its column 1 is unused)
    goals = sum(([500, 1000, 1500, 2000, 2500] if d == 1 else [c * 5 + k for k in range(5)] if d == 0 and c < 2
                 else [1, 2, 3, 4, 5] for d in range(15) for c in range(7)), [])
    sec = {0: typed(3, goals),
           1: typed(3, [0] * 256), 2: typed(3, []),
           # vehicles: 1, 3 and 5 cost coins, 2 and 4 cash; defense and bonus percent rise per level
           3: typed(4, [stats((0, 1000 * (v + 1)) if v % 2 == 0 else (5 * v, 0), [(10, 5), (5, 5), (0, 0)]) for v in range(5)]),
           4: typed(4, [[0, 200, 50, 100] for _ in range(11)]),
           # 6: each level's loadout (weapon group x 4, extra, -2: the player's choice); the first
           # chapter's third level takes extra 1
           5: typed(4, [[1] * 40 for _ in range(6)]), 6: typed(2, [-2, -2, 0] * 2 + [-2, 0, 0] + [-2, -2, 0] * 81), 7: typed(2, [30] * 256),
           8: typed(2, [0] * 256), # weapons: the first two of each group cost coins, the other two cash; damage, ammo and energy rise
           9: typed(4, [stats((0, 400 + 200 * i) if i % 4 < 2 else (2 + i // 4, 0), [(10, 5), (50, 10), (10, 5)]) for i in range(12)]),
           10: typed(4, [stats((0, 800), [(32, 8), (5, 5), (10, 5)]), stats((3, 0), [(5, 5), (5, 5), (10, 5)])]), 11: typed(4, [[0] * 4 for _ in range(16)]),
           # 12: each level cell's goal kind: 5 (health left) for pack 1's cells 7-13, else 3 (enemies defeated)
           12: typed(1, [5 if c // 7 == 1 else 3 for c in range(84)]), 13: typed(2, [-2, -2, 0] * 84),
           # 14, 15: the coins won for one to five stars
           14: typed(3, [50, 100, 150, 200, 250] * 105), 15: typed(3, [50, 100, 150, 200, 250] * 105)}
    w('/4', pack([sec[i] for i in range(16)]))
    w('/5', pack([layer(16, 16, 0xff, sizes={49: (64, 6)} if i == 2 else {}) for i in range(11)]))
    # sprite set 3's frames (the items' pictures, one animation an item) differ in height
    w('/6', pack([layer(16, 24, 0, sizes={f: (16, 8 + f % 17) for f in range(50)} if i == 3 else {}) for i in range(17)]))
    w('/7', pack([tiles(4, 14), b'\0\0\0\0']))
    for d in range(8, 15):
        w('/%d' % d, pack([tiles(2, 16)]))
    # the intro: walking into the area on the right starts its end
    w('/15', level_pack([trigger(301, 150, 40, 60, 160, 4, (), 302), carrier(302, 1)], INTRO_END))
    # each chapter's levels (the level packs /16-/21): enemies and a pickup beside the player; once
    # the enemies are down, the trigger starts the level's end
    two = [enemy(101, 190, 60), enemy(102, 190, 170), pickup(201, 88, 112, 0), trigger(301, 0, 0, 0, 0, 8, (101, 102), 302), carrier(302, 1)]
    three = [enemy(101, 40, 40), enemy(102, 190, 40), enemy(103, 112, 190), pickup(201, 136, 112, 4),
             trigger(301, 0, 0, 0, 0, 8, (101, 102, 103), 302), carrier(302, 1)]
    for d in range(16, 22):
        w('/%d' % d, level_pack(two if d % 2 == 0 else three))
    w('/23', pack([layout_table(t) for t in range(39)]))

main()
